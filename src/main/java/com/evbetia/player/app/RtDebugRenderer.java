/*
 * Draws a debug overlay into an offscreen bitmap and copies it onto the frame canvas on each
 * frame. The header shows the synced clock and is redrawn once per clock second; below it, the
 * last 40 actions from setAction are redrawn only when that list changes. setAction may run on
 * other threads and hands data over through the actions lock and the actionsChanged flag.
 * initialize and setCanvas must both run before onDrawFrame.
 */
package com.evbetia.player.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.platform.impl.ui.view.render.ICanvasRenderer;
import com.evbetia.player.util.NTPClock;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Canvas Renderer handler for RtDebug, used to render debug information on behalf
 * of other classes
 */
public class RtDebugRenderer implements ICanvasRenderer, RtDebugHandler {

    IAppContext appContext;
    Canvas drawCanvas;
    Canvas frameCanvas;
    Bitmap drawBitmap;
    int width;
    int height;
    final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final Paint blinkPaint = new Paint();
    final Paint fillPaint = new Paint();
    final Paint textPaint = new Paint();

    final FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm:ss.SSS");

    String clockText = "";
    long lastDisplaySec = 0;
    /**
     * Parallel lists: actionTimes[i] is the clock time at which actions[i] arrived, and both are
     * guarded by the actions lock.
     */
    final LinkedList<String> actions = new LinkedList<>();
    final LinkedList<Long> actionTimes = new LinkedList<>();
    /**
     * Set by setAction and cleared by onDrawFrame, so the action area is redrawn only after new
     * input.
     */
    boolean actionsChanged = false;

    public RtDebugRenderer(IAppContext appContext) {
        textPaint.setSubpixelText(true);
        textPaint.setHinting(Paint.HINTING_ON);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(28);
        textPaint.setColor(0xFFCCCCCC);

        blinkPaint.setAntiAlias(true);

        fillPaint.setColor(0);
        // CLEAR mode makes drawRect erase an area to transparent instead of painting it.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        this.appContext = appContext;
    }

    @Override
    public void initialize(int width, int height) {
        // Recycles any bitmap from an earlier size before allocating one for the new dimensions.
        destroy();
        this.width = width;
        this.height = height;
        drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawBitmap);
    }

    @Override
    public void destroy() {
        if(drawBitmap != null) {
            drawBitmap.recycle();
            drawBitmap = null;
        }
    }

    @Override
    public void onDrawFrame(long frameTime) throws Exception {
        final long localTime = System.currentTimeMillis();
        final long clockTime = appContext.getClockTime();
        final long sec =  clockTime / 1000;
        // The header is redrawn only when the clock second changes; in between, the bitmap keeps
        // the last drawing.
        if(sec != lastDisplaySec) {
            lastDisplaySec = sec;

            // Erases the 46-pixel header strip before redrawing it.
            drawCanvas.drawRect(0, 0, width, 46, fillPaint);

            if(appContext.isClockSyncMode()) {
                final NTPClock.ClockInfo ti = appContext.getClockInfo();
                // Counts as synced only if the clock was updated and the last sync was less than
                // twice the configured refresh interval ago.
                final boolean synced = appContext.isClockUpdated() && ti.clock.getSinceReceived() < 2 * appContext.getSharedStore().getClockRefreshInterval();
                // On even seconds the dot is green or red and on odd seconds transparent, so it
                // blinks with a two-second period.
                if(sec % 2 == 0)
                    blinkPaint.setColor(synced ? Color.GREEN : Color.RED);
                else
                    blinkPaint.setColor(Color.TRANSPARENT);

                clockText = timeFormat.format(clockTime) + (synced ? "" : " (NO SYNC)");
                drawCanvas.drawCircle(24, 24, 18, blinkPaint);
                textPaint.setTextSize(18);
                drawCanvas.drawText(clockText, 48, 20, textPaint);
                textPaint.setTextSize(14);
                if(ti != null) {
                    // comp is local minus clock time, with a plus sign when positive: local 10500
                    // and clock 10480 give comp +20. Last sync is the clock info's time minus the
                    // time since receipt.
                    drawCanvas.drawText("local time " + timeFormat.format(localTime)
                            + ", comp " +(localTime > clockTime ? "+" : "") + (localTime - clockTime)
                            + ", last sync " + timeFormat.format(ti.getTime() - ti.clock.getSinceReceived()),
                            48, 40, textPaint);
                }
                else {
                    drawCanvas.drawText("local clock only", 48, 40, textPaint);
                }
            }
            else {
                blinkPaint.setColor(Color.RED);
                drawCanvas.drawCircle(24, 24, 18, blinkPaint);
                textPaint.setTextSize(18);
                drawCanvas.drawText(timeFormat.format(clockTime) + " (SYNC is OFF)", 48, 20, textPaint);
            }
        }

        List<String> actionsCopy = null;
        List<Long> actionTimesCopy = null;
        // Copies both lists under the lock, so drawing happens without holding it and setAction is
        // not blocked.
        synchronized (actions) {
            if(actionsChanged) {
                actionsCopy = new ArrayList<>(actions);
                actionTimesCopy = new ArrayList<>(actionTimes);
                actionsChanged = false;
            }
        }
        if(actionsCopy != null) {
            drawCanvas.drawRect(0, 46, width, height, fillPaint);

            textPaint.setTextSize(10);
            final int actionSize = actionsCopy.size();
            for(int i = actionSize - 1; i >= 0; i--) {
                drawLogText(timeFormat.format(actionTimesCopy.get(i)) + " " + actionsCopy.get(i), actionSize - i + 2, 18, 12);
            }
        }

        // SRC mode replaces every pixel with transparent, fully clearing the frame before the
        // bitmap is drawn over it.
        frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC); // clear
        frameCanvas.scale(1.00001f, 1.00001f);
        frameCanvas.drawBitmap(drawBitmap, 0, 0, bitmapPaint);
    }

    @Override
    public void setAction(String action) {
        long clockTime = appContext.getClockTime();
        synchronized(actions) {
            actions.add(action);
            actionTimes.add(clockTime);
            // Drops the oldest entries so each list keeps at most 40 items.
            while(actions.size() > 40)
                actions.removeFirst();
            while(actionTimes.size() > 40)
                actionTimes.removeFirst();
            actionsChanged = true;
        }

        AppContext.logger().debug(this, timeFormat.format(clockTime) + " " + action);
    }

    private void drawLogText(String action, int line, int offsetY, int lineHeight) {
        drawCanvas.drawText(action, 10, offsetY + line * lineHeight,  textPaint);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void setCanvas(Canvas canvas) {
        frameCanvas = canvas;
    }
}
