/*
 * Writes trace messages to the Android log at verbose level under the given tag.
 */
package com.evbetia.player.platform.impl.ui.view.render.util;

import android.util.Log;

public class RenderLog {

    public static final int[] debugcolors = null;

    public static void trace(final String logTag, final String message) {
        Log.v(logTag, message);

    }
}
