/*
 * Root of a widget tree built from a content definition. It binds the tree to its screen, playlist
 * and parent item, picks a scale for content that does not fit the display, and loads the fonts
 * the content references. The five-argument setup must run before init, because it sets the keys,
 * screen, font flag and scale that init and later calls read. init parses alignment and, when font
 * support is on, registers fonts and starts loading them. It then builds the volatile store key,
 * initializes the children and runs an update. Font results arrive through FontErrorListener, and
 * the loading state combines children and fonts.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.VolatileStore;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.font.FontElement;
import com.evbetia.player.model.widget.base.font.FontReference;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Composite model element - created from json definition
 *
 */
public class RootWidgetModel extends ContainerWidgetModel<RootWidgetModel> {
    ScreenModel screen;
    String key;
    String playlistKey;
    @Expose
    List<FontReference> fontReferences = new ArrayList<>();
    @Expose
    int contentVersion = 0;
    @Expose
    String socialAuditType = null;

    @Expose
    String displayAlignV = null;
    @Expose
    String displayAlignH = null;

    ScaleAlignment scaleAlignH;
    ScaleAlignment scaleAlignV;

    /**
     * Font models added by the screen's font manager; they count toward the root's loading state
     * and access marking.
     */
    WebMediaCollection fontElements = new WebMediaCollection();

    List<String> mediaReferenceKeys = new ArrayList<String>();

    final Map<String, ValueTree> contentParameters = new HashMap<>();

    CompositeItem parentItem;
    VolatileStore volatileStore;
    private final FontErrorListener fontErrorListener = new FontErrorListener();
    /**
     * Last reported font error, shown as info text when the base has none, and cleared once every
     * font has loaded.
     */
    private String fontLoadError = null;
    private String volatileStoreKey;


    private boolean isFontSupportEnabled;

    public boolean hasModelInitScale() {
        return modelScale.hasScale();
    }

    /**
     * Stays the shared default unless setup finds the content must be scaled to the display.
     */
    private ScaleTransform modelScale = ModelElement.defaultModelScale;

    public void setup(CompositeItem parentItem, ScreenModel screen, String playlistKey, String key, List<String> mediaReferenceKeys) {
        // Debug-only check: if a reused model gets a different key, playlist key or reference
        // list, it logs an error but still applies the new values.
        if (isLogDebug() && ((!StringUtils.isEmpty(this.key) && !StringUtils.equals(key, this.key)) ||
                           (!StringUtils.isEmpty(this.playlistKey) && !StringUtils.equals(playlistKey, this.playlistKey)) ||
                           (!this.mediaReferenceKeys.isEmpty() && !this.mediaReferenceKeys.equals(mediaReferenceKeys))))
            logError("init - references differ!");

        this.parentItem = parentItem;
        this.key = key;

        this.playlistKey = playlistKey;
        this.mediaReferenceKeys = mediaReferenceKeys;
        this.screen = screen;

        // Fonts are handled only for content version 3 or higher, and the disableFontSupport
        // setting can turn them off; version 2 content never loads fonts.
        isFontSupportEnabled = getContentVersion() >= 3 && !AppContext.getInstance().getEnvConf().getBool("disableFontSupport", false);

        // @creative exposes the playlist key under three names. The screen's parameters are added
        // after it, so a screen parameter also named @creative replaces it.
        ValueNode keyContentParam = new ValueTree();
        keyContentParam.createChild("key").setValue(playlistKey);
        keyContentParam.createChild("creativeKey").setValue(playlistKey);
        keyContentParam.createChild("playlistKey").setValue(playlistKey);
        contentParameters.put("@creative", (ValueTree) keyContentParam);
        contentParameters.putAll(screen.getContentParameters());

        setup();
    }

    @Override
    public ScaleTransform getModelScale() {
        return modelScale;
    }

    /**
     * With resolution limiting on, content taller than the display, or any content when forced, is
     * scaled by the height ratio sh. If sh makes the width differ from the display by more than 0
     * and less than 0.1, separate x and y factors are used; otherwise one uniform factor sh. For
     * 1920x1080 content on 1024x768: sh=0.711, sw=1365.3, difference 341.3, so uniform 0.711.
     * Content that fits and is not forced keeps the default, and zero sizes are skipped so nothing
     * divides by zero.
     */
    protected void setup() {
        if(appContext.getSharedStore().isContentResolutionLimitEnabled()) {
            float deviceW = screen.getDisplayWidth();
            float deviceH = screen.getDisplayHeight();

            if ((appContext.getSharedStore().isContentResolutionLimitForce() || deviceH < height)
                    && deviceW > 0 && deviceH > 0 && width > 0 && height > 0) {
                float sh = deviceH / height;
                float sw = width * sh;

                float di = Math.abs(sw - deviceW);

                if((di > 0) && (di < 0.1)) {
                    // we have simple scale resolution difference, use simple world scaling to fit content resolution
                    modelScale = new ScaleTransform.SimpleScaleTransform(deviceW/width,deviceH/height);
                } else {
                    // apply uniform widget scaling expected later in widget tree
                    modelScale = new ScaleTransform.UniformScaleTransform(sh);
                }
            }
        }

        // Passes itself as root with a null parent straight to the base setup, skipping its own
        // two-argument override, which only warns.
        super.setup(this, null);
    }

    /**
     * A root is set up only through setup(CompositeItem, ...); this form just logs a warning.
     */
    @Override
    public void setup(RootWidgetModel rootWidgetModel, ContainerWidgetModel<?> parent) {
        // is not task of this method
        logWarning("unexpected root setup call");
    }


    @Override
    public void init(int order) {
        if (isInitialized()) return;

        scaleAlignH = ScaleAlignment.getAlignH(displayAlignH);
        scaleAlignV = ScaleAlignment.getAlignV(displayAlignV);

        // Fonts are registered and start loading before the children initialize, with the listener
        // attached before runItemsUpdate starts the loads.
        if (fontReferences != null && this.isFontSupportEnabled()) {
            getScreen().getFontManager().addFonts(fontReferences, appContext, fontElements);
            // fill font elements
            fontElements.init(order);
            fontElements.addItemsModelListener(fontErrorListener);
            fontElements.runItemsUpdate();
        }

        // Built before super.init, because getVolatileStore and markAccessed use it; key K and
        // playlist P give crvs.K-pl-P.vprop.
        volatileStoreKey = "crvs." +getKey()
                +"-pl-"+getPlaylistKey()
                +".vprop";

        super.init(order);

        runUpdate();
    }

    @Override
    public String getInfoText() {
        // The base info text wins; the font error shows only when the base returns null.
        String infoText = super.getInfoText();
        return infoText != null ? infoText : fontLoadError;
    }

    private void onFontLoadError(FontElement font, String errorText) {
        String newFontLoadError = "Font '"+font.getFont().getFamilyName()+"' loading has failed ("+errorText+")";
        // A message is logged and dispatched only when it differs from the last one, so repeated
        // failures of the same font warn once.
        if (!StringUtils.equals(newFontLoadError, fontLoadError)) {
            fontLoadError = newFontLoadError;
            logError(fontLoadError);
            dispatchWarning(fontLoadError, null);
        }
    }

    private void onFontLoadComplete() {
        // While loading is incomplete, the first font with error text is reported and the search
        // stops; once all fonts have loaded, the stored error is cleared.
        if (!fontElements.isCompletelyLoaded()) {
            for (WidgetModel<?> model : fontElements.copyItems()) {
                String widgetError = model.getErrorText();
                if (!StringUtils.isEmpty(widgetError)) {
                    onFontLoadError((FontElement) model, widgetError);
                    break;
                }
            }
        }
        else {
            fontLoadError = null;
        }
    }

    @Override
    public void activateUpdate() {
        super.activateUpdate();
    }

    @Override
    public void deactivateUpdate() {
        super.deactivateUpdate();
    }

    @Override
    public void terminate() {
        fontElements.removeItemsModelListener(fontErrorListener);
        fontElements.terminate();
        super.terminate();
    }

    @Override
    public void preload(int priority) {
        super.preload(priority);
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
    }


    public String getKey() {
        return key;
    }

    /**
     * Playlist screen key for volatile resource
     */
    public String getPlaylistKey() {
        return playlistKey;
    }

    public IPropertyStore getVolatileStore() {
        // Created lazily with volatileStoreKey, which init sets, so this should not be called
        // before init.
        if (volatileStore == null)
            volatileStore = new VolatileStore(appContext, volatileStoreKey, true);
        return volatileStore;
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // The root counts as loaded only when both the widget tree and its fonts are.
        return super.isLoadingElementsFinished() && fontElements.isLoadingElementsFinished();
    }

    @Override
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded() && fontElements.isCompletelyLoaded();
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingElements) {
        // Loading fonts are listed ahead of the children's loading elements.
        fontElements.getLoadingElements(loadingElements);
        super.getLoadingElements(loadingElements);
    }

    @Override
    public void markAccessed() {
        // Refreshes the access time of the volatile store's cache entry along with the fonts and
        // children.
        appContext.getCacheManager().setAccessTimestamp(volatileStoreKey);
        fontElements.markAccessed();
        super.markAccessed();
    }

    @Override
    public ScreenModel getScreen() {
        return screen;
    }

    public boolean isFontSupportEnabled() {
        return isFontSupportEnabled;
    }

    public int getContentVersion() {
        return contentVersion;
    }

    public String getSocialAuditType() {
        return socialAuditType;
    }

    public ScaleAlignment getScaleAlignH() {
        return scaleAlignH;
    }

    public ScaleAlignment getScaleAlignV() {
        return scaleAlignV;
    }

    @Override
    public RootWidgetModel getRoot() {
        return this;
    }

    /**
     * Note that this will contain @creative->key hierarchy upnode - this key references screen volatile variables repository
     * this is different on various playlists
     */
    public Map<String, ValueTree> getContentParameters() {
        return contentParameters;
    }

    public CompositeItem getParentItem() {
        return parentItem;
    }

    /**
     * Maps a content point to display pixels with one factor. It starts as the width ratio and
     * switches to the height ratio when scaling by that leaves the content narrower than the
     * display. Both coordinates are scaled and rounded to the nearest 10. For 1920x1200 content on
     * 1920x1080, the width ratio is 1 and the height ratio 0.9; 1728 < 1920, so the factor is 0.9,
     * and (500, 333) gives right 450 and bottom 300. Only right and bottom are filled.
     */
    public Rect getWidgetScreenRect(float absluteScreenX, float absluteScreenY) {
        final float contentWidth = getWidth();
        final float contentHeight = getHeight();
        final int screenWidth = getScreen().getDisplayWidth();
        final int screenHeight = getScreen().getDisplayHeight();

        float xscale = (float)screenWidth/contentWidth;
        float yscale = (float)screenHeight/contentHeight;

        if ((double)(contentWidth*yscale) < (double)screenWidth+-0.001D) {
            xscale = yscale;
        }

        absluteScreenY *= xscale;
        absluteScreenX *= xscale;
        final Rect result = new Rect();
        result.right = Math.round(absluteScreenX/10.0F)*10;
        result.bottom = Math.round(absluteScreenY/10.0F)*10;

        if (isLogDebug()) logDebug("WidgetScreenRect: " + result);
        return result;
    }

    /**
     * An update with an error goes to onFontLoadError and update type 257 goes to
     * onFontLoadComplete; onBeforeUpdate returns false in every case.
     */
    class FontErrorListener implements IAsyncModelListener<FontElement> {
        @Override
        public void onUpdate(ModelUpdateInfo<? extends FontElement> updateInfo) {
        }

        @Override
        public boolean onBeforeUpdate(ModelUpdateInfo<? extends FontElement> updateInfo) {
            if (updateInfo.hasError())
                onFontLoadError(updateInfo.getSource(), updateInfo.getSource().getErrorText());
            else if (updateInfo.hasUpdateType(257)) {
                onFontLoadComplete();
            }
            return false;
        }
    }


}
