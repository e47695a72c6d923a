/*
 * Holds a shape widget's description read from JSON and resolves its shape name to one of the
 * ShapeId constants.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.base.WidgetModel;

public class ShapeWidgetModel extends WidgetModel<ShapeWidgetModel> {

    public enum ShapeId {
        box, square, triangleUp,
        triangleDown, triangleLeft, triangleRight,
        oval, circle, line,
        lineLeft, lineTop, lineBottom,
        rightArrow, leftArrow, downArrow, upArrow,
        circarrowleftdown, circarrowrightdown
    }

    public static class ShapeData extends ModelData {
        @Expose
        public String shapeId;
        @Expose
        public String shapeType;
        @Expose
        public String data;
    }

    @Expose
    private ShapeData shapeData;

    ShapeId shapeId = null;

    public ShapeData getShapeData() {
        return shapeData;
    }

    public void setShapeData(ShapeData shapeData) {
        this.shapeData = shapeData;
    }

    /**
     * Resolved lazily and cached. The name must match a constant exactly, so "circle" works while
     * "Circle" throws, is logged and yields null. A null result is not cached, so each later call
     * tries and logs again, and callers get null.
     */
    public ShapeId getShapeId() {
        if (shapeId == null) {
            try {
                shapeId = shapeData != null && shapeData.shapeId != null ? ShapeId.valueOf(shapeData.shapeId) : null;
            } catch (Exception ex) {
                logError("Unknown shape " + (shapeData != null ? shapeData.shapeId : "null.null") + ", please update player");
            }

            if (shapeId == null) {
                logError("no shapeId, wont display");
            }
        }

        return shapeId;
    }

}
