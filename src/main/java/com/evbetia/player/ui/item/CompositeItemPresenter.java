/*
 * Presents a playlist item whose content is a widget tree rooted in a RootWidget built from the
 * item's RootWidgetModel. updateItemView builds that widget when the content object changes,
 * placing a content container and an overlay container inside the presenter's view. Size, start,
 * stop, transition and duration calls are then passed on to the widget, with base-class behaviour
 * when there is no widget. A TimeCounter measures play between start and stop, and stop reports it
 * for the item's creative, while reportPlay lets per-media statistics be sent with the item's
 * keys.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.util.TimeCounter;

public class CompositeItemPresenter extends PlaylistItemPresenter<CompositeItem> implements ISizeable
{
    /**
     * Model the current rootWidget was built from, compared by identity so the widget is rebuilt
     * only when the item's content object is a different instance.
     */
    RootWidgetModel rootWidgetModel;
    RootWidget      rootWidget;
    /**
     * Last size given to setSize, kept so a widget created later in updateItemView starts with it;
     * both are 0 until setSize is first called.
     */
    int             width=0,height=0;
    /**
     * Counts play time between start and stop; it is reset at each start and after each stop.
     */
    TimeCounter     playCounter = new TimeCounter(2000L);

	public CompositeItemPresenter(PlaylistPresenter playlistPresenter) {
		super(playlistPresenter);
	}

    @Override
    protected void updateItemView(final ModelUpdateInfo<? extends CompositeItem> updateInfo) {
        CompositeItem item = getModel();
        IContainerView playengineView = getPresenterView();
        // A null playerContent leaves the current widget alone, while a content object that
        // changes to null destroys the old widget, stores null and builds nothing.
        if(item.playerContent != null && rootWidgetModel != item.playerContent.contentObject) {
            if (rootWidget != null) {
                logError("root view expected to be  null, destroying");
                rootWidget.stop();
                rootWidget.destroy();
                playengineView.removeView(rootWidget.getView());
                rootWidget = null;
            }
            RootWidgetModel model = item.playerContent.contentObject;
            rootWidgetModel = model;
            if (model != null) {
                // Two full-size containers: the widget's view goes into the first, and the overlay
                // container is added to the presenter's view after it.
                IContainerView rootWidgetView = Platform.UI.createContainerView(playengineView);
                rootWidgetView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);

                IContainerView overlayView = Platform.UI.createContainerView(playengineView);
                overlayView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
                overlayView.setIsOverlay();

                rootWidget = new RootWidget(this, rootWidgetView, overlayView);
                rootWidget.setSize(width, height);

                // The widget's own view is inserted at index 0 of the content container.
                rootWidgetView.addView(rootWidget.createView(playengineView, model), 0);
                playengineView.addView(rootWidgetView);
                playengineView.addView(overlayView);

                // When content changes during playback, start() will not be called again for this
                // item, so the new widget is started here.
                if (isStarted()) {
                    rootWidget.start();
                }
            }
        }
    }

    @Override
    public void setSize(int width, int height) {
        // The size is passed on only when it changes, and is stored even with no widget so a later
        // widget gets it.
        if(width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            if (rootWidget != null) {
                rootWidget.setSize(width, height);
            }
        }
    }

    @Override
    public void start() {
        // The counter is reset first and started only when a widget exists, so without one no play
        // time is counted.
        playCounter.reset();
        super.start();
        if(rootWidget != null) {
            rootWidget.start();
            playCounter.start();
        }
    }

    @Override
    public void stop() {
        // Ends counting before stopping the widget, reports the count and total time, then resets
        // so that a second stop has nothing left to report.
        playCounter.end();
        super.stop();
        if(rootWidget != null) {
            rootWidget.stop();
        }

        // report play
        PlaylistItem item = getModel();
        if (isPlayReportEnabled() && playCounter.getCount() > 0 && playlistPresenter != null && item != null && item.collectStatistics) {
            playlistPresenter.reportPlay(item.getPlaylistKey(), item.getCreativeKey(), playCounter.getTotalTime(), playCounter.getCount());
        }

        playCounter.reset();
    }

    @Override
    public void prepareTransitionTo(final ITransitionable.OnPrepareListener preparedListener, TransitionType type, TransitionConf conf) {
        if (rootWidget != null) {
            // The wrapper hands the caller this presenter rather than the widget; a callback from
            // any other presenter is only logged, and the caller is not notified.
            rootWidget.prepareTransitionTo(new ITransitionable.OnPrepareListener() {
				@Override
				public void onPrepared(ITransitionable presenter) {
					if (presenter == rootWidget) {
						preparedListener.onPrepared(CompositeItemPresenter.this);
					} else {
						logWarning("onPrepared: unexpected presenter " + presenter);
					}
				}
			}, type, conf);
        } else {
            // With no widget there is nothing to prepare, so the caller is told at once.
            preparedListener.onPrepared(this);
        }
    }

    @Override
    public void prepareTransitionFrom(final ITransitionable.OnSuspendListener suspendListener, TransitionType type) {
        if (rootWidget != null) {
            rootWidget.prepareTransitionFrom(new ITransitionable.OnSuspendListener() {
				@Override
				public void onSuspended(ITransitionable presenter) {
					if (presenter == rootWidget) {
						suspendListener.onSuspended(CompositeItemPresenter.this);
					} else {
						logWarning("onSuspended: unexpected presenter " + presenter);
					}
				}
			}, type);
        } else {
            // Likewise with no widget the suspend completes immediately.
            suspendListener.onSuspended(this);
        }
    }

    @Override
    public void beforeTransitionFrom(TransitionType type) {
        if (rootWidget != null) {
            rootWidget.beforeTransitionFrom(type);
        }
    }

    @Override
    public void beforeTransitionTo(TransitionType type) {
        if (rootWidget != null) {
            rootWidget.beforeTransitionTo(type);
        }
    }

    @Override
    public boolean canTransitFrom(TransitionType type) {
        if (rootWidget != null) {
            return rootWidget.canTransitFrom(type);
        } else {
            return super.canTransitFrom(type);
        }
    }

    @Override
    public boolean canTransitTo(TransitionType type) {
        if (rootWidget != null) {
            return rootWidget.canTransitTo(type);
        } else {
            return super.canTransitTo(type);
        }
    }

    @Override
    public void destroy() {
        // The widget is destroyed and dropped before the base presenter is destroyed.
        if(rootWidget != null) {
            rootWidget.destroy();
            rootWidget = null;
        }
        super.destroy();
    }

    /**
     * Adds the item's playlist and creative keys to per-media statistics; this checks only
     * collectStatistics, not the global reporting switch used by isPlayReportEnabled.
     */
    public void reportPlay(String mediaKey, String widgetName, int width, int height, String clickArea, long playDuration, int playCount, int clickCount) {
        PlaylistItem item = getModel();
        if (playlistPresenter != null && item != null && item.collectStatistics) {
            playlistPresenter.reportPlay(item.getPlaylistKey(), item.getCreativeKey(), mediaKey, widgetName, width, height, clickArea, playDuration, playCount, clickCount);
        }
    }

	@Override
	public long getAutoDuration() {
		// With no widget the item has no automatic duration, the same as the base default of 0.
		if(rootWidget != null) {
			return rootWidget.getAutoDuration();
		} else {
			return 0;
		}
	}
}
