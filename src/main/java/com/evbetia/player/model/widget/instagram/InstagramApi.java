package com.evbetia.player.model.widget.instagram;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMedia;
import com.evbetia.player.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Builds the backend proxy URL for a user's recent Instagram media and turns the JSON it returns
 * into photos. The response holds a "data" array of media in the Instagram form: id,
 * created_time (seconds), type, images.standard_resolution.url, carousel_media, caption.text,
 * tags, likes.count, comments.count and user {id, username, profile_picture}.
 */
public class InstagramApi {

	public static final String INSTAGRAM_SERVICE_URI = "PlayerBackend/social/instagram/";
	public static final String INSTAGRAM_MEDIA_URI = INSTAGRAM_SERVICE_URI + "recentMedia";

	static final String FIELD_RESULT_NVERROR = "nverror";

	final IAppContext appContext;
	final InstagramTokenData tokenData;

	public InstagramApi(IAppContext appContext, InstagramTokenData tokenData) {
		this.appContext = appContext;
		this.tokenData = tokenData;
	}

	/**
	 * A null tag asks for all of the user's media. The token and the tag are URL-encoded; the
	 * token's user id and the player's fetch parameters follow, as for the Facebook proxy.
	 */
	public String getRecentUserMediaUrl(String tag, int count, String userId, String token) {
		StringBuilder builder = new StringBuilder(appContext.getAppServerUrl(null))
		.append(INSTAGRAM_MEDIA_URI)
		.append("?user=").append(userId)
		.append("&count=").append(count);
		if (tag != null) {
			builder.append("&tag=").append(HttpUtil.encodeUrl(tag));
		}
		builder.append("&atk=").append(HttpUtil.encodeUrl(token))
		.append("&userId=").append(tokenData.userId)
		.append("&").append(appContext.getAccessService().getFetchParams());
		return builder.toString();
	}

	/**
	 * Keeps images and carousels (videos are left out), then only those with the tag when one is
	 * given and, with a minTimeMs above zero, none older than it. The rest is sorted newest first
	 * and cut to maxEntries when that is above zero. An "nverror" response becomes an IOException.
	 */
	public List<ISocialData> parsePhotoResults(String json, Integer maxEntries, Long minTimeMs, String tag) throws IOException {
		JsonElement resultJson = new JsonParser().parse(json);
		if (!resultJson.isJsonObject()) throw new IOException("error parsing instagram data: " + resultJson);
		JsonObject resultObj = resultJson.getAsJsonObject();
		if (resultObj.has(FIELD_RESULT_NVERROR)) {
			throw new IOException("error fetching instagram data: " + resultObj.get(FIELD_RESULT_NVERROR).getAsString());
		}

		String plainTag = tag != null ? stripTag(tag) : null;
		List<ISocialData> photos = new ArrayList<ISocialData>();
		JsonArray entries = resultObj.getAsJsonArray("data");
		for (int i = 0; i < entries.size(); i++) {
			JsonObject entry = entries.get(i).getAsJsonObject();
			if (plainTag != null && !hasTag(entry, plainTag)) continue;
			SocialMedia photo = parsePhoto(entry);
			if (photo == null) continue;
			if (minTimeMs != null && minTimeMs > 0 && photo.getDate() < minTimeMs) continue;
			photos.add(photo);
		}

		Collections.sort(photos, ISocialData.MEDIA_BY_DATE_COMPARATOR);
		if (maxEntries != null && maxEntries > 0 && photos.size() > maxEntries) {
			photos = new ArrayList<ISocialData>(photos.subList(0, maxEntries));
		}
		return photos;
	}

	/**
	 * Returns null for a video. A carousel shows its first image and lists all of them as image
	 * sources. The user name is never null ("" when missing), since labels are built from it.
	 */
	SocialMedia parsePhoto(JsonObject entry) {
		if ("video".equals(getString(entry, "type"))) return null;

		SocialMedia photo = new SocialMedia();
		photo.setId(entry.get("id").getAsString());
		// created_time is in seconds, and * 1000 gives millis.
		photo.setDate(Long.parseLong(entry.get("created_time").getAsString()) * 1000L);

		List<CharSequence> imageSources = new ArrayList<CharSequence>();
		if (entry.has("carousel_media") && entry.get("carousel_media").isJsonArray()) {
			JsonArray carousel = entry.getAsJsonArray("carousel_media");
			for (int i = 0; i < carousel.size(); i++) {
				String url = getImageUrl(carousel.get(i).getAsJsonObject());
				if (url != null) imageSources.add(url);
			}
		}
		String imageUrl = getImageUrl(entry);
		if (imageUrl == null && !imageSources.isEmpty()) {
			imageUrl = imageSources.get(0).toString();
		}
		if (imageUrl == null) return null;
		if (imageSources.isEmpty()) imageSources.add(imageUrl);
		photo.setImageUrl(imageUrl);
		photo.setImageSources(imageSources);

		JsonObject caption = getObject(entry, "caption");
		if (caption != null) photo.setText(getString(caption, "text"));
		JsonObject likes = getObject(entry, "likes");
		if (likes != null && likes.has("count")) photo.setLikeCount(likes.get("count").getAsInt());
		JsonObject comments = getObject(entry, "comments");
		if (comments != null && comments.has("count")) photo.setCommentCount(comments.get("count").getAsInt());

		JsonObject user = getObject(entry, "user");
		String userName = user != null ? getString(user, "username") : null;
		photo.setUserName(userName != null ? userName : "");
		if (user != null) {
			photo.setUserId(getString(user, "id"));
			photo.setUserPicUrl(getString(user, "profile_picture"));
		}
		return photo;
	}

	private static String getImageUrl(JsonObject media) {
		JsonObject images = getObject(media, "images");
		JsonObject standard = images != null ? getObject(images, "standard_resolution") : null;
		return standard != null ? getString(standard, "url") : null;
	}

	/**
	 * Tags compare without a leading '#' and ignoring case.
	 */
	private static boolean hasTag(JsonObject entry, String plainTag) {
		if (!entry.has("tags") || !entry.get("tags").isJsonArray()) return false;
		JsonArray tags = entry.getAsJsonArray("tags");
		for (int i = 0; i < tags.size(); i++) {
			if (plainTag.equals(stripTag(tags.get(i).getAsString()))) return true;
		}
		return false;
	}

	private static String stripTag(String tag) {
		String result = tag.trim().toLowerCase(Locale.ROOT);
		return result.startsWith("#") ? result.substring(1) : result;
	}

	private static JsonObject getObject(JsonObject obj, String name) {
		JsonElement element = obj.get(name);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
	}

	private static String getString(JsonObject obj, String name) {
		JsonElement element = obj.get(name);
		return element != null && !element.isJsonNull() ? element.getAsString() : null;
	}
}
