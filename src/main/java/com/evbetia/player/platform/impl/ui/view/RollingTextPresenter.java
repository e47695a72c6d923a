/*
 * Builds a scrolling-text display from one of three renderer kinds and wraps it for the platform
 * view tree. The constructor pairs a renderer with a surface or GL view and nests that view in a
 * FrameLayout container, which is exposed through a ViewBridge. It then sizes both views to the
 * target size times the current scale. Later calls forward text changes to the renderer, and
 * pause, resume and terminate to the render view, while updateScale re-runs the sizing. After
 * terminate the container is detached from its parent, and scale changes no longer resize
 * anything.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.render.GLRenderView;
import com.evbetia.player.platform.impl.ui.view.render.IRendererView;
import com.evbetia.player.platform.impl.ui.view.render.SurfaceRenderView;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextBitmapRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextDrawRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextGLRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextRendererBase;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;

public class RollingTextPresenter implements IRollingTextPresenter {

    /**
     * Chooses how text is painted: DRAW and BITMAP both go through a SurfaceRenderView with a
     * matching renderer, OPENGL through a GLRenderView.
     */
    public enum RendererType {
        DRAW,
        BITMAP,
        OPENGL
    }

    FrameLayout containerView;
    View displayView;
    ViewBridge viewBridge;
    RollingTextRendererBase renderer;

    IRendererView rendererView;

    boolean terminated = false;

    float targetViewHeight;
    float targetViewWidth;
    /**
     * Holds the very PointF passed to the constructor, so updateScale writes the new factors into
     * the caller's object as well.
     */
    final PointF scale;

    public RollingTextPresenter(IView parentView,
                              RendererType type,
                              CharSequence text,
                              float viewWidth,
                              float viewHeight,
                              PointF scale,
                              ViewGroup.MarginLayoutParams params,
                              boolean isHorizontal,
                              boolean isPositiveDirection,
                              float speed) {
        // The parent must be a ViewBridge, since the Android Context is taken from it; any other
        // IView fails this cast.
        Context context = ((ViewBridge) parentView).getContext();

        this.targetViewWidth = viewWidth;
        this.targetViewHeight = viewHeight;
        this.scale = scale;

        // Each case fills displayView, rendererView and renderer together; the container setup
        // below relies on displayView being set.
        switch (type) {
            case BITMAP:
                RollingTextBitmapRenderer bmprenderer = new RollingTextBitmapRenderer(
                        text, viewWidth, viewHeight,
                        isHorizontal, isPositiveDirection, speed);
                SurfaceRenderView surfaceRenderView = new SurfaceRenderView(context, bmprenderer);
                displayView = surfaceRenderView;
                this.rendererView = surfaceRenderView;
                this.renderer = bmprenderer;
                break;
            case DRAW:
                RollingTextDrawRenderer renderer = new RollingTextDrawRenderer(
                        text, viewWidth, viewHeight,
                        isHorizontal, isPositiveDirection, speed);
                SurfaceRenderView canvasRenderView = new SurfaceRenderView(context, renderer);
                displayView = canvasRenderView;
                this.rendererView = canvasRenderView;
                this.renderer =renderer;
                break;
            case OPENGL:
                RollingTextGLRenderer glrenderer = new RollingTextGLRenderer(
                        text, viewWidth, viewHeight,
                        isHorizontal, isPositiveDirection, speed);
                // On a GL render error, and only when notifications are on in the shared store,
                // the base handling runs; if the parent can hold children, a plain text view
                // showing the same content is also added to it.
                GLRenderView glRenderView = new GLRenderView(context, glrenderer) {
                    @Override
                    protected void onRenderError(CharSequence content, String errorMessage, Throwable e) {
                        if (AppContext.getInstance().getSharedStore().isNotifyOn()) {
                            super.onRenderError(content, errorMessage, e);
                            if (parentView instanceof IContainerView) {
                                ITextView textView = Platform.UI.createUITextView(parentView);
                                textView.setContent(content);
                                ((IContainerView) parentView).addView(textView);
                            }
                        }
                    }
                };
                this.displayView = glRenderView;
                this.rendererView = glRenderView;
                this.renderer = glrenderer;
                break;
        }

        containerView = new FrameLayout(context);
        // A pivot at the top-left corner keeps the container anchored there when updateViewScale
        // scales it.
        containerView.setPivotX(0);
        containerView.setPivotY(0);
        containerView.setLayoutParams(params);
        viewBridge = new ViewBridge(containerView);
        // The display view fills the container, so both end up with the same scaled layout size.
        FrameLayout.LayoutParams reallParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        reallParams.gravity = Gravity.NO_GRAVITY;
        displayView.setLayoutParams(reallParams);
        containerView.addView(displayView);
        updateViewScale();
    }

    /**
     * Lays out the container and display view at target size times scale, then scales the
     * container by the inverse so it still covers the target size on screen. Example: a target of
     * 200 by 50 with scale 2 and 2 gives a 400 by 100 layout drawn at 0.5, i.e. 200 by 50, so the
     * renderer gets twice as many pixels per axis.
     */
    void updateViewScale(){
        ViewGroup.LayoutParams clp = containerView.getLayoutParams();
        clp.width = Math.round(targetViewWidth * scale.x);
        clp.height =Math.round(targetViewHeight * scale.y);
        containerView.setScaleX(1/scale.x);
        containerView.setScaleY(1/scale.y);
        containerView.setLayoutParams(clp);


        ViewGroup.LayoutParams vlp = displayView.getLayoutParams();
        vlp.width = Math.round(targetViewWidth * scale.x);
        vlp.height =Math.round(targetViewHeight * scale.y);
        displayView.setLayoutParams(vlp);
    }

    @Override
    public void updateText(CharSequence text) {
        this.renderer.updateText(text);
    }

    @Override
    public void updateScale(float scaleFactorX, float scaleFactorY) {
        scale.set(scaleFactorX, scaleFactorY);
        // The new factors are stored even after terminate; only the layout update is skipped then.
        if (!terminated && this.containerView !=null){
            updateViewScale();
        }
    }

    @Override
    public IView getView() {
        return this.viewBridge;
    }

    /**
     * The terminated flag makes repeated calls do nothing; the render view is shut down before the
     * container is removed from whatever ViewGroup holds it.
     */
    @Override
    public void terminate() {
        if (!terminated) {
            terminated = true;
            if (this.rendererView!=null) {
                this.rendererView.terminate();
            }
            if (this.containerView!=null && this.containerView.getParent() != null) {
                ((ViewGroup)this.containerView.getParent()).removeView(this.containerView);
            }
        }
    }

    @Override
    public void resume() {
        this.rendererView.resume();
    }

    @Override
    public void pause() {
        this.rendererView.pause();
    }
}
