/*
 * Creates the Android views behind the player's platform-neutral UI interfaces and returns them
 * wrapped in bridges. Most factories use getConext to take the Android context from the given
 * IView and build the new view with it. They return the view without adding it to any parent. The
 * other methods style backgrounds, snapshot a view into a bitmap, measure the full screen, show
 * toast messages and open external applications.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Looper;
import android.text.TextPaint;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationAdditParamsModel;
import com.evbetia.player.platform.IPlatformUI;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.PresenterTransition;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.platform.impl.ui.view.FileImageView;
import com.evbetia.player.platform.impl.ui.view.ModelLoadingView;
import com.evbetia.player.platform.impl.ui.view.RollingTextOldPresenter;
import com.evbetia.player.platform.impl.ui.view.RollingTextPresenter;
import com.evbetia.player.platform.impl.ui.view.WebVideoPageView;
import com.evbetia.player.platform.impl.ui.view.WebpageView;
import com.evbetia.player.platform.impl.ui.view.YoutubeView;
import com.evbetia.player.platform.impl.ui.view.YoutubeWebView;
import com.evbetia.player.platform.impl.ui.view.capture.CaptureView;
import com.evbetia.player.platform.impl.ui.view.graphics.AndroidGraphicsFactory;
import com.evbetia.player.platform.impl.ui.view.video.VideoPresenterView;
import com.evbetia.player.platform.impl.ui.view.view.KalturaPlayerView;
import com.evbetia.player.platform.impl.ui.view.view.KalturaPlaylistPlayerView;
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
import com.evbetia.player.util.ExternalApplicationUtil;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.util.List;

/**
 * Has no fields. Every method works from its arguments, plus the global app context where
 * configuration or logging is needed.
 */
public class PlatformUIImpl extends Loggable implements IPlatformUI {

    @Override
    public IFileImageView createFileImageView(IView context) {
        return new FileImageView(getConext(context)).getFileImageViewBridge();
    }

    @Override
    public IContainerView createContainerView(IView context) {
        return new ContainerView(getConext(context)).getContainerBridge();
    }

    @Override
    public IContainerView createContainerView(IView context, ISizeable sizeCallback) {
        // This anonymous subclass reports the sizes offered by the parent on every measure pass,
        // before measuring itself. The callback therefore sees the spec sizes rather than the
        // measured result.
        ContainerView containerView = new ContainerView(getConext(context)) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                sizeCallback.setSize(width, height);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // Matching the parent in both dimensions makes the reported spec sizes those of the
        // FrameLayout parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        containerView.setLayoutParams(layoutParams);
        return containerView.getContainerBridge();
    }

    @Override
    public ITextView createUITextView(IView context) {
        TextView textView = new TextView(getConext(context));
        // Turns on subpixel positioning, hinting, dithering, linear text and anti-aliasing, the
        // same paint setup that createTextDisplay uses.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        TextPaint paint = textView.getPaint();
        paint.setSubpixelText(true);
        paint.setHinting(TextPaint.HINTING_ON);
        paint.setDither(true);
        paint.setLinearText(true);
        paint.setAntiAlias(true);
        return new TextViewBridge(textView, new ITextView.TextViewOptions(true, -1, new ScaleTransform.UniformScaleTransform(1.0f)));
    }

    @Override
    public ITextView createTextDisplay(IView context, ITextView.TextViewOptions options) {
        TextView textView;
        // With padding suppressed, drawing is shifted by the font's top minus its ascent. Both are
        // negative and top lies at or above ascent, so the text moves up by the gap: top -30 and
        // ascent -25 give a translate of -5.
        if (options.suppressPadding) {
            textView = new AppCompatTextView(getConext(context)) {
                Paint.FontMetricsInt fontMetricsInt;
                @Override
                protected void onDraw(Canvas canvas) {
                    // The metrics are read from the paint on the first draw and reused for every
                    // later draw.
                    if(fontMetricsInt == null) {
                        fontMetricsInt = new Paint.FontMetricsInt();
                        getPaint().getFontMetricsInt(fontMetricsInt);
                    }
                    // shift the text up by the extra top font padding
                    canvas.translate(0, fontMetricsInt.top - fontMetricsInt.ascent);
                    super.onDraw(canvas);
                }
            };
        } else {
            textView = new TextView(getConext(context));
        }
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        TextPaint paint = textView.getPaint();
        paint.setSubpixelText(true);
        paint.setHinting(TextPaint.HINTING_ON);
        paint.setDither(true);
        paint.setLinearText(true);
        paint.setAntiAlias(true);
        return new TextViewBridge(textView, options);
    }


    @Override
    public void showScreenNotification(IView context, String msg) {
        Context context1 = getConext(context);
        // Toasts are shown only on the main thread. From any other thread the call reposts itself
        // through the Activity, and it is dropped with no log when the context is not an Activity.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            if (context1 instanceof Activity) {
                ((Activity) context1).runOnUiThread(() -> showScreenNotification(context, msg));
            }
        } else {
            if(context1 != null) {
                Toast.makeText(context1, msg, Toast.LENGTH_LONG).show();
            } else {
                logError("no context for notification '"+msg+"'");
            }
        }
    }

    @Override
    public ILoadingView createLoadingView(IView context) {
        return LoadingViewBridge.createLoadingView(context);
    }

    @Override
    public IModelLoadingView createModelLoadingView(IView context) {
        return new ModelLoadingView(getConext(context)).getModelLoadingViewBridge();
    }

    @Override
    public IVideoPresenterView createVideoView(IView context, File videoFile) {
        // This factory casts the view directly instead of using getConext, so a null view throws a
        // NullPointerException rather than passing a null context on.
        VideoPresenterView vv = new VideoPresenterView(((ViewBridge)context).getContext(), videoFile);
        return vv.getVideoViewBridge();
    }

    @Override
    public IYoutubeView createYoutubeView(IView context, String videoId) {
        // The native YouTube view is chosen unless the device runs Chrome OS or
        // disableYoutubeHTML5 reads false. True is passed as that setting's fallback, so the web
        // view is used only on Chrome OS or when the setting is turned off.
        if (!OsUtil.isChromeOS() && AppContext.getInstance().getEnvConf().getBool("disableYoutubeHTML5", true)) {
            return new YoutubeView(getConext(context), videoId).getYouTubeViewBridge();
        } else {
            return new YoutubeWebView(getConext(context), videoId).getYouTubeViewBridge();
        }
    }

    @Override
    public IWebPageView createWebPageView(IView context) {
        return new WebpageView(getConext(context)).getWebPageBridge();
    }

    @Override
    public IWebVideoPageView createWebVideoPageView(IView context, boolean chromeLess) {
        return new WebVideoPageView(getConext(context), chromeLess).getWebVideoPageBridge();
    }

    @Override
    public IBoxView createVBox(IView context) {
        // The orientation chosen here decides which dimension BoxViewBridge.setSpaceFill sets to
        // zero.
        LinearLayout linearLayout = new LinearLayout(getConext(context));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return new BoxViewBridge(linearLayout);
    }

    @Override
    public IBoxView createHBox(IView context) {
        LinearLayout linearLayout = new LinearLayout(getConext(context));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        return new BoxViewBridge(linearLayout);
    }

    @Override
    public IRollingTextPresenter createRollingTextPresenter(IView context, RollingTextWidgetModel<?> model, PointF parentSize, boolean openGL) {
        // The layout params use the model's integer size. The OpenGL presenter gets the float
        // width and height and the direction flags. The older presenter gets the integer size and
        // the whole format object.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(model.intWidth(), model.intHeight());
        return openGL ? new RollingTextPresenter(context, RollingTextPresenter.RendererType.OPENGL, model.getFormattedContent(), model.width, model.height, parentSize, layoutParams, model.rollingTextFormat.isHorizontal(), model.rollingTextFormat.isPositiveDirection(), model.rollingTextFormat.speed)
                : new RollingTextOldPresenter(context, model.getFormattedContent(), model.intWidth(), model.intHeight(), parentSize, layoutParams, model.rollingTextFormat);
    }

    public static Context getConext(IView context) {
        // Returns null for a null view, and most factories pass that result straight into a view
        // constructor.
        return context != null ? ((ViewBridge) context).getContext() : null;
    }

    @Override
    public void setTransitionBackgound(IView view, int color) {
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setColor(color);
        View targetView = PlatformImpl.convertView(view);
        // A ViewGroup gets a new full-size child holding the color, inserted at index 0 so it is
        // drawn beneath the existing children. Each call adds another such child. Any other view
        // has its own background replaced.
        if(targetView instanceof ViewGroup) {
            View child = new View(PlatformImpl.convertView(view).getContext());
            child.setBackground(drawable);
            ViewGroup viewGroup = (ViewGroup)targetView;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            viewGroup.addView(child, 0, layoutParams);
        } else {
            targetView.setBackground(drawable);
        }
    }

    @Override
    public Rect getFullScreenPixelRect(IView context) {
        Rect rect = new Rect();
        ViewBridge container = (ViewBridge)context;
        WindowManager windowManager;
        if (context != null) {
            Context cxt = container.getContext();
            // An Activity supplies its own window manager; any other context supplies the system
            // window service.
            if (cxt instanceof  Activity) {
                windowManager = ((Activity)cxt).getWindowManager();
            } else {
                windowManager = (WindowManager)cxt.getSystemService(Context.WINDOW_SERVICE);
            }
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            // The real size includes areas covered by system bars, so a 1920 by 1080 screen gives
            // a rect of 0, 0, 1920, 1080. Without a view, a fixed 1280 by 720 rect is returned.
            display.getRealSize(size);
            rect.set(0, 0, size.x, size.y);
        } else {
            logWarning("getPixelRect should not be called without active view");
            rect.set(0, 0, 1280, 720);
        }
        return rect;
    }

    @Override
    public Object createSlideshowItemBackground(IView root, float x, float y, float w, float h, IFillData fill, IView view, float scaleX, float scaleY) {
        // With no fill, the background is a scaled bitmap snapshot of view, starting at (x, y) in
        // view's own drawing coordinates. With w 100, h 50 and both scales 2, the bitmap is 200 by
        // 100, and the translate puts point (x, y) at the bitmap's origin.
        if(fill == null) {
            View v = ((ViewBridge) root).getView();
            View image = ((ViewBridge)view).getView();
            Bitmap bmp = Bitmap.createBitmap(Math.round(w * scaleX), Math.round(h * scaleY), Bitmap.Config.ARGB_8888);
            Canvas surface = new Canvas(bmp);
            surface.clipRect(0, 0, Math.round(w * scaleX), Math.round(h * scaleY));
            surface.scale(scaleX, scaleY);
            surface.translate(-x, -y);
            // hide the root while drawing the snapshot of the view
            int mode = v.getVisibility();
            v.setVisibility(View.INVISIBLE);
            image.draw(surface);
            // Visibility is set back to its earlier value rather than forced to VISIBLE.
            v.setVisibility(mode);
            // The bitmap belongs to the caller until it is passed to destroyBackground, which
            // recycles it.
            return new BitmapDrawable(v.getContext().getResources(), bmp);
        } else {
            // With a fill, a rectangle shape background is built from the fill data and nothing
            // needs recycling.
            return AndroidGraphicsFactory.instance.createBackground(new RectShape(), fill);
        }
    }

    @Override
    public void destroyBackground(Object payload) {
        // Only bitmap backgrounds are recycled. Other drawables need nothing here, and a
        // non-drawable payload is reported only when the shared store is in debug mode.
        if(payload != null) {
            if (payload instanceof BitmapDrawable) {
                ((BitmapDrawable) payload).getBitmap().recycle();
            } else if (AppContext.getInstance().getSharedStore().isDebug() && !(payload instanceof Drawable)) {
                AppContext.logger().error(this, "destroyBackground is called with non-drawable "+payload);
            }
        }
    }

    @Override
    public IPresenterTransition createPresenterTransition() {
        return new PresenterTransition();
    }

    @Override
    public IPresenterTransition createPresenterTransition(int backgroundColor) {
        return new PresenterTransition(backgroundColor);
    }

    @Override
    public InputCaptureView createVideoCaptureView(IContainerView root, InputCapture.CaptureViewParams params) {
        // The capture view is built with the root view's context, and the params passed in decide
        // its setup.
        return CaptureView.createCapture(params, ((ViewBridge)root).getView().getContext()).getCaptureBridge();
    }

    @Override
    public void openExternalApplication(String packageName, List<TouchOpenApplicationAdditParamsModel> additParams) {
        // Delegates to the utility with the package name and the extra parameters as given.
        ExternalApplicationUtil.openExternalApplication(packageName, additParams);
    }

    @Override
    public IKalturaView createKalturaView(IView view, String entryId, Integer partnerId) {
        // The Kaltura views take the context from the given view; the entry or playlist and the
        // partner are passed through unchanged.
        return new KalturaPlayerView(getConext(view), entryId, partnerId).getKalturaPlayerViewBridge();
    }

    @Override
    public IKalturaPlaylistView createKalturaPlaylistView(IView view, Integer partnerId, String playlistId) {
        return new KalturaPlaylistPlayerView(getConext(view), partnerId, playlistId).getKalturaPlaylistPlayerViewBridge();
    }

}
