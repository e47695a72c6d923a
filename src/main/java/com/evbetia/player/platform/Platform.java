package com.evbetia.player.platform;

import com.evbetia.player.platform.impl.ui.bridge.PlatformUIImpl;

/**
 * Holds the platform in use. Both are made when the class is first used, which is before
 * IFormattedText.FACTORY reads INSTANCE.
 */
public class Platform {

    public static IPlatform INSTANCE = new PlatformImpl();

    public static IPlatformUI UI = new PlatformUIImpl();
}
