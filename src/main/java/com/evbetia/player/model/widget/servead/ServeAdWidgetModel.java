/*
 * Turns templated provider settings into an ad loader taken from the screen's shared models, and
 * picks which ad from that loader to show. init serialises providerData to JSON and evaluates it
 * as a template. That first result, and every later template change sent through changeListener,
 * goes to updateProviderData, which parses it, builds a key and installs the loader through
 * setLoader. assignCurrentAd runs on every skip-reason query: it expires ads after three hours,
 * pops a new ad at most every ten seconds, and holds the current ad unchanged while
 * suspendRotation has set a playback id. The methods that touch this state synchronise on the
 * instance.
 */
package com.evbetia.player.model.widget.servead;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.collection.ModelReference;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.loader.ServeAdLoader;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Reference;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.function.SupplierEx;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ServeAdWidgetModel extends ContainerWidgetModel<ServeAdWidgetModel> {
    /**
     * Group name for loaders in the screen's shared models. Loaders are looked up under it by the
     * key built in updateProviderData.
     */
    static final String SERVE_AD_LOADERS = "ServerAdLoade";

    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, which fits in int arithmetic before it is widened.
     */
    private static final long AD_OUTDATED_TIMEOUT = 3 * 60 * 60 * 1000; // 3 hours
    private static Gson gson = Strings.GSON;
    @Expose
    private ServeAdProviderData providerData;
    private String playbackId;
    /**
     * Never null. It starts as the "initializing" placeholder and is only ever replaced.
     */
    private ServeAdDisplayData currentAd = new ServeAdDisplayData();

    /**
     * Owns the loader reference and is closed in setLoader. adLoader caches its value, and the two
     * are always set and cleared together.
     */
    ModelReference<ServeAdLoader> adLoaderRef;
    private ServeAdLoader adLoader;

    public ServeAdWidgetModel() {
    }

    /**
     * Only one playback may hold rotation at a time. A second call throws until resumeRotation
     * clears the id.
     */
    public synchronized void suspendRotation(String id) throws Exception {
        if (playbackId != null)
            throw new Exception("ad with this configuration is already playing");
        this.playbackId = id;
    }

    public synchronized void resumeRotation(String playbackId) {
        // A mismatched id only raises a warning. The id is cleared anyway, so rotation always
        // resumes.
        if (playbackId != null && this.playbackId != null && !StringUtils.equals(this.playbackId, playbackId)) {
            String msg = "resetPlaybackId mismatch: aked " + playbackId + " current " + this.playbackId;
            ModelElement screen = getScreen();
            if (screen != null)
                screen.dispatchWarning(msg, new Exception());
            else
                logError(msg, new Exception());
        }
        this.playbackId = null;
    }

    public synchronized String getPlaybackId() {
        return playbackId;
    }

    public synchronized ServeAdDisplayData getCurrentAd() {
        return currentAd;
    }

    private synchronized ServeAdDisplayData assignCurrentAd() {
        // While playback holds rotation, the same ad is returned without any expiry or rotation
        // check.
        if (playbackId != null) return currentAd;
        if (adLoader != null) {
            // Expiry is checked before rotation. An expired ad becomes an "ad expired" placeholder
            // whose pop time is now.
            if (currentAd.hasFetchTime() && currentAd.getFetchElapsed() >= AD_OUTDATED_TIMEOUT) {
                currentAd = new ServeAdDisplayData("ad expired");
            } else {
                long elapsed = currentAd.getPopElapsed();
                // rotate at most once every 10 seconds
                if (elapsed > 10 * 1000) {
                    if (isLogTrace()) logTrace("rotating ad");
                    // The popped ad's duration drives the widget. For example, an entry duration
                    // of 15000 sets the duration to 15000 and the timeline to 15000 / 1000F =
                    // 15.0.
                    currentAd = adLoader.popCurrentAd();
                    if (currentAd.entry != null) {
                        setDuration(currentAd.entry.getDuration());
                        setTimelineDuration(currentAd.entry.getDuration() / 1000F);
                    }
                } else {
                    if (isLogTrace()) logTrace("skipping ad rotate, rotated before " + elapsed);
                }
            }
        } else if (currentAd.getLoadSkipReason() == null) {
            currentAd = new ServeAdDisplayData("loader not initialized");
        }
        return currentAd;
    }

    @Override
    public synchronized String getCreativeSkipReason() {
        // Rotation happens as a side effect of asking for the skip reason. A reason from the base
        // class takes precedence over the ad's own reason.
        ServeAdDisplayData current = assignCurrentAd();
        String baseResult = super.getCreativeSkipReason();
        if (baseResult != null) return baseResult;
        return current.getSkipReason();
    }

    public void hitImpression(ServeAdDisplayData current) {
        // Forwards the shown ad's entry to the current loader.
        adLoader.hitImpression(current.entry);
    }

    @Override
    public void preload(int order) {
        super.preload(order);
    }

    @Override
    public void init(int order) {
        // Runs once. The template listener and paramTemplates are handed to evaluateTemplateResult
        // so that later template changes re-enter updateProviderData.
        if (!isInitialized()) {
            setNotifyUpdateHandler();
            super.init(order);
            updateProviderData(evaluateTemplateResult(gson.toJson(providerData), changeListener, paramTemplates));
        }
    }

    /**
     * Passed to evaluateTemplateResult together with the listener on every init.
     */
    private List<TemplateEngine.ITemplate> paramTemplates = new ArrayList<>(1);

    private TemplateEngine.ITemplateListener changeListener = new TemplateEngine.ITemplateListener() {
        @Override
        public void update(TemplateEngine.ExpressionTemplate source, TemplateEngine.TemplateEvalResult result) {
            updateProviderData(result);
        }
    };

    private synchronized void updateProviderData(TemplateEngine.TemplateEvalResult result) {
        // Updates that arrive after terminate are ignored, so no new loader is created.
        if (isTerminated()) return;
        try {
            // Template errors or a skip drop the loader, then throw so that the catch below logs
            // the problem and records it as the current ad's reason.
            if (result.hasWarningsOrErrors() || result.skipCreative) {
                setLoader(null);
                if (result.skipCreative) throw new Exception("skipped by expression");
                else throw new Exception(result.buildErrorMessage("expression errors"));
            }
            String adData = result.getOutput();
            if (StringUtils.isBlank(adData))
                throw new Exception("provider data is missing");
            ServeAdProviderData providerData = gson.fromJson(adData, ServeAdProviderData.class);
            // The key combines the MD5 of the evaluated JSON, the vendor id and the config params
            // as JSON, for example "<md5>:vistar:{...}". A missing vendor makes
            // getVendor().getId() throw, which ends up in the catch like any other failure.
            String key = String.format("%s:%s:%s", Strings.md5(adData), providerData.getVendor().getId(), gson.toJson(providerData.getConfigParams()));
            createLoader(key, providerData);
        } catch (Exception e) {
            String logMessage = "error creating ad loader: " + (e.getMessage() != null ? e.getMessage() : e);
            logError(logMessage, e);
            setLoader(null);
            // This runs after setLoader(null), which resets currentAd to "initializing", so the
            // error message is the value that remains.
            currentAd = new ServeAdDisplayData(logMessage);
        }
    }

    private synchronized void setLoader(Reference<ServeAdLoader> newLoaderRef) {
        // Releasing the old loader removes it as a child model, resets the current ad and closes
        // its reference.
        if (adLoaderRef != null) {
            setModels(null);
            currentAd = new ServeAdDisplayData();
            adLoaderRef.close();
            adLoaderRef = null;
            adLoader = null;
        }
        // The new loader is wrapped in a reference named after this widget and installed as its
        // child model.
        if (newLoaderRef != null) {
            adLoader = newLoaderRef.getValue();
            adLoaderRef = new ModelReference<>(getDisplayName() + ".loader", newLoaderRef);
            setModels(adLoader);
        }
    }

    private synchronized void createLoader(final String key, final ServeAdProviderData providerData) throws Exception {
        // Preconditions: the widget must not be terminated and must have a screen, because the
        // loader comes from that screen's shared models.
        if (isTerminated()) throw new Exception("terminated");
        final ScreenModel screen = getScreen();
        if (screen == null) throw new Exception("no screen");

        // Builds a loader sized to this widget's screen rect, initialises it, and starts its
        // updates only if the screen is already updating.
        SupplierEx<ServeAdLoader, Exception> creator = new SupplierEx<ServeAdLoader, Exception>() {
            @Override
            public ServeAdLoader get() throws Exception {
                ServeAdLoader result = new ServeAdLoader(screen, providerData, getAdRect());
                result.init(1);
                if (screen.isUpdateActive())
                    result.activateUpdate();
                return result;
            }
        };
        Reference<ServeAdLoader> newLoaderRef = screen.getSharedModels().getReference(SERVE_AD_LOADERS, key, creator);
        setLoader(newLoaderRef);
    }

    @Override
    public void terminate() {
        // Releases the loader before the base class terminates.
        setLoader(null);
        super.terminate();
    }

    private Rect getAdRect() {
        // Asks the root model for the on-screen rect of this widget's width and height.
        return getRoot().getWidgetScreenRect(width, height);
    }
}
