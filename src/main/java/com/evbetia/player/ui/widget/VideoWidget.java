/*
 * Video widget that reports each finished playback to the root widget with media key, name, size,
 * touch aggregation settings, total play time, play count and clicks since the last report.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.VideoWidgetModel;
import com.evbetia.player.model.widget.base.TouchData;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;
import com.evbetia.player.util.TimeCounter;

public class VideoWidget extends VideoWidgetBase<VideoWidgetModel> {

	@Override
	public void reportPlayEnd(TimeCounter playCounter) {
		AppContext.logger().debug(this, "reportPlayEnd");
		RootWidget rootWidget = getRoot();
		// A report needs a root with play reporting on and either at least one play or one click.
		if (rootWidget != null && rootWidget.isPlayReportEnabled() &&
				// skip for videos that did not actually play (eg, cant open file)
				(playCounter.getCount() > 0 || clickCount.get() > 0)) {
			VideoWidgetModel m = getModel();
			TouchData touch = m.touch;
			boolean isAggregate = touch != null && touch.aggregateClicks;
			String aggregateName = touch != null ? touch.aggregateClicksName : null;
			// getAndSet(0) clears the click count, so each click is counted in exactly one report.
			rootWidget.reportPlay(getModel().getMediaKey(), m.name, m.getWidth(), m.getHeight(), 
					isAggregate, aggregateName,
					playCounter.getTotalTime(), playCounter.getCount(), clickCount.getAndSet(0));
		} else {
			// Otherwise the reason is logged, with "nullroot" when there is no root widget.
			AppContext.logger().debug(this, "not reporting: " +
				"isPlayReportEnabled=" + (rootWidget != null ? rootWidget.isPlayReportEnabled() : "nullroot") +
				", playCounter=" + playCounter
				);
		}
	}

}
