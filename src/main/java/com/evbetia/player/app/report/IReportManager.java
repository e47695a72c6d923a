/*
 * Reporting contract with three ways to report a media play (from a few fields, from full media
 * details, or as a prebuilt aggregatable entry) and one way to report a category/action event with
 * a numeric value.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.data.IAggregatableReportEntry;

public interface IReportManager {

	void reportPlay(String playerId, String playerTitle, String channel, String mediaId,
			long durationMs, int resultCode);

	void reportEvent(String category, String action, long value);

	void reportPlay(String playerId, String playerTitle, String channel, String mediaId,
			String fileName, String mediaUrl, int width, int height, String mediaType,
			long durationMs, int resultCode, int eventId);

	void reportPlay(IAggregatableReportEntry<?> obj);

}
