/*
 * Photo widget that adds nothing to the generic media widget base.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.widget.base.MediaWidgetModel;

public class PhotoWidgetModel extends MediaWidgetModel<PhotoWidgetModel> {

}
