/*
 * Builds backend request URLs for Facebook album photos and turns the JSON replies into lists of
 * social media items. The URL builders check the token first. They then add the album ids, the
 * detail flag and the limit, append the player parameters, and resolve the path against the app
 * server. The parser reads an object whose values are albums, each with a photos.data array, and
 * converts each photo through parsePhotoMedia. It then filters by date, sorts and trims to the
 * limit. An "nverror" key in the reply becomes a FacebookServerException.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMedia;
import com.evbetia.player.util.HttpUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class FacebookGraph {

	/**
	 * Relative path; getAppServerUrl in the builder turns it into a full URL.
	 */
	public static final String FB_SERVICE_URI = "PlayerBackend/social/facebook/";
	
	/**
	 * Reads created_time values that end in a numeric zone offset.
	 */
	static final FastDateFormat FB_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssZ",Locale.ENGLISH);

	/**
	 * Matches each listed parameter name plus its value, up to the next &, = or whitespace, so
	 * "a=1&atk=XYZ&b=2" becomes "a=1&**&b=2".
	 */
	static Pattern TOKEN_REPLACE_REGEX = Pattern.compile("(access_token|accessToken|_nc_token|_nc_ftoken|atk)=[^&=\\s]*");
	
	/**
	 * Runs before any URL is built, so no request goes out with a blank user id, token or app id,
	 * or with an expired time.
	 */
	private static void validateToken(FacebookTokenData access) {
		if(!access.isValid()) {
			throw new AccessExpired("Facebook access has expired, please reselect album to renew");
		}
	}

	public static String getAlbumPhotoUrlsQueryUrl(IAppContext appCtx,FacebookTokenData access,List<String> albumIds,int limit) {
		return getAlbumPhotoMediaQueryUrl(appCtx,access,albumIds, limit, false);
	}
	
	public static String getAlbumPhotoMediaQueryUrl(IAppContext appCtx,FacebookTokenData access,List<String> albumIds,int limit) {
		return getAlbumPhotoMediaQueryUrl(appCtx,access,albumIds, limit, true);
	}

	/**
	 * Example: ids ["a","b"], limit 5, description true give
	 * "PlayerBackend/social/facebook/albumPhotos?albumIds=a,b&detail=true&limit=5" followed by the
	 * player parameters.
	 */
	public static String getAlbumPhotoMediaQueryUrl(IAppContext appCtx,FacebookTokenData access,List<String> albumIds,int limit,boolean description) {

		validateToken(access);

		StringBuilder sb = new StringBuilder(FB_SERVICE_URI);
				
		sb.append("albumPhotos");

		sb.append("?albumIds=").append(StringUtils.join(albumIds, ","));
		sb.append("&detail=").append(description);
		sb.append("&limit=").append(limit);
		
		// Must follow the "?" query start, because every appended parameter begins with "&".
		appendPlayerParams(appCtx,access, sb);
		
		return appCtx.getAppServerUrl(sb.toString());
	}

	/**
	 * The reader is closed even when parsing throws, and close errors are ignored.
	 */
	public static List<CharSequence> parseAlbumPhotoResults(File responseFile,int limit) throws FileNotFoundException {
		
		FileReader reader = new FileReader(responseFile);
		try {
			return parseAlbumPhotoResults(reader,limit);
		} finally {
			try {
				reader.close();
			} catch(Exception e) { }
		}
	}

	/**
	 * A null minDate turns off date filtering, so only the sort and the limit shape the URL list.
	 */
	public static List<CharSequence> parseAlbumPhotoResults(Reader in,int limit) {
		
		List<CharSequence> photoUrls = new LinkedList<CharSequence>();
		for(ISocialData socialData : parseAlbumPhotoMediaResults(in,limit,null)) {
			photoUrls.add(socialData.getImageUrl());
		}
		return photoUrls;
	}
	
	public static List<ISocialData> parseAlbumPhotoMediaResults(Reader in,int limit,Long minDate) {
		
		List<ISocialData> photos = new LinkedList<ISocialData>();
		RuntimeException ex = null;
		try {
			// The top level must be a JSON object; anything else throws and is wrapped below.
			JsonObject json = new JsonParser().parse(in).getAsJsonObject();
			if(json.has("nverror")) {
				String message = json.get("nverror").getAsString();
				// A backend 400 error is reworded as a prompt to log in again.
				if(message.contains("error 400")) {
					message = "invalid Facebook login, please login in Studio widget";
				}
				// This is not thrown here; the list is still empty, so it is thrown at the end.
				ex = new FacebookServerException(message);
			} else {
				for(Map.Entry<String, JsonElement> albumJsonEntry : json.entrySet()) {
					JsonObject albumJson = albumJsonEntry.getValue().getAsJsonObject();
					if(albumJson.has("photos")) {
						JsonObject photosJson = albumJson.getAsJsonObject("photos");
						if(photosJson.has("data")) {
							JsonArray photosJsonArray = photosJson.get("data").getAsJsonArray();
							for(int i = 0; i < photosJsonArray.size(); i++) {
								ISocialData p = parsePhotoMedia(photosJsonArray.get(i).getAsJsonObject());
								// A null or non-positive minDate keeps every photo; otherwise only
								// photos dated at or after it, in epoch milliseconds, are kept.
								if(p != null && (minDate == null || minDate <= 0 || p.getDate() >= minDate)) photos.add(p);
							}

						}
					}
				}

				Collections.sort(photos, ISocialData.MEDIA_BY_DATE_COMPARATOR);
				// Example: 12 matching photos with limit 5 return the first 5 in comparator order;
				// limit 0 returns an empty list.
				return photos.subList(0, Math.min(photos.size(), limit));
			}
			
		} catch(Exception e) {
			// One malformed album or photo stops the whole loop, and photos gathered before it
			// skip the sort and limit steps.
			ex = new RuntimeException("error parsing albums", e);
		}
		// photos parsed before a failure are returned as they are
		if(photos.isEmpty() && ex != null) {
			// The error only surfaces when nothing was collected.
			throw ex;
		} else return photos;
	}
		
	/**
	 * A missing id or source throws to the caller. Name and from are optional, and a bad
	 * created_time is only logged, which leaves the date unset.
	 */
	public static ISocialData parsePhotoMedia(JsonObject photoObject) {
		
		SocialMedia photo = new FacebookMedia();
		photo.setId(photoObject.get("id").getAsString());
		photo.setImageUrl(photoObject.get("source").getAsString());
		if(photoObject.has("name")) photo.setText(photoObject.get("name").getAsString());
		try {
			photo.setDate(FB_DATE_FORMAT.parse(photoObject.get("created_time").getAsString()).getTime());
		} catch(Exception e) {
			AppContext.logger().error(FacebookGraph.class, "can't parse FB date", e);
		}
		if (photoObject.has("from")) {
			photo.setUserId(photoObject.getAsJsonObject("from").get("id").getAsString());
		}
		return photo;
	}

	/**
	 * Uses TOKEN_REPLACE_REGEX so messages can be shown or logged without token values.
	 */
	public static String getSafeMessage(String message) {
		return TOKEN_REPLACE_REGEX.matcher(message).replaceAll("**");
	}

	public static void appendPlayerParams(IAppContext appCtx,FacebookTokenData access, StringBuilder sb) {
		// Only the token is URL-encoded; the user id and the access service's fetch parameters go
		// in unchanged.
		sb.append("&atk=").append(HttpUtil.encodeUrl(access.token));
		sb.append("&userId=").append(access.userId);
		sb.append("&").append(appCtx.getAccessService().getFetchParams());
	}

	/**
	 * Unchecked, so callers of the URL builders need not declare it.
	 */
	static class AccessExpired extends RuntimeException {

		public AccessExpired(String message) {
			super(message);
		}
		
	}
	
	/**
	 * Carries the backend's error text, or the login prompt for a 400 error.
	 */
	public static class FacebookServerException extends RuntimeException {
		
		private static final long serialVersionUID = 1L;

		public FacebookServerException(String message) {
			super(message);
		}
	}
}
