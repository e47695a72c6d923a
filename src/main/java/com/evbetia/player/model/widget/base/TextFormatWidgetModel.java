/*
 * Base for widget models that own a TextFormatData. After the base setup it applies the player's
 * model scale to that format, when the player has one and the format is non-null.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.widget.RootWidgetModel;

public abstract class TextFormatWidgetModel<Model extends TextFormatWidgetModel<Model>> extends WidgetModel<Model> {
    public abstract TextFormatData getTextFormat();

    @Override
    public void setup(RootWidgetModel player, ContainerWidgetModel<?> parent) {
        super.setup(player, parent);
        if (player.hasModelInitScale()) {
            TextFormatData tf = getTextFormat();
            if (tf != null) {
                tf.setScale(player.getModelScale());
            }
        }
    }


}
