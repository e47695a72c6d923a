/*
 * Static entry point for real-time debug tracing: forwards action strings to the one installed
 * RtDebugHandler, if any, and in clock-sync mode also records traces for objects the clock info
 * marks as traced.
 */
package com.evbetia.player.app;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.NTPClock;

/**
 * Real time debug engine
 */
public class RtDebug {

    static volatile RtDebugHandler rtHandler;

    public static void setAction(String action) {
        // Reads the volatile field once, so the null check and the call use the same handler even
        // if setHandler runs concurrently.
        RtDebugHandler handler = rtHandler;
        if(handler != null) handler.setAction(action);
    }

    public static void setAction(Object clockTraceObject, String action) {
        RtDebugHandler handler = rtHandler;
        // The handler receives the action prefixed with the object's simple class name, while the
        // clock trace gets the bare action.
        if(handler != null) handler.setAction(clockTraceObject.getClass().getSimpleName() + "." + action);

        IAppContext ctx = AppContext.getInstance();
        NTPClock.ClockInfo ti = ctx.getClockInfo();
        if (ctx.isClockSyncMode() && ti.isClockTrace(clockTraceObject)) {
            ti.trace(clockTraceObject, action);
        }
    }

    public static boolean isActive(Object clockTraceObject) {
        return (rtHandler != null)
                || (AppContext.getInstance().isClockSyncMode()
                && AppContext.getInstance().getClockInfo().isClockTrace(clockTraceObject));
    }

    public static void setHandler(RtDebugHandler handler) {
        rtHandler = handler;
    }
}
