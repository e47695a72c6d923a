/*
 * Android implementation of IPlatform. The text factory, widget mapper and hardware info are made
 * once per instance and the same objects are returned on every call. The other methods forward
 * directly to Android APIs: TrafficStats, Typeface and SystemClock. Two static helpers unwrap the
 * platform-neutral types that other Android code receives.
 */
package com.evbetia.player.platform;

import android.graphics.Typeface;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.view.View;

import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.base.font.FontHolder;
import com.evbetia.player.platform.impl.AndroidHardwareInfo;
import com.evbetia.player.platform.impl.text.FormattedTextFactoryImpl;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.UIInovoker;
import com.evbetia.player.platform.impl.ui.widget.WidgetFactory;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidgetMapper;

import java.io.File;

/**
 * The Android platform.
 */
public class PlatformImpl implements IPlatform {

    private final IFormattedText.TextFactory textFactory = new FormattedTextFactoryImpl();
    private final IWidgetMapper widgetMapper = new WidgetFactory();
    private final IHardwareInfo hardwareInfo = new AndroidHardwareInfo();

    /**
     * The Android view behind a bridge.
     */
    public static View convertView(IView view) {
        // The cast holds only for views made by the platform's bridge classes; any other IView
        // throws ClassCastException.
        return ((ViewBridge) view).getView();
    }

    /**
     * The typeface a font holder has loaded, or null.
     */
    public static Typeface getTypeface(FontHolder holder) {
        // Matches loadFontFile, which returns a Typeface typed as Object.
        return (Typeface) holder.getTypeface();
    }

    @Override
    public IFormattedText.TextFactory textFactory() {
        return textFactory;
    }

    @Override
    public IUpdateInvoker createUIInvoker(Runnable r) {
        return new UIInovoker(r);
    }

    @Override
    public IUpdateInvoker createUIInvoker(Runnable r, int periodMs, boolean runOnStart) {
        return new UIInovoker(r, periodMs, runOnStart);
    }

    @Override
    public void setThreadTrafficStatsTag(int tag) {
        // The tag applies only to sockets opened by the calling thread, not to other threads.
        TrafficStats.setThreadStatsTag(tag);
    }

    @Override
    public Object loadFontFile(File file) {
        // Returned as Object so that IPlatform's signature carries no Android type.
        return Typeface.createFromFile(file);
    }

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long getActiveTime() {
        // uptimeMillis stops during deep sleep, so it falls behind elapsedRealtime after the
        // device has slept.
        return SystemClock.uptimeMillis();
    }

    @Override
    public IHardwareInfo getHardwareInfo() {
        return hardwareInfo;
    }

    @Override
    public IWidgetMapper getWidgetMapper() {
        return widgetMapper;
    }
}
