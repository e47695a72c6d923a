package com.evbetia.player.model.widget.rss;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed feed: channel title, link and image, and its items in document order.
 */
public class RssFeed {
	private String title;
	private String link;
	private String imageUrl;
	private final List<RssItem> rssItems = new ArrayList<RssItem>();

	public void addRssItem(RssItem rssItem) {
		rssItems.add(rssItem);
	}

	public List<RssItem> getRssItems() {
		return rssItems;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
