/*
 * Contract for cutting laid-out text into TextSlice pieces: init once per text, then generate each
 * slice from the previous one's continuation point.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;

public interface ISliceGenerator {
    void init(Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint);

    void generate(TextSlice slice, int textInitialPos, float initialOffset);

    void setTerminated();
}
