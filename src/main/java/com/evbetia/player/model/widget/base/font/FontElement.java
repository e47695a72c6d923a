/*
 * Represents one downloadable font file, meaning one style of one family, as web media, and loads
 * it into its FontHolder once the file is available. The constructor derives a display label, a
 * download URL and a cache name from the holder's key. init then either reuses a media file that
 * is already present or starts a shared HTTP binary download; its FontLoader listener calls
 * onLoadComplete when the asset arrives. runUpdate starts the update once and turns every later
 * call into a retry of failed downloads.
 */
package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.util.FileUtil;

import java.io.File;

public class FontElement extends WebMedia<FontElement> {
    public final static String CUSTOM_CACHE_PREFIX = "cfont/";
    public final static String STOCK_CACHE_PREFIX = "sysfonts/";
    final static String STOCK_FONT_KEY_PREFIX = "fonts/";

    final FontHolder holder;
    final FontManager.FontEntry fontEntry;

    private boolean updateInvoked = false;

    public FontElement(FontManager.FontEntry fontEntry, FontHolder holder) {

        this.displayLabel = getFontLabel(holder);
        this.url = getFontUrl(holder, appContext);

        this.cacheName = getCacheName(holder);

        this.holder = holder;
        this.fontEntry = fontEntry;
    }

    /**
     * Stock keys (those starting with "fonts/") map to "sysfonts/" plus the rest of the key with
     * ".." replaced by "__", so "fonts/a..b.ttf" becomes "sysfonts/a__b.ttf". Any other key is
     * passed through getSafeName and placed under "cfont/".
     */
    protected String getCacheName(FontHolder holder) {
        String key = holder.getKey();
        String prefix, name;
        if (key.startsWith(STOCK_FONT_KEY_PREFIX)) {
            prefix = STOCK_CACHE_PREFIX;
            name = key.replace("..", "__").substring(STOCK_FONT_KEY_PREFIX.length());
        } else {
            prefix = CUSTOM_CACHE_PREFIX;
            name = getSafeName(holder.getKey());
        }
        return prefix + name;
    }

    String getSafeName(String s) {
        return FileUtil.generateFileSafeName(s);
    }

    @Override
    public synchronized void init(int order) {
        // The method is synchronized and checks for an existing handler first, so repeated or
        // concurrent calls set up at most one update handler.
        if (!isInitialized() && getUpdateHandler() == null) {
            // A null media file means nothing is cached yet, so a download is started; otherwise
            // the local file is loaded at once.
            if (getMedia() == null) {
                IUpdateHandler u = HttpBinaryUpdateHandler.createSharedHandler(this, getUrl(), getCacheName());
                u.addModelListener(new FontLoader());
                setUpdateHandler(u);
            } else {
                setUpdateHandler(new NotifyUpdateHandler<>(this, getCacheName()));
                if (AppContext.logger().isTrace(this))
                    AppContext.logger().trace(this, "font exists, using local for " + getUrl());
                onLoadComplete();
            }
        }
    }

    @Override
    public void runUpdate() {
        // The first call performs the normal update; every later call only retries downloads that
        // failed.
        if (!updateInvoked) {
            updateInvoked = true;
            super.runUpdate();
        } else {
            retryFailedDownloads();
        }
    }

    static String getFontUrl(FontHolder holder, IAppContext appContext) {
        // Stock keys are resolved against the static media URL, and all other keys through the app
        // context's creative URL.
        if (holder.key.startsWith(STOCK_FONT_KEY_PREFIX))
            return appContext.staticMediaUrl() + holder.getKey();
        else
            return appContext.getCreativeUrl(holder.getKey());
    }

    /**
     * Builds, for example, "Roboto(i,b)" for bold italic, "Roboto(b)" for bold and plain "Roboto"
     * for regular.
     */
    static String getFontLabel(FontHolder holder) {
        StringBuilder sb = new StringBuilder(holder.getFamilyName());
        if (holder.isBold() || holder.isItalic()) {
            sb.append("(");
            if(holder.isItalic())
                sb.append("i");
            if (holder.isBold()) {
                if (holder.isItalic())
                    sb.append(",b");
                else
                    sb.append("b");
            }
            sb.append(")");
        }
        return sb.toString();
    }

    public FontHolder getFont() {
        return holder;
    }

    public void onLoadComplete() {
        // The holder loads its typeface only once, so calling this again after a load has no
        // further effect.
        File file = getMedia();
        if (file != null)
            holder.loadFromFile(file);
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // An error also counts as finished, so a failed font still ends the loading state.
        return isLoadComplete() || hasError();
    }

    @Override
    public String getId() {
        // All style variants of one family share this id.
        return holder.getFamilyName();
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.binary;
    }

    class FontLoader implements IAsyncModelListener<FontElement> {

        @Override
        public void onUpdate(ModelUpdateInfo<? extends FontElement> update) {
        }

        @Override
        public boolean onBeforeUpdate(ModelUpdateInfo<? extends FontElement> update) {
            // 257: asset loaded, 65537: asset load error
            if (update.getUpdateType() == 257) {
                FontElement.this.onLoadComplete();
            } else if (update.getUpdateType() == 65537) {
                FontElement.this.logDebug("error loading font " + update.getData());
            }

            return false;
        }
    }


}
