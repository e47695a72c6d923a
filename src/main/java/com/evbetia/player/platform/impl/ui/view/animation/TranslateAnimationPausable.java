/*
 * While paused, each frame moves the start time forward so that the elapsed time stays at the
 * value captured by pause(), and the parent TranslateAnimation keeps producing the same offset.
 * resume() only clears the flag, so time advances again from the frozen point.
 */
package com.evbetia.player.platform.impl.ui.view.animation;

import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

/**
 * Translate animation that can be paused and resumed by shifting its start time while paused.
 */
public class TranslateAnimationPausable extends TranslateAnimation implements IPausable {
    private long lastElapsed = 0;
    private long elapsedAtPause = 0;
    private boolean paused = false;

    public TranslateAnimationPausable(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue) {
        super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        if (paused) {
            // If 300 ms had elapsed at pause and the frame time is 5000, the start time becomes
            // 4700, so the elapsed time is still 300.
            setStartTime(currentTime - elapsedAtPause);
        }
        // Recorded on every frame so that pause() can capture the current progress.
        lastElapsed = currentTime - getStartTime();

        return super.getTransformation(currentTime, outTransformation);
    }

    @Override
    public void pause() {
        if (lastElapsed == 0) {
            lastElapsed = getStartTime();
        }
        elapsedAtPause = lastElapsed;
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }
}
