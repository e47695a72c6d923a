package com.evbetia.player.platform;

import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.ui.widget.IWidgetMapper;

import java.io.File;

/**
 * The platform services the player uses outside the views.
 */
public interface IPlatform {

    IFormattedText.TextFactory textFactory();

    /**
     * Runs r once on the UI thread when started.
     */
    IUpdateInvoker createUIInvoker(Runnable r);

    /**
     * Runs r on the UI thread every periodMs, the first time at start when runOnStart is set.
     */
    IUpdateInvoker createUIInvoker(Runnable r, int periodMs, boolean runOnStart);

    /**
     * Tags the network traffic of the calling thread.
     */
    void setThreadTrafficStatsTag(int tag);

    /**
     * Loads a font file into the platform's font object.
     */
    Object loadFontFile(File file);

    /**
     * Milliseconds since boot, including deep sleep.
     */
    long elapsedRealtime();

    /**
     * Milliseconds since boot, not counting deep sleep.
     */
    long getActiveTime();

    IHardwareInfo getHardwareInfo();

    IWidgetMapper getWidgetMapper();
}
