/*
 * Graphics data that can be used as a stroke and reports its width as an int.
 */
package com.evbetia.player.model.graphics;

public interface IStrokeData extends IGraphicsData {

    public int getFrameWidth();

}
