/*
 * Holds a touch area's bounds and the action it runs when touched, and sends "send event" actions
 * over HTTP. update copies the bounds from another widget model, then updateTouchData copies the
 * action settings from a TouchData. updateTouchData also decides whether the given widget reports
 * clicks. hasAnyEffect tells whether the current action setup would do anything. setEvent sends
 * the event once for each target player address, each on its own background thread.
 */
package com.evbetia.player.model.widget.touch;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpUpdateHandlerLoader;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.TouchData;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationModel;
import com.evbetia.player.model.widget.touch.data.TouchSendEventModel;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.base.IClicksReporter;
import com.evbetia.player.ui.widget.touch.data.TouchWidgetActions;
import com.evbetia.player.util.CollectionsUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class TouchWidgetModel extends WidgetModel<TouchWidgetModel> {
	@Expose
	public String targetCreativeKey;
	@Expose
	public String targetSlideshowId;
	@Expose
	public Long slideshowPauseDuration;
	@Expose
	public String action;
	@Expose
	public WebPopupProperties webPopup;
	@Expose
	public TouchSendEventModel event;
	@Expose
	public TouchOpenApplicationModel application;

	/**
	 * Set only by updateTouchData, to the widget it was given; stays null when click reporting and
	 * aggregation are both off.
	 */
	public IClicksReporter clicksReporter = null;

	/**
	 * A new model with no input defaults to the creative action, with no target key yet.
	 */
	public TouchWidgetModel() {
		action = TouchWidgetActions.ACTION_CREATIVE.getActionName();
	}

	public TouchWidgetModel(TouchData model, WidgetModel<?> bounds, IWidget<?> widget) {
		update(model, bounds, widget);
	}

	public void update(TouchData model, WidgetModel<?> bounds, IWidget<?> widget) {
		// With null bounds the current position, size and order are kept, and only the touch data
		// is updated.
		if (bounds != null) {
			this.height = bounds.height;
			this.left = bounds.left;
			this.top = bounds.top;
			this.width = bounds.width;
			setOrder(bounds.getOrder());
		}
		updateTouchData(model, widget);
	}

	public void updateTouchData(TouchData model, IWidget<?> widget) {
		if (model != null) {
			this.action = model.action;
			this.targetCreativeKey = model.targetCreativeKey;
			this.targetSlideshowId = model.targetSlideshowId;
			this.slideshowPauseDuration = model.slideshowPauseDuration;
			this.webPopup = model.webPopup;
			this.event = model.event;
			this.application = model.application;
		} else {
			// Only the target IDs and the action are cleared; webPopup, event, application and
			// slideshowPauseDuration keep their previous values.
			this.targetSlideshowId = null;
			this.targetCreativeKey = null;
			this.action = null;
		}
		// A reporter is kept only when clicks are reported or aggregated and the widget implements
		// IClicksReporter; otherwise any earlier reporter is dropped.
		if (model != null && (model.reportClicks || model.aggregateClicks) && widget instanceof IClicksReporter) {
			clicksReporter = (IClicksReporter)widget;
		} else {
			clicksReporter = null;
		}
	}

    public boolean hasAnyEffect() {
		TouchWidgetActions actionValue = TouchWidgetActions.getTouchWidgetActionByActionName(action);
        // Navigation and pause actions count on their own, while the other actions need their
        // target. For example, a creative action with a blank targetCreativeKey is false unless a
        // clicks reporter is set. If the action name gives a null lookup, the result is false even
        // with a reporter.
        return actionValue != null && (
			actionValue == TouchWidgetActions.ACTION_CREATIVE && StringUtils.isNotBlank(targetCreativeKey) ||
			actionValue == TouchWidgetActions.ACTION_SLIDESHOW_NEXT || actionValue == TouchWidgetActions.ACTION_SLIDESHOW_PREVIOUS ||
			actionValue == TouchWidgetActions.ACTION_SLIDESHOW_PAUSE ||
			actionValue == TouchWidgetActions.ACTION_OPEN_WEB_PAGE && getWebPopup() != null ||
			actionValue == TouchWidgetActions.ACTION_SEND_EVENT && getSendEventModel() != null ||
			actionValue == TouchWidgetActions.ACTION_OPEN_APPLICATION && getOpenApplicationModel() != null ||
			clicksReporter != null
		);
	}

	/**
	 * Needs a non-null event, since getPlayerIps is called on it at once. A non-empty playerIps
	 * list wins over the single playerIp, which is used only as a fallback.
	 */
	public void setEvent() {
		if (!CollectionsUtil.isEmpty(event.getPlayerIps())) {
			for (String ip: event.getPlayerIps()) {
				sendEventByIp(ip);
			}
		} else if (!StringUtils.isEmpty(event.getPlayerIp())) {
			sendEventByIp(event.getPlayerIp());
		} else {
			AppContext.logger().error(this, "setEvent error: ip is empty");
		}

	}

	public WebPopupProperties getWebPopup() {
		return webPopup != null && !StringUtils.isBlank(webPopup.url) ? webPopup : null;
	}

	public TouchSendEventModel getSendEventModel() {
		return event;
	}

	public TouchOpenApplicationModel getOpenApplicationModel() {
		return application;
	}

	private void sendEventByIp(String ip) {
		// A new single-thread executor is made for each address, so several addresses are sent in
		// parallel and the caller returns without waiting.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();
			TouchSendEventIHttpConnectionHandler connectionHandler = new TouchSendEventIHttpConnectionHandler(event);
			NotifyUpdateHandler<TouchWidgetModel> updateHandler = new NotifyUpdateHandler<>(this);
			// The URL is built inside the task from this.event, so it uses whatever event the
			// model holds when the task runs.
			String playerUrl = this.event.getPlayerFullUrl(ip);
			String logId = "touchWidgetModel.sendEvent." + ip;
			try {
				loader.loadData(updateHandler, playerUrl, logId, connectionHandler, null);
			} catch (IOException | InterruptedException e) {
				AppContext.logger().error(this, "sendEventByIp error:", e);
			}
		});
		// shutdown still lets the task already queued run to the end, and the thread ends after
		// it.
		executor.shutdown();
	}
}
