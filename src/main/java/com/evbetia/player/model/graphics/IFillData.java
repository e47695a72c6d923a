/*
 * Marker type for graphics data that can be used as a fill; it adds no methods.
 */
package com.evbetia.player.model.graphics;

public interface IFillData extends IGraphicsData {

}
