/*
 * Common base that joins the shared model type with the graphics-data contract.
 */
package com.evbetia.player.model.graphics;

import com.evbetia.player.model.base.ModelData;

public abstract class GraphicsData extends ModelData implements IGraphicsData {

}
