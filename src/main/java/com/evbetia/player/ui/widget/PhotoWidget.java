/*
 * Image widget that reports playback when a photo's play ends. It closes the play counter and,
 * when the root widget has play reporting enabled and there was at least one play or click, sends
 * plays, total time and clicks up through the root widget.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.base.MediaWidgetModel;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;
import com.evbetia.player.util.TimeCounter;

public class PhotoWidget extends ImageWidgetBase<PhotoWidgetModel> {

    @Override
    protected void reportPlayEnd() {
        AppContext.logger().debug(this, "reportPlayEnd");

        TimeCounter playCounter = getPlayCounter();
        playCounter.end();

        AppContext.logger().debug(this, "playCounter=" + playCounter);

        IWidgetChild widget = getParent();
        RootWidget rootWidget = widget != null ? widget.getRoot() : null;
        // Nothing is reported when both the play count and the click count are zero. The click
        // counter is read and zeroed in one getAndSet, so the next report starts from zero.
        if (widget != null && widget.getRoot() != null && rootWidget.isPlayReportEnabled() && (playCounter.getCount() > 0 || clickCount.get() > 0)) {
            MediaWidgetModel model = getModel();
            boolean aggregateClicks = model.touch != null && model.touch.aggregateClicks;
            String aggregateClicksName = model.touch != null ? model.touch.aggregateClicksName : null;
            rootWidget.reportPlay(getModel().getMediaKey(), model.name,
                    model.getWidth(), model.getHeight(),
                    aggregateClicks, aggregateClicksName,
                    playCounter.getTotalTime(), playCounter.getCount(), clickCount.getAndSet(0));
        }

        // The counter is reset whether or not a report was sent, so plays from an unreported
        // period are dropped.
        playCounter.reset();
    }

}
