/*
 * Gson-exposed display settings for an RSS widget: which item fields make up the title and the
 * body text, the date pattern, the entry limit, the reload interval and the feed URL.
 * formatRssFields builds a line by walking the chosen field names in order and joining their
 * values with single spaces. Dates are printed with a printer built lazily from dateFormat on
 * first use.
 */
package com.evbetia.player.model.widget.rss;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.ClockWidgetModel;

import java.util.Date;

import org.apache.commons.lang3.time.DatePrinter;

public class RssFormatData extends ModelData {

    public static final String FIELD_TITLE = "title";
    public static final String FIELD_TEXT = "excerpt";
    public static final String FIELD_DATE = "date";

    @Expose
    public String[] titleFields = new String[]{FIELD_DATE, FIELD_TITLE};
    @Expose
    public String[] textFields = new String[]{FIELD_TEXT};
    @Expose
    public String dateFormat = "dd/MM HH:mm";
    @Expose
    public int maxEntryCount = 10;
    @Expose
    public int reloadInterval = 5;
    @Expose
    public String url;

    /**
     * Cached after first use, so later changes to dateFormat are not picked up.
     */
    private DatePrinter parsedDateFormat = null;

    public DatePrinter getDateFormat() {
        if (parsedDateFormat == null) {
            parsedDateFormat = ClockWidgetModel.getDateTimeFormat(dateFormat);
        }
        return parsedDateFormat;
    }

    public String formatRssText(RssItem rssItem) {
        return formatRssFields(rssItem, textFields);
    }

    public String formatRssTitle(RssItem rssItem) {
        return formatRssFields(rssItem, titleFields);
    }

    public String formatRssFields(RssItem rssItem, String[] fields) {
        // Ensures parsedDateFormat is set before the date branch below uses it.
        if (parsedDateFormat == null) {
            getDateFormat();
        }
        StringBuilder rssText = new StringBuilder();
        for (int idx = 0, size = fields.length; idx < size; ++idx) {
            final String field = fields[idx];
            if (FIELD_TITLE.equals(field)) {
                final String title = rssItem.getTitle();
                if (title != null) {
                    rssText.append(title);
                }
            } else if (FIELD_DATE.equals(field)) {
                Date pubDate = rssItem.getPubDate();
                if (pubDate != null) {
                    rssText.append(parsedDateFormat.format(pubDate));
                }
            } else if (FIELD_TEXT.equals(field)) {
                final String content = rssItem.getContent();
                if (content != null) {
                    rssText.append(content);
                }
            }
            // A space follows every field except the last, even when that field was null or
            // unknown. For example, titleFields {date, title} with no pubDate gives " Headline".
            if (idx < size - 1) {
                rssText.append(' ');
            }
        }
        return rssText.toString();
    }
}
