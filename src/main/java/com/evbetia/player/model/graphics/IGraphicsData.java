/*
 * Contract for graphics records: each one reports the objectType tag that GraphicsDataFactory keys
 * on.
 */
package com.evbetia.player.model.graphics;

public interface IGraphicsData {
    
    public String getObjectType();
    
}
