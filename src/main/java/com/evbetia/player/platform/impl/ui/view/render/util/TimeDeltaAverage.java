/*
 * Keeps a running mean of the last frameSamples gaps between frame times. A sum kept beside a
 * circular buffer makes each update cost constant time.
 */
package com.evbetia.player.platform.impl.ui.view.render.util;

import com.evbetia.player.util.LongCircularArray;

/**
 * Time delta average calculator used to smooth unreliable frame time scheduling.
 */
public class TimeDeltaAverage {

    LongCircularArray frameDeltas;
    long frameDeltasTotal = 0;
    long lastFrameTime = 0;
    final int framesAvCapacitiy;

    public TimeDeltaAverage(int frameSamples){
        framesAvCapacitiy = frameSamples;
        frameDeltas = new LongCircularArray(framesAvCapacitiy);
    }

    public long getFrameDelta(long frameTime){
        long frameDelta = 16000000l;
        if(lastFrameTime!=0){
            frameDelta = frameTime - lastFrameTime;
        }
        lastFrameTime = frameTime;

        // A gap above 160000000, ten times the default first delta, returns -1 and is not stored,
        // but lastFrameTime still moves forward.
        if(frameDelta > 160000000l){ // assume gap occurred or made incorrect frame deltas, reset
            return -1l;
        } else {
            // With capacity 3 and deltas 16, 17 and 18, the total is 51 and the mean 17. A fourth
            // delta of 20 evicts 16, giving 55/3 = 18 by integer division.
            if(frameDeltas.size() == framesAvCapacitiy){
                frameDeltasTotal -= frameDeltas.popFirst();
            }
            frameDeltas.addLast(frameDelta);
            frameDeltasTotal += frameDelta;
            return frameDeltasTotal/frameDeltas.size();
        }
    }

    public void clear(){
        while(frameDeltas.size()>0){
            frameDeltas.popLast();
        }
        frameDeltasTotal = 0;
        lastFrameTime = 0;
    }
}
