/*
 * Keeps a registry of font families keyed by family name, where each family is a FontEntry of up
 * to four FontElement styles. addFonts turns FontReferences into elements, reusing any that are
 * already registered, and hands them to a media collection; getFont then picks the closest
 * available style. Entries are held through weak references, so a family stays registered only
 * while something keeps it alive, such as its FontElements, which point back to it; clean drops
 * the cleared entries. All access to the map and to the downloadsComplete flag is synchronized on
 * the map.
 */
package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.widget.base.WebMediaCollection;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FontManager {

    public final static String[] fontExtensions = {"ttf", "otf", "woff", "woff2"};

    public static class FontEntry {
        /**
         * fonts will be null if not defined in the font reference
         * for eg - a defined font may have a single regular
         * font, no bold, italic or bold-italic
         */
        public FontElement regular, bold, italic, boldItalic;

        public void resetFailedDownloads() {
            if (regular != null)
                regular.resetFailedDownloads();
            if (bold != null)
                bold.resetFailedDownloads();
            if (italic != null)
                italic.resetFailedDownloads();
            if (boldItalic != null)
                boldItalic.resetFailedDownloads();
        }

        /**
         * @return true if any errors have been reset
         */
        public boolean retryFailedDownloads() {
            boolean retrying = retryFailedDownload(regular);
            // The call comes before the ||, so every style is retried even after an earlier one
            // has returned true.
            retrying = retryFailedDownload(bold) || retrying;
            retrying = retryFailedDownload(italic) || retrying;
            retrying = retryFailedDownload(boldItalic) || retrying;

            return retrying;
        }

        public boolean isLoadComplete() {
            // Styles that are not defined count as complete.
            return ((regular == null || regular.isLoadComplete())
                    && (bold == null || bold.isLoadComplete())
                    && (italic == null || italic.isLoadComplete())
                    && (boldItalic == null || boldItalic.isLoadComplete()));
        }

        protected boolean retryFailedDownload(FontElement f) {
            return f != null ? f.retryFailedDownloads() : false;
        }
    }

    /**
     * Weak values let unused families be collected, and clean removes the keys they leave behind.
     */
    Map<String, WeakReference<FontEntry>> fontEntries = new HashMap<>();
    /**
     * Set once a retry pass finds nothing to retry and every entry loaded, so later passes return
     * at once; new entries and resetFailedDownloads clear it.
     */
    boolean downloadsComplete = false;

    public WebMediaCollection addFonts(List<FontReference> references,
                                       IAppContext appContext,
                                       WebMediaCollection collector) {
        // Empty or null style keys are skipped below, but a null list is rejected outright.
        if (references == null)
            throw new RuntimeException("internal error: null font references");

        for (FontReference ref : references) {
            FontEntry fe = getOrCreateFontEntry(ref.familyName);
            // Locking the entry stops two concurrent calls for the same family from creating two
            // elements for one style. Existing elements are reused and still added to the
            // collector.
            synchronized (fe) {
                if (!StringUtils.isEmpty(ref.regularKey)) {
                    if (fe.regular == null)
                        fe.regular = createFontElement(appContext, fe, ref.regularKey, ref.familyName, false, false);
                    collector.addMediaItem(fe.regular);
                }
                if (!StringUtils.isEmpty(ref.italicKey)) {
                    if (fe.italic == null)
                        fe.italic = createFontElement(appContext, fe, ref.italicKey, ref.familyName, true, false);
                    collector.addMediaItem(fe.italic);
                }
                if (!StringUtils.isEmpty(ref.boldKey)) {
                    if (fe.bold == null)
                        fe.bold = createFontElement(appContext, fe, ref.boldKey, ref.familyName, false, true);
                    collector.addMediaItem(fe.bold);
                }
                if (!StringUtils.isEmpty(ref.boldItalicKey)) {
                    if (fe.boldItalic == null)
                        fe.boldItalic = createFontElement(appContext, fe, ref.boldItalicKey, ref.familyName, true, true);
                    collector.addMediaItem(fe.boldItalic);
                }
            }
        }

        return collector;
    }

    protected FontEntry getFontEntry(String name) {
        synchronized (fontEntries) {
            WeakReference<FontEntry> r = fontEntries.get(name);
            return r != null ? r.get() : null;
        }
    }

    private FontElement getFirstNonNull(FontElement a, FontElement b, FontElement c, FontElement d) {
        if (a != null)
            return a;
        if (b != null)
            return b;
        if (c != null)
            return c;
        else
            return d;
    }

    public FontElement getFont(String familyName, boolean bold, boolean italic) {

        FontEntry fe = getFontEntry(familyName);
        if (fe == null)
            return null;

        // Each request falls back through the other styles in a fixed order. For example, a bold
        // request with only regular and italic defined yields regular, and a bold italic request
        // with only bold defined yields bold. The result is null if the family is unknown, has
        // been collected or has no styles.
        if (italic || bold) {
            if (italic) {
                if(bold)
                    return getFirstNonNull(fe.boldItalic, fe.italic, fe.bold, fe.regular);
                else
                    return getFirstNonNull(fe.italic, fe.regular, fe.boldItalic, fe.bold);
            } else
                return getFirstNonNull(fe.bold, fe.regular, fe.boldItalic, fe.italic);
        }
        return getFirstNonNull(fe.regular, fe.bold, fe.italic, fe.boldItalic);
    }

    /**
     * reset failed downloads
     */
    public void resetFailedDownloads() {
        synchronized (fontEntries) {
            downloadsComplete = false;
            for (WeakReference<FontEntry> entry : fontEntries.values()) {
                FontEntry fe = entry.get();
                if (fe != null)
                    fe.resetFailedDownloads();
            }
        }
    }

    /**
     * @return true if any errors have been reset
     */
    public boolean retryFailedDownloads() {
        synchronized(fontEntries) {

            if (downloadsComplete)
                return false;

            boolean retrying = false;
            boolean complete = true;

            for (WeakReference<FontEntry> entry : fontEntries.values()) {
                FontEntry fe = entry.get();
                if (fe != null) {
                    // Each live entry is retried before the OR, so no entry is skipped once
                    // retrying is true.
                    retrying = fe.retryFailedDownloads() || retrying;
                    complete = fe.isLoadComplete() && complete;
                }
            }

            // The manager is marked complete only when nothing is being retried and all live
            // entries report loaded.
            downloadsComplete = !retrying && complete;
            return retrying;
        }
    }

    /**
     * removes cleared entries from the font list
     */
    public void clean() {
        synchronized (fontEntries) {
            // Keys are gathered first and removed afterwards, because removing from the map while
            // iterating its entry set would fail.
            Set<String> toRemove = new HashSet<>();
            for (Map.Entry<String, WeakReference<FontEntry>> e : fontEntries.entrySet()) {
                if (e.getValue() == null || e.getValue().get() == null)
                    toRemove.add(e.getKey());
            }
            for (String name : toRemove) {
                fontEntries.remove(name);
            }
        }
    }

    protected FontEntry getOrCreateFontEntry(String fontFamily) {
        FontEntry fe;
        // The entry is created under the map lock, so one family never gets two entries. A new
        // family also clears downloadsComplete, since its fonts are not loaded yet.
        synchronized (fontEntries) {
            WeakReference<FontEntry> ref = fontEntries.get(fontFamily);
            fe = ref != null ? ref.get() : null;
            if (fe == null) {
                downloadsComplete = false;
                fe = new FontEntry();
                fontEntries.put(fontFamily, new WeakReference<>(fe));
            }
        }
        return fe;
    }

    protected FontElement createFontElement(IAppContext appContext,
                                            FontEntry fontEntry,
                                            String fontKey,
                                            String fontFamily,
                                            boolean italic,
                                            boolean bold) {
        // The element receives its entry, so the element keeps that entry reachable despite the
        // map's weak reference.
        FontHolder fh = createHolder(fontKey, fontFamily, italic, bold);
        return new FontElement(fontEntry, fh);
    }

    protected FontHolder createHolder(String fontKey,
                                      String fontFamily,
                                      boolean italic,
                                      boolean bold) {
        return new FontHolder(fontKey, fontFamily, italic, bold);
    }

}
