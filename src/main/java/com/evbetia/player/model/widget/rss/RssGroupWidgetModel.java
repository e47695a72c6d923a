/*
 * Group widget model that turns an RSS feed into social-media-style entries. When no handler is
 * set yet, init attaches an HTTP binary update handler that downloads the feed URL into a named
 * cache file. On each successful load, RssUpdateHandler reads that file under a read lock and
 * parses it with RssReader and this model's RssDateParser. It wraps up to maxEntries items in
 * RssEntry adapters and passes them to updateMediaWidgets. Any error is logged and dispatched, and
 * null is passed on instead.
 */
package com.evbetia.player.model.widget.rss;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

public class RssGroupWidgetModel extends SocialMediaGroupWidgetModel<RssGroupWidgetModel> {
    @Expose
    private String url;

    String cacheName = null;
    RssDateParser dateParser = new RssDateParser();
    private String _genCachePrefix;

    @Override
    public void init(int order) {
        super.init(order);
        // Builds a handler only when none is set; cacheName, which loadRss depends on, is assigned
        // only on this path.
        if (getUpdateHandler() == null) {
            cacheName = "groupRss." + HttpBinaryUpdateHandler.createCacheName(url);
            HttpBinaryUpdateHandler updateHandler = new HttpBinaryUpdateHandler<>(this, url, cacheName, true, null);
            setUpdateHandler(updateHandler);
            setUpdateInterval(getReloadIntervalMs());
            updateHandler.setOnLoadSuccessHandler(new RssUpdateHandler());
        }
    }


    private void updateRss() {
        // loadRss returns null on any failure, and that null is passed to updateMediaWidgets
        // unchanged.
        updateMediaWidgets(loadRss());
    }

    private List<ISocialData> loadRss() {
        // The read lock on cacheName is held across the whole parse and released in finally,
        // whether parsing succeeds or throws.
        AppContext.getInstance().getCacheManager().lockRead(cacheName);
        try {
            File sourceFile = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);
            return parseRss(sourceFile);
        } catch (Throwable e) {
            logError("error parsing rss", e);
            dispatchFailure("error parsing rss", e);
        } finally {
            AppContext.getInstance().getCacheManager().unlockRead(cacheName);
        }
        return null;
    }

    private List<ISocialData> parseRss(File cachedFile) throws SAXException, IOException {
        List<ISocialData> rssList = new ArrayList<>();
        InputStream is = new BufferedInputStream(new FileInputStream(cachedFile));
        try {
            logDebug("parsing group rss from " + url);
            // A maxEntries of zero or below means no limit and is passed as Integer.MAX_VALUE;
            // maxEntries 5 asks the reader for at most 5 items.
            RssFeed rssFeed = RssReader.read(is, (maxEntries > 0 ? maxEntries : Integer.MAX_VALUE), dateParser);
            List<RssItem> itemList = rssFeed.getRssItems();
            // Capped again here, so at most maxEntries items are wrapped even if the reader
            // returns more.
            final int limit = Math.min(rssFeed.getRssItems().size(), maxEntries > 0 ? maxEntries : Integer.MAX_VALUE);
            for (int idx = 0; idx < limit; ++idx) {
                rssList.add(new RssEntry(itemList.get(idx)));
            }

        } finally {
            is.close();
        }
        return rssList;
    }

    @Override
    protected String getCachePrefix() {
        if (_genCachePrefix == null) {
            // Built once and then reused. Widget id 7 gives "rssGroup/7." followed by the URL's
            // cache name and a trailing slash.
            _genCachePrefix = "rssGroup/" + getWidgetId() + '.' + HttpBinaryUpdateHandler.createCacheName(url) + '/';
        }
        return _genCachePrefix;
    }

    @Override
    protected String getLabelPrefix() {
        return "RssGroup";
    }


    /**
     * Adapts an RssItem to ISocialData. RSS items have no users, likes or comments, so those
     * methods return null, zero or an empty list.
     */
    private static class RssEntry implements ISocialData {
        private RssItem rssItem;

        private RssEntry(RssItem rssItem) {
            this.rssItem = rssItem;
        }

        @Override
        public MediaType getMediaType() {
            // An item counts as an image post only when it has an image URL; otherwise it is text.
            return rssItem.getImageUrl() == null ? MediaType.text : MediaType.image;
        }

        @Override
        public String getId() {
            return HttpBinaryUpdateHandler.createCacheName(rssItem.getId());
        }

        @Override
        public CharSequence getImageUrl() {
            return rssItem.getImageUrl();
        }

        @Override
        public CharSequence getStaticImageUrl() {
            return rssItem.getFeed().getImageUrl();
        }

        @Override
        public Long getDate() {
            // A missing pubDate falls back to the current time, so the value changes from call to
            // call.
            return (rssItem.getPubDate() == null ? new Date() : rssItem.getPubDate()).getTime();
        }

        @Override
        public String getText() {
            return rssItem.getContent();
        }

        @Override
        public String getTextTitle() {
            return rssItem.getTitle();
        }

        @Override
        public int getCommentCount() {
            return 0;
        }

        @Override
        public int getLikeCount() {
            return 0;
        }

        @Override
        public String getUserId() {
            return null;
        }

        @Override
        public String getUserName() {
            return null;
        }

        @Override
        public CharSequence getUserPicUrl() {
            return null;
        }

        @Override
        public List<CharSequence> getImageSources() {
            return Collections.emptyList();
        }

        @Override
        public void assignSocialData(ISocialData other) {
            // Copies the item only from another RssEntry; any other ISocialData is ignored.
            if (other instanceof RssEntry) {
                rssItem = ((RssEntry) other).rssItem;
            }
        }
    }

    private static class RssUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<RssGroupWidgetModel> {
        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<RssGroupWidgetModel> updateHandler,
                                  boolean hasData,
                                  boolean fallbackToCache) throws UpdateException {
            // hasData and fallbackToCache are ignored, so every successful load re-reads and
            // re-parses the cache file.
            updateHandler.getModel().updateRss();
        }
    }

}
