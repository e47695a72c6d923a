/*
 * Gives the player Android device facts: a PNG screenshot of a view, a map of build, display and
 * memory parameters, and the device's free and total RAM. The screenshot is always drawn on the
 * main thread. When the caller is on another thread, it waits up to 10 s for that drawing. Memory
 * figures come from a new ActivityManager query on each call.
 */
package com.evbetia.player.platform.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.ui.view.IView;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Screenshot, device and memory figures of an Android device. Memory is the device's RAM as the
 * activity manager reports it.
 */
public class AndroidHardwareInfo implements IHardwareInfo {

    /**
     * Draws the view into a bitmap on the main thread and writes it as PNG.
     */
    @Override
    public void writeScreenshot(IView view, OutputStream os) throws Exception {
        // Throws ClassCastException when the view is not a bridge view.
        final View v = PlatformImpl.convertView(view);
        Callable<Bitmap> draw = new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                // Android's createBitmap throws IllegalArgumentException when width or height is
                // 0, as for a view that has not been laid out.
                Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(bitmap));
                return bitmap;
            }
        };
        Bitmap bitmap;
        // On the main thread the view is drawn directly. Posting the task and waiting for it would
        // block the main thread on its own message queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bitmap = draw.call();
        } else {
            FutureTask<Bitmap> task = new FutureTask<Bitmap>(draw);
            new Handler(Looper.getMainLooper()).post(task);
            // Throws TimeoutException after 10 s. A failure inside draw arrives wrapped in
            // ExecutionException.
            bitmap = task.get(10, TimeUnit.SECONDS);
        }
        try {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } finally {
            // Recycled in finally, so the pixel memory is freed even when compress or the stream
            // fails.
            bitmap.recycle();
        }
    }

    @Override
    public Map<String, Object> getMiscParameters(IView view) {
        // LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("manufacturer", Build.MANUFACTURER);
        result.put("brand", Build.BRAND);
        result.put("model", Build.MODEL);
        result.put("product", Build.PRODUCT);
        result.put("device", Build.DEVICE);
        result.put("board", Build.BOARD);
        result.put("hardware", Build.HARDWARE);
        result.put("supportedAbis", Arrays.asList(Build.SUPPORTED_ABIS));
        result.put("fingerprint", Build.FINGERPRINT);
        result.put("sdkInt", Build.VERSION.SDK_INT);

        View v = PlatformImpl.convertView(view);
        Context context = v.getContext();
        result.put("viewWidth", v.getWidth());
        result.put("viewHeight", v.getHeight());
        // getDisplay is null while the view is not attached to a window; the three display keys
        // are then left out.
        Display display = v.getDisplay();
        if (display != null) {
            Point size = new Point();
            // getRealSize gives the full display size, including areas used by system decorations.
            display.getRealSize(size);
            result.put("displayWidth", size.x);
            result.put("displayHeight", size.y);
            result.put("displayRefreshRate", display.getRefreshRate());
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        result.put("densityDpi", metrics.densityDpi);
        result.put("density", metrics.density);

        // Uses the view's context here, while memoryInfo below uses the app context.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        result.put("lowMemory", memoryInfo.lowMemory);
        result.put("memoryThreshold", memoryInfo.threshold);
        result.put("lowRamDevice", activityManager.isLowRamDevice());
        result.put("memoryClass", activityManager.getMemoryClass());
        result.put("largeMemoryClass", activityManager.getLargeMemoryClass());
        result.put("glEsVersion", activityManager.getDeviceConfigurationInfo().getGlEsVersion());
        return result;
    }

    @Override
    public long getFreeMemory() {
        return memoryInfo().availMem;
    }

    @Override
    public long getTotalMemory() {
        return memoryInfo().totalMem;
    }

    /**
     * Each call makes a fresh query, so getFreeMemory and getTotalMemory read two separate
     * snapshots.
     */
    private static ActivityManager.MemoryInfo memoryInfo() {
        Context context = AndroidAppContext.getInstance().getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }
}
