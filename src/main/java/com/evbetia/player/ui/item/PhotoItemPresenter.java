/*
 * Shows an image file for a photo item. Once the item has finished loading, updateItemView creates
 * a single image view, sets its scaling and starts an asynchronous decode at full-screen pixel
 * size. PhotoLoadListener then clears or sets the view error and calls
 * presenterState.onPrepared(), which belongs with the listener stored by prepareTransitionTo. Play
 * time is counted from start to stop and reported by reportPlayEnd under the media key.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotoItemPresenter extends PlaylistItemPresenter<PhotoItem> implements ISizeable
{
    /**
     * Created at most once, and it stays null until the item reports its load complete.
     */
    private IFileImageView view = null;
    int displayWidth = 0;
    int displayHeight = 0;
    TimeCounter playCounter = new TimeCounter(2000L);

    public PhotoItemPresenter(PlaylistPresenter playlistPresenter) {
        super(playlistPresenter);
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends PhotoItem> update) {
        // Only the first update that finds the item loaded builds the view; later updates do not
        // load the image again.
        if(view == null) {
            PhotoItem item = getModel();
            if(item.isLoadComplete()) {
                view = Platform.UI.createFileImageView(getPresenterView());
                view.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
                view.setKeepAspectRatio(true);

                ScaleAlignment scaleX = item.getScaleTypeX();
                ScaleAlignment scaleY = item.getScaleTypeY();
                // If just one axis is given, the other defaults to FIT_CENTER; for example X set
                // and Y null gives (X, FIT_CENTER), and if both are null the view keeps its
                // default scaling.
                if (scaleX != null || scaleY != null) {
                    if (scaleX == null)
                        scaleX = ScaleAlignment.FIT_CENTER;
                    if (scaleY == null)
                        scaleY = ScaleAlignment.FIT_CENTER;
                    view.setScaleType(scaleX, scaleY);
                }

                getPresenterView().addView(view);

                File photoFile = item.getMedia();
                // The image is decoded at full-screen pixel size, not at the size from setSize.
                Rect fullScreenRect = getFullScreenPixelRect();

                // The listener holds this presenter only weakly, so a pending load does not keep
                // it reachable.
                view.setImageLoadListener(new PhotoLoadListener(this));
                view.loadImage(photoFile.getAbsolutePath(), fullScreenRect.width(), fullScreenRect.height(), true);
            }
        }
    }

    @Override
    public void setSize(int width, int height) {
		// Non-positive sizes are ignored, and smaller positive values are raised to 16;
		// setSize(10, 600) stores 16 by 600.
		if (displayWidth != width || displayHeight != height) {
			if (width > 0 && height > 0) {
				displayWidth = Math.max(width, 16);
				displayHeight = Math.max(height, 16);
			}
		}
    }

    @Override
    public void start() {
        // Repeated start calls do nothing, so the counter is not reset during playback.
        if (!isStarted()) {
            if(isLogDebug()) {
                if (getModel() != null) {
                    File f = getModel().getMedia();
                    if (isLogDebug()) {
                        logDebug("starting image " + f + " " + (f != null ? f.length() + " bytes " : ""));
                    }
                } else {
                    logWarning("not initialized on start");
                }
            }

            playCounter.reset();
            // The counter starts only when hasError() is false, so an item already in error counts
            // no play.
            if (!hasError()) {
                playCounter.start();
            }

            super.start();
        }
}

    @Override
    public void stop() {
		// The play is reported before the base stop, and only when the item was started.
		if (isStarted()) {
			// report play
			reportPlayEnd();
			super.stop();
		}
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener listener, TransitionType type, TransitionConf conf) {
        // The caller is not notified here; the listener is stored and the image load listener
        // later calls presenterState.onPrepared().
        presenterState.setOnPreparedListener(listener);
    }

    @Override
    public void destroy() {
        // The base presenter is destroyed first, then the image view is destroyed and removed from
        // its parent.
        super.destroy();
        if(view != null) {
            view.destroy();
	        view.removeFromParent();
            view = null;
        } else {
            logDebug("photo item destroy(): no view to destroy");
        }
    }

    static class PhotoLoadListener implements IFileImageView.IImageLoadListener {
        WeakReference<PhotoItemPresenter> widgetRef;

        PhotoLoadListener(PhotoItemPresenter presenter) {
            widgetRef = new WeakReference<>(presenter);
        }

        /**
         * Every callback ends with reset, so later callbacks find no presenter and do nothing.
         */
        public void reset() {
            if(widgetRef != null) {
                widgetRef.clear();
            }
            widgetRef = null;
        }

        @Override
        public void onSuccess(IFileImageView file) {
            PhotoItemPresenter widget = widgetRef != null? widgetRef.get() : null;
            if(widget != null) {
                // On success the error is cleared on both the view and the model before the item
                // is marked prepared.
                widget.clearViewError();

                // reset error
                PhotoItem item = widget.getModel();
                if(item != null) {
                    item.setErrorText(null);
                }
                widget.setViewError(null);

                widget.presenterState.onPrepared();
            }
            reset();
        }

        @Override
        public void onFailure(IFileImageView file, String errorDescription) {
            PhotoItemPresenter widget = widgetRef != null? widgetRef.get() : null;
            if(widget != null) {
	            // On failure the counter is reset and the error is shown, but the item is still
	            // marked prepared so a waiting transition can continue.
	            widget.playCounter.reset();
                widget.setViewError(widget.getModel().getDisplayName() + ": could not decode image (" + errorDescription + ")");
                widget.presenterState.onPrepared();
            }
            reset();
        }
    }

    /**
     * Ends counting, then reports under the media key (not the creative key) when reporting is
     * enabled; otherwise any counted play is only logged. The counter is reset in both cases.
     */
    private void reportPlayEnd() {
        playCounter.end();

        PlaylistItem item = getModel();
        if (isPlayReportEnabled() && playCounter.getCount() > 0 && playlistPresenter != null && item != null && item.collectStatistics) {
            logDebug("report play end " + playCounter.getCount() + " " + playCounter.getTotalTime());
            playlistPresenter.reportPlay(item.getPlaylistKey(), item.getMediaKey(), playCounter.getTotalTime(), playCounter.getCount());
        } else if (playCounter.getCount() > 0){
            logDebug("skip report play end (reporting disabled) " + playCounter.getCount() + " " + playCounter.getTotalTime());
        }

        playCounter.reset();
    }

    /**
     * Returns the live counter, not a copy.
     */
    public TimeCounter getPlayerCounter() {
        return playCounter;
    }

}
