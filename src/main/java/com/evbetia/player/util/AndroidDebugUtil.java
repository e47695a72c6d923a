/*
 * Builds readable memory reports for the Java heap, the native heap and the process as a whole, in
 * megabytes with three decimals. printMemoryInfo joins the separate texts and flags the total when
 * it comes within 2 MB of the Java heap limit.
 */
package com.evbetia.player.util;

import android.os.Debug;

import java.text.DecimalFormat;
import java.util.Locale;

public class AndroidDebugUtil {
    /**
     * Shared formatter fixed to exactly three fraction digits, so 3,145,728 bytes divided by 1024
     * twice shows as 3.000.
     */
    public static DecimalFormat df = new DecimalFormat();
    static {
        df.setMaximumFractionDigits(3);
        df.setMinimumFractionDigits(3);
    }

    public static String getNativeHeapText() {
        return df.format((float)Debug.getNativeHeapAllocatedSize() / (1024.f*1024.f) ) + " Alloc / "
                +  df.format((float)Debug.getNativeHeapFreeSize() / (1024.f*1024.f) ) + " Free /"
                +  df.format((float)Debug.getNativeHeapSize() / (1024.f*1024.f) ) + " Max (Mb)";
    }

    public static String getHeapText() {
        return df.format((float)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024.f*1024.f) ) + " Used / "
                +  df.format((float)Runtime.getRuntime().totalMemory() / (1024.f*1024.f) ) + " Alloc / "
                +  df.format((float)Runtime.getRuntime().maxMemory() / (1024.f*1024.f) ) + " Max (Mb)";
    }

    public static void printMemoryInfo(StringBuilder builder) {
        builder.append("Java heap: ");
        builder.append(getHeapText());
        builder.append("\n");

        builder.append("Native heap: ");
        builder.append(getNativeHeapText());
        builder.append("\n");

        final Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        // Debug.MemoryInfo totals are in kilobytes, so dividing by 1024.0 gives megabytes.
        builder.append(String.format(Locale.getDefault(), "Pss=%.2f MB, Priv=%.2f MB, Shr=%.2f MB", memoryInfo.getTotalPss() / 1024.0, memoryInfo.getTotalPrivateDirty() / 1024.0, memoryInfo.getTotalSharedDirty() / 1024.0));
        builder.append("\n");

        builder.append("Total estimate: ");
        builder.append(getTotalHeapText());
        // Appends " !!" when the Java heap limit minus the Java and native sizes is under 2 MB,
        // otherwise " v".
        if ((Runtime.getRuntime().maxMemory() - getTotalHeap()) < (2.f * 1024.f * 1024.f)) {
            builder.append(" !!");
        } else {
            builder.append(" v");
        }
    }

    public static String getTotalHeapText() {
        // The limit is truncated to whole megabytes, for example 268,435,456 bytes prints as 256.
        return df.format((float)getTotalHeap() / (1024.f*1024.f) ) + " / " + (long)((float)Runtime.getRuntime().maxMemory() / (1024.f*1024.f) ) + " MB ";
    }

    public static long getTotalHeap() {
        // Adds the Java heap currently reserved to the whole native heap size, not just its
        // allocated part.
        return Runtime.getRuntime().totalMemory() + Debug.getNativeHeapSize();
    }
}
