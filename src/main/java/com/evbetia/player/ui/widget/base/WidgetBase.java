/*
 * Base for widgets drawn in a platform container view. It sizes and positions that view from the
 * model, applies the model's background fill and frame stroke when they change, and keeps links to
 * the parent container and the root widget. createView lays out at once with force. Later,
 * updateLayout runs only when forced or while no layout has succeeded yet, and it keeps retrying
 * while the container view is missing. Parent and root are set together from the parent and
 * cleared on destroy.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;

import java.io.File;

import org.apache.commons.lang.ObjectUtils;

public abstract class WidgetBase<Model extends WidgetModel<Model>>
        extends ModelPresenterBase<Model>
        implements
            IWidget<Model>,
            IWidgetChild {

    protected File backgroundImage;
    /**
     * Cached copies of the last applied fill and stroke, compared with the model to skip redundant
     * background updates.
     */
    protected IFillData backgroundFill;
    protected IStrokeData frameStroke;

    private IWidgetContainer parent;
    private RootWidget root;
    /**
     * True only after a layout was done on an existing container view.
     */
    private boolean layoutInitialized = false;

    boolean isClipChildren = false;

    @Override
    public IView createView(IView parentView, Model model) {
        IView view = super.createView(parentView, model);
        this.updateLayout(true);
        return view;
    }

    @Override
    public boolean updateLayout(boolean force) {
        // Unforced calls after a successful layout do nothing and return false.
        if (this.layoutInitialized && !force) {
            return false;
        }
        IContainerView containerView = this.getPresenterView();
        if (containerView != null) {
            this.initViewLayout(containerView);
            this.updatePosition();
            this.layoutInitialized = true;
            // The clip setting is applied again on each successful layout through the overridable
            // isClipChildren().
            containerView.setClipChildren(this.isClipChildren());
            return true;
        }
        // No container view yet: the flag is reset so the next unforced call tries again.
        this.layoutInitialized = false;
        return false;
    }

    protected void updatePosition() {
        this.getPresenterView().setPosition(this.getModel().getLeft(), this.getModel().getTop());
    }

    protected void initViewLayout(IContainerView view) {
        Model model  = this.getModel();
        view.setDimensions(model.width, model.height);
        this.initMargins(view);
    }

    protected void initMargins(IContainerView view) {
        view.setUnresctrictedMargins();
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
        // Updates that carry no change are ignored.
        if (updateInfo.hasUpdate()) {
            Model model  = this.getModel();
            // ObjectUtils.equals treats two nulls as equal. Fill and stroke are cached as a pair,
            // and the background is redrawn when either differs.
            if (!ObjectUtils.equals(model.backgroundFill, this.backgroundFill) || !ObjectUtils.equals(model.frameStroke, this.frameStroke)) {
                this.backgroundFill = model.backgroundFill;
                this.frameStroke = model.frameStroke;
                this.updateBackground();
            }
        }
    }

    protected void updateBackground() {
        this.getPresenterView().setBackground(this.backgroundFill, this.frameStroke);
    }


    @Override
    protected IContainerView createPresenterView(IView parent) {
        return Platform.UI.createContainerView(parent);
    }

    protected void addViewWithMargins(IView child) {
        this.getPresenterView().addView(child);
    }


    protected boolean isClipChildren() {
        return this.isClipChildren;
    }

    protected void setClipChildren(boolean isClipChildren) {
        this.isClipChildren = isClipChildren;
    }



    @Override
    public IWidgetContainer getParent() {
        return this.parent;
    }

    @Override
    public void destroy() {
        super.destroy();
        this.root = null;
        this.parent = null;
    }

    @Override
    public void setParent(IWidgetContainer parent) {
        // Moving to a different parent, including null, is logged as an error but still applied.
        // Setting the same parent again is silent.
        if (this.parent != null && parent != this.parent) {
            this.logError("setting parent second time, not expected");
        }
        this.parent = parent;
        // The root is taken from the parent, and a null parent clears it.
        this.setRoot(parent != null ? parent.getRoot() : null);
    }

    @Override
    public RootWidget getRoot() {
        return this.root;
    }

    protected void setRoot(RootWidget root) {
        if (this.root != null && root != this.root) {
            this.logError("setting parent second time, not expected");
        }
        this.root = root;
    }

    public boolean switchToNextSlide() {
        IWidgetContainer parent = this.getParent();
        if (parent != null) {
            // Returns false when there is no parent; otherwise the parent's result is used.
            return parent.switchToNextSlide();
        }
        return false;
    }


    protected static int getColorValue(int color, float opacity) {
        // Puts the opacity in the alpha byte. For example, color 0x00FF0000 with opacity 0.5 gives
        // (int) 127.5 = 127 = 0x7F, so the result is 0x7FFF0000. Alpha bits already in color are
        // ORed, not replaced.
        return color | (((int) (opacity * 255)) << 24);
    }

    @Override
    public long getAutoDuration() {
        return 0l;
    }
}
