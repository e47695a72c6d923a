/*
 * Presenter contract for widget models, covering layout refresh, access to the root and parent
 * container, and an automatic display duration.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.widget.base.IWidgetContainer;

public interface IWidget<T extends WidgetModel<T>> extends IModelPresenter<T> {

	public boolean updateLayout(boolean force);

	public RootWidget getRoot();
	public IWidgetContainer getParent();
	public long getAutoDuration();
}
