/*
 * Declares the factory through which the player's UI code gets its Android views, so that code
 * does not build platform views itself. Platform.UI holds the instance in use, a PlatformUIImpl.
 * Every create method takes the IView the new view is made in. Most methods return a view
 * interface from the ui.view packages. The remaining methods act on views or objects already made:
 * a notification, a transition background, a background release, and opening an external
 * application.
 */
package com.evbetia.player.platform;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationAdditParamsModel;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IWebVideoPageView;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;
import com.evbetia.player.ui.view.kaltura.IKalturaPlaylistView;
import com.evbetia.player.ui.view.kaltura.IKalturaView;

import java.io.File;
import java.util.List;

/**
 * Makes the platform's views. The IView argument gives the context the new view is made in.
 */
public interface IPlatformUI {

    IFileImageView createFileImageView(IView context);

    /**
     * Takes no size callback; use the overload below when the caller must learn the container's
     * measured size.
     */
    IContainerView createContainerView(IView context);

    /**
     * The callback gets the size on every measure.
     */
    IContainerView createContainerView(IView context, ISizeable sizeCallback);

    ITextView createUITextView(IView context);

    /**
     * Unlike createUITextView, takes TextViewOptions that configure the text display.
     */
    ITextView createTextDisplay(IView context, ITextView.TextViewOptions options);

    void showScreenNotification(IView context, String msg);

    ILoadingView createLoadingView(IView context);

    IModelLoadingView createModelLoadingView(IView context);

    IVideoPresenterView createVideoView(IView context, File videoFile);

    IYoutubeView createYoutubeView(IView context, String videoId);

    IWebPageView createWebPageView(IView context);

    /**
     * The chromeLess flag is passed straight through to the implementation.
     */
    IWebVideoPageView createWebVideoPageView(IView context, boolean chromeLess);

    IBoxView createVBox(IView context);

    IBoxView createHBox(IView context);

    /**
     * The openGL flag selects between presenters for the same RollingTextWidgetModel; the parent
     * size is given as a PointF.
     */
    IRollingTextPresenter createRollingTextPresenter(IView context, RollingTextWidgetModel<?> model, PointF parentSize, boolean openGL);

    void setTransitionBackgound(IView view, int color);

    /**
     * The whole display in pixels.
     */
    Rect getFullScreenPixelRect(IView context);

    /**
     * A background for a slideshow item: the fill, or a snapshot of the view's region when the
     * fill is null. Released with destroyBackground.
     */
    Object createSlideshowItemBackground(IView root, float x, float y, float w, float h, IFillData fill, IView view, float scaleX, float scaleY);

    /**
     * Takes the Object returned by createSlideshowItemBackground.
     */
    void destroyBackground(Object payload);

    IPresenterTransition createPresenterTransition();

    /**
     * Same as the overload above, but also takes an int background color.
     */
    IPresenterTransition createPresenterTransition(int backgroundColor);

    /**
     * Unlike the other create methods, takes an IContainerView root rather than a plain IView
     * context.
     */
    InputCaptureView createVideoCaptureView(IContainerView root, InputCapture.CaptureViewParams params);

    void openExternalApplication(String packageName, List<TouchOpenApplicationAdditParamsModel> additParams);

    /**
     * The partner id is a boxed Integer, so callers may pass null.
     */
    IKalturaView createKalturaView(IView view, String entryId, Integer partnerId);

    IKalturaPlaylistView createKalturaPlaylistView(IView view, Integer partnerId, String playlistId);
}
