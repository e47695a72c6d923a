/*
 * Base model for a positioned widget. It holds geometry, identity and styling fields marked with
 * Gson's @Expose, links to its parent widget and root, and derives a numeric widget id. setup
 * places the widget under a root and rescales its geometry from the values captured on the first
 * setup. Template evaluation runs through TemplateEngine with the root's content parameters, and
 * an expression may ask for the creative to be skipped; the skip reason is stored here and
 * reported upward through parents to the playlist item at the top. TemplateChangeListener applies
 * the same skip and error handling to results that arrive later through the template listener.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.graphics.SolidFillData;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.ui.graphics.PointF;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class WidgetModel<Model extends WidgetModel<? extends Model>> extends ModelElement<Model> implements Cloneable {
    /**
     * Serves both as the reported skip reason and as a marker: a stored reason equal to this
     * string is known to come from an expression, and it is the only reason an expression result
     * may clear.
     */
    private static final String CREATIVE_SKIP_EXPR_REASON = "an expression explicitly skipped the creative";

    public interface DynamicModelMapper {
        Class<? extends WidgetModel<?>> mapModel();
    }

    /**
     * Inner class, so each listener acts on the skip state of the widget that created it.
     */
    public abstract class TemplateChangeListener implements TemplateEngine.ITemplateListener {
        List<String> errors;
        @Override
        public void update(TemplateEngine.ExpressionTemplate template, TemplateEngine.TemplateEvalResult evalResult) {
            setCreativeSkipFromExpression(evalResult.skipCreative);

            // Errors are dispatched only when present and different from the last update, so an
            // unchanged error list is reported once. The last list is remembered even when empty,
            // so the same errors returning after an error-free update are reported again.
            if(!evalResult.errors.isEmpty() && !evalResult.errors.equals(errors)) {
                onErrorChange(evalResult.errors);
            }
            errors = evalResult.errors;
            onChange(evalResult);
        }
        protected void onErrorChange(List<String> errorMessages) {
            // The LinkedHashSet drops repeated messages while keeping their first-seen order.
            String errorMessage = "Errors during expression evaluation: \n"+ StringUtils.join(new LinkedHashSet<String>(errorMessages), '\n');
            dispatchWarning(errorMessage, null);
        }

        protected void onChange(TemplateEngine.TemplateEvalResult evalResult) {
            onContentChange(evalResult.output);
        }

        protected abstract void onContentChange(CharSequence content);
    }

    @Expose
    public String modelId;
    @Expose
    public String masterId;
    @Expose
    public String renderId;
    @Expose
    public String objectType;
    @Expose
    private long duration;
    @Expose
    private float timelineDuration;
    @Expose
    public int widgetId = -1;
    @Expose
    public float top;
    @Expose
    public float left;
    @Expose
    public float height;
    @Expose
    public float width;
    @Expose
    public String name = "";
    @Expose
    public IFillData backgroundFill;
    @Expose
    public IStrokeData frameStroke;
    @Expose
    public TouchData touch;

    private RootWidgetModel root;
    private WidgetModel<?> parent;
    @Expose
    public Boolean keepAspectRatio = true;
    /**
     * -1 marks that the original geometry has not been captured yet; setup fills these four values
     * once.
     */
    private float initialWidth= -1;
    private float initialHeight;
    private float initialLeft;
    private float initialTop;
    /**
     * Written by template evaluation and by listener updates; volatile, so reads on other threads
     * see the latest reason.
     */
    private volatile String creativeSkipReason = null;

    long lastSyncLatencyOffset;

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public synchronized long getDuration() {
        return duration;
    }

    public synchronized void setDuration(long duration) {
        this.duration = duration;
    }

    public IFillData getBackgroundFill() {
        return backgroundFill;
    }

    public IStrokeData getFrameStroke() {
        return frameStroke;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public synchronized float getTimelineDuration() {
        return timelineDuration;
    }

    public synchronized void setTimelineDuration(float timelineDuration) {
        this.timelineDuration = timelineDuration;
    }

    public void setSolidBackgroundColor(int color) {
        backgroundFill = new SolidFillData(color);
    }

    public int intWidth() {
        return Math.round(width);
    }

    public int intHeight() {
        return Math.round(height);
    }

    public int intTop() {
        return Math.round(top);
    }

    public int intLeft() {
        return Math.round(left);
    }

    public int getWidgetId() {
        if (widgetId == -1) {
            // Derived lazily from the rounded left, top and width and from the class's simple
            // name, then forced to at least 1. Math.abs of Integer.MIN_VALUE stays negative, so
            // that case is also lifted to 1. Example: left 10, top 20 and width 30 cancel out (10
            // ^ 20 = 30, 30 ^ 30 = 0), so the id is just the absolute name hash. Height is not
            // part of the mix.
            widgetId = Math.max(1, Math.abs(intLeft() ^ intTop() ^ intWidth() ^ getClass().getSimpleName().hashCode()));

            // Media widgets also fold in the media file name, so same-class widgets at the same
            // position showing different files get different ids.
            if (this instanceof IMediaFile) {
                File media = ((IMediaFile) this).getMedia();
                if (media != null)
                    widgetId ^= media.getName().hashCode();
            }
        }
        return widgetId;
    }

    public RootWidgetModel getRoot() {
        return root;
    }

    public void setRoot(RootWidgetModel root) {
        this.root = root;
    }

    public WidgetModel<?> getParent() {
        return parent;
    }

    public void setParent(WidgetModel<?> parent) {
        this.parent = parent;
        // A parent with no root leaves the current root unchanged.
        if (parent != null && parent.getRoot() != null) {
            this.root = parent.getRoot();
        }
    }

    public ScreenModel getScreen() {
        return getRoot() != null ? getRoot().getScreen() : null;
    }

    public CompositeItem getPlaylistItem() {
        return getRoot() != null ? getRoot().getParentItem() : null;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getMasterId() {
        return masterId;
    }

    public String getRenderId() {
        return renderId;
    }

    public String getCreativeSkipReason() {
        return creativeSkipReason;
    }

    public PointF localToRoot(PointF point) {
        // Adds this widget's offset and recurses through the parents, stopping at the root, whose
        // own offset is not added. The point passed in is changed in place. Example: x 0 in a
        // child at left 5, inside a container at left 10 under the root, ends as 15.
        if (root != this) {
            point.x += left;
            point.y += top;
            if (parent != null) {
                point = parent.localToRoot(point);
            }
        }
        return point;
    }

    @Override
    public void init(int order) {
        super.init(order);
    }

    public void setup(RootWidgetModel root, ContainerWidgetModel<?> parent) {
        this.root = root;
        this.parent = parent;
        // Geometry is captured only on the first setup, so repeated setups scale from the
        // originals instead of compounding the scale.
        if (initialWidth < 0) {
            initialWidth = width;
            initialHeight = height;
            initialLeft = left;
            initialTop = top;
        }

        // Without an init scale on the root, the current geometry is kept as is.
        if(root.hasModelInitScale()){
            ScaleTransform scale = root.getModelScale();
            this.width = scale.sx(initialWidth);
            this.height = scale.sy(initialHeight);
            // left and top are scaled from the originals captured on the first setup.
            this.left = scale.sx(initialLeft);
            this.top = scale.sy(initialTop);
        }
    }

    @Override
    public ScaleTransform getModelScale() {
        // Falls back to the inherited scale while no root is attached.
        return getRoot() != null ? getRoot().getModelScale() : super.getModelScale();
    }

    public long getLastSyncLatencyOffset() {
        return lastSyncLatencyOffset;
    }

    public void setLastSyncLatencyOffset(long syncLatencyOffset) {
        // Clamped to the range 0 to 3000: -20 becomes 0, and 4500 becomes 3000 with a warning.
        // Exactly 3000 also goes through the warning branch.
        if (syncLatencyOffset < 3000) {
            lastSyncLatencyOffset = syncLatencyOffset < 0 ? 0 : syncLatencyOffset;
        } else {
            logWarning("capping latency offset " + syncLatencyOffset + " at " + 3000);
            lastSyncLatencyOffset = 3000;
        }
    }

    public String evaluateTemplate(String template, TemplateEngine.ITemplateListener change, List<TemplateEngine.ITemplate> cache){
        // Strings that cannot hold an expression are returned untouched and leave the skip reason
        // alone.
        if(TemplateEngine.instance().mayHaveExpression(template)) {
            String previousSkipReason = creativeSkipReason;
            // Cleared so that only this evaluation decides whether an expression still skips the
            // creative.
            creativeSkipReason = null;
            TemplateEngine.TemplateEvalResult evalResult = evaluateTemplateResult(template, change, cache);
            if(!evalResult.isLiteral()) {
                if(evalResult.hasWarningsOrErrors()) {
                    String errorMessage = evalResult.buildErrorMessage("Errors during expression evaluation: ");
                    dispatchWarning(errorMessage, null);
                }
                setCreativeSkipFromExpression(evalResult.skipCreative);
            }
            // If an expression skipped before and no longer does, the old reason is put back only
            // so that onSkipCreative(null) sees a change, clears it and notifies the parent.
            // Leaving the null from above would skip that notification.
            if(CREATIVE_SKIP_EXPR_REASON.equals(previousSkipReason) && creativeSkipReason == null) {
                creativeSkipReason = previousSkipReason;
                onSkipCreative(null);
            }

            return evalResult.output;
        }
        return template;
    }

    public TemplateEngine.TemplateEvalResult evaluateTemplateResult(String template, TemplateEngine.ITemplateListener change, List<TemplateEngine.ITemplate> cache){
        // Needs a root, since the content parameters come from it.
        return TemplateEngine.evaluateTemplate(template, getRoot().getContentParameters(), change, cache);
    }

    /**
     * Walks up the parent chain, each level passing itself as the child, and the topmost widget
     * hands the reason to the playlist item. With neither a parent nor a playlist item, the notice
     * is dropped.
     */
    public void onChildSkipCreative(WidgetModel<?> child, String creativeSkipReason) {
        if(getParent() != null)
            getParent().onChildSkipCreative(this, creativeSkipReason);
        else if(getPlaylistItem() != null){
            getPlaylistItem().onSkipCreative(creativeSkipReason);
        }
    }

    protected void onSkipCreative(String creativeSkipReason) {
        // Repeating the current reason does nothing, so parents hear only about changes. A widget
        // with no parent stores the reason without forwarding it.
        if(!StringUtils.equals(creativeSkipReason, this.creativeSkipReason)) {
            this.creativeSkipReason = creativeSkipReason;

            if(getParent() != null) {
                getParent().onChildSkipCreative(this, creativeSkipReason);
            }
        }
    }

    private void setCreativeSkipFromExpression(boolean skipCreative) {
        // A false result clears only a reason set by an expression; reasons from elsewhere stay in
        // place.
        if(skipCreative) {
            onSkipCreative(CREATIVE_SKIP_EXPR_REASON);
        } else if(CREATIVE_SKIP_EXPR_REASON.equals(creativeSkipReason)) {
            onSkipCreative(null);
        }
    }
}
