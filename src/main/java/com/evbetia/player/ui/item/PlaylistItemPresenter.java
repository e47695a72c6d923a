/*
 * Base presenter for playlist items. It keeps the owning PlaylistPresenter, which it uses to
 * prepare the item's touch popup and which subclasses use for statistics. It logs the first start,
 * and gives subclasses the reporting check, the full-screen pixel rect and a default auto duration
 * of 0.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.view.IView;

import org.apache.commons.lang3.StringUtils;

public abstract class PlaylistItemPresenter<Model extends PlaylistItem<Model>> extends ModelPresenterBase<Model>
{
    /**
     * Set to null in destroy, so code that reports through it must check for null.
     */
    PlaylistPresenter playlistPresenter;

    public PlaylistItemPresenter(PlaylistPresenter playlistPresenter) {
        this.playlistPresenter = playlistPresenter;
    }

    public PlaylistPresenter getPlaylistPresenter() {
        return playlistPresenter;
    }

    @Override
    public IView createView(IView parent, Model item) {
        IView view = super.createView(parent, item);
        // The item's touch popup is prepared on the screen presenter each time a view is created.
        playlistPresenter.getScreenPresenter().prepareWebPagePopup(item.getTouchPopup());
        return view;
    }

    @Override
    public void start() {
        // Logs only on the first start, but super.start() is always called.
        if(!isStarted()) {
            PlaylistItem item = getModel();
            if(getModel() != null) {
                logInfo("playlist item start " + item.getLogCreativeKey() + " '" + (!StringUtils.isEmpty(item.creativeLabel) ? item.creativeLabel : "") + "'");
            } else {
                logError("playlist item start no model");
            }
        }
        super.start();
    }

    @Override
    public void destroy() {
        super.destroy();
        playlistPresenter = null;
    }

    public boolean isPlayReportEnabled() {
        // True only when the global reporting switch is on, a model is set and that model collects
        // statistics.
        return AppContext.getInstance().isReportingEnabled() && getModel() != null && getModel().collectStatistics;
    }

    public Rect getFullScreenPixelRect() {
        return Platform.UI.getFullScreenPixelRect(getView());
    }

	/**
	 * 0 means no automatic duration; subclasses override this.
	 */
	public long getAutoDuration() {
		return 0;
	}
}
