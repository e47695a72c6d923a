/*
 * Builds Facebook Graph FQL query URLs for album photos and parses FQL replies of the form
 * {"data":[...]} into image URLs or social media items. The query builders put quoted album ids,
 * an order clause and a LIMIT into a SELECT on the photo table. They then URL-encode it after the
 * Graph address. Both parsers go row by row and remember the latest error. They throw it only when
 * no row parsed. getSafeMessage masks access tokens in text.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMedia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

public class FacebookGraphOld {

	public static final String GRAPH_URL = "https://graph.facebook.com/";
	
	/**
	 * These order values are inserted verbatim after "order by" in the FQL.
	 */
	public static final String PHOTOS_ORDER_BY_MODIFIED = "modified desc";
	public static final String PHOTOS_ORDER_BY_COMMENTS = "comment_info.comment_count desc";

	public static final String PICTURE_NORMAL 	 = "normal";
	public static final String PICTURE_COVER 	 = "album";
	public static final String PICTURE_THUMBNAIL = "thumbnail";
	
	public static final String ALBUMS_RESULT_EVENT = "facebookAlbumsResult";
	public static final String ALBUMS_FAULT_EVENT  = "facebookAlbumsFault";
		
	/**
	 * UTF-8 is supported by every JVM, so the encoding exception cannot occur and is ignored. The
	 * encoding keeps spaces, quotes and commas from breaking the query string.
	 */
	private static String getPublicFqlUrl(FacebookTokenData access,String fql) {
		try {
			fql = URLEncoder.encode(fql,"UTF-8");
		} catch(UnsupportedEncodingException e) { }

		StringBuilder sb = new StringBuilder(GRAPH_URL);
		sb.append("/fql?q=");
		sb.append(fql);
		return sb.toString();
	}

	/**
	 * A null order falls back to modified desc, and a limit of 0 or less becomes 1. Example: ids
	 * ["1","2"] with limit 0 give "SELECT src_big FROM photo WHERE album_object_id in ('1','2')
	 * order by modified desc LIMIT 1".
	 */
	public static String getAlbumPhotoUrlsQueryUrl(FacebookTokenData access,List<String> albumIds,int limit,String order) {
		if(order == null) order = PHOTOS_ORDER_BY_MODIFIED;
		String fql = "SELECT src_big FROM photo WHERE album_object_id in (" + getFqlIdStr(albumIds) + ") order by " + order;
		fql = fql + " LIMIT " + (limit > 0 ? limit : 1);
		return getPublicFqlUrl(access,fql);
	}
	
	/**
	 * Selects the extra columns that parsePhotoMedia reads: id, time, owner, caption, and the like
	 * and comment counts.
	 */
	public static String getAlbumPhotoMediaQueryUrl(FacebookTokenData access,List<String> albumIds,int limit,String order) {
		if(order == null) order = PHOTOS_ORDER_BY_MODIFIED;

		String fql = "SELECT object_id,created,owner,src_big,caption,comment_info.comment_count,like_info.like_count FROM photo WHERE album_object_id in (" 
				+ getFqlIdStr(albumIds) + ") order by " + order;
		fql = fql + " LIMIT " + (limit > 0 ? limit : 1);
		return getPublicFqlUrl(access,fql);
	}

	/**
	 * An empty list yields "0" so the IN clause stays valid FQL; ["10","20"] yields "'10','20'".
	 */
	public static String getFqlIdStr(List<String> albumIds) {
		String result = "";
		result += (!albumIds.isEmpty() ? "'" + albumIds.get(0) + "'" : "0");
		for(int i = 1; i < albumIds.size(); i++) {
			result += ",";
			result += "'";
			result += albumIds.get(i);
			result += "'";
		}
		return result;
	}

	/**
	 * Closes the reader even when parsing throws, and ignores close errors.
	 */
	public static List<String> parseAlbumPhotoResults(File responseFile) throws FileNotFoundException {
		FileReader reader = new FileReader(responseFile);
		try {
			return parseAlbumPhotoResults(reader);
		} finally {
			try {
				reader.close();
			} catch(Exception e) { }
		}
	}

	/**
	 * A row without src_big is skipped and the loop goes on; only the latest error is kept.
	 */
	public static List<String> parseAlbumPhotoResults(Reader in) {
		
		List<String> photoUrls = new LinkedList<String>();
		RuntimeException ex = null;
		try {
			JsonParser parser = new JsonParser();
			JsonObject jsonObject = parser.parse(in).getAsJsonObject();
			
			JsonArray photosJsonArray = jsonObject.get("data").getAsJsonArray();
			for(int i = 0; i < photosJsonArray.size(); i++) {
				try {
					String photoUrl = photosJsonArray.get(i).getAsJsonObject().get("src_big").getAsString();
					photoUrls.add(photoUrl);
				} catch(Exception e) {
					ex = new RuntimeException("error parsing source property", e);				}
			}
		} catch(Exception e) {
			ex = new RuntimeException("error parsing albums", e);
		}
		if(photoUrls.isEmpty() && ex != null) {
			throw ex;
		} else return photoUrls;
	}
	
	/**
	 * Parses a reply already held as a string; the date filter follows the same rule as the newer
	 * parser.
	 */
	public static List<ISocialData> parseAlbumPhotoMediaResults(String response,int limit,Long minDate) {
		
		List<ISocialData> photos = new LinkedList<ISocialData>();
		RuntimeException ex = null;
		try {
			JsonParser parser = new JsonParser();
			JsonObject jsonObject = parser.parse(response).getAsJsonObject();
			JsonArray photosJsonArray = jsonObject.get("data").getAsJsonArray();
			for(int i = 0; i < photosJsonArray.size(); i++) {
				try {
					ISocialData p = parsePhotoMedia(photosJsonArray.get(i).getAsJsonObject());
					// Dates are compared in epoch milliseconds.
					if(p != null && (minDate <= 0 || p.getDate() >= minDate)) photos.add(p);
				} catch(Exception e) {
					ex = new RuntimeException("error parsing source property", e);
				}
			}
		} catch(Exception e) {
			ex = new RuntimeException("error parsing albums", e);
		}
		if(photos.isEmpty() && ex != null) {
			throw ex;
		} else return photos;
	}
		
	/**
	 * object_id, src_big, created, caption and owner are all required, and a missing one throws.
	 * created is in seconds, so 1400000000 becomes 1400000000000 ms. The like and comment counts
	 * are optional.
	 */
	public static ISocialData parsePhotoMedia(JsonObject photoObject) {
		
		SocialMedia photo = new FacebookMedia();
		photo.setId(photoObject.get("object_id").getAsString());
		photo.setImageUrl(photoObject.get("src_big").getAsString());
		photo.setDate(Long.parseLong(photoObject.get("created").getAsString()) * 1000l);
		photo.setText(photoObject.get("caption").getAsString());
		photo.setUserId(photoObject.get("owner").getAsString());
		JsonElement json;
		json = photoObject.get("like_info");
		if(json != null && json.isJsonObject()) photo.setLikeCount(json.getAsJsonObject().get("like_count").getAsInt());
		json = photoObject.get("comment_info");
		if(json != null && json.isJsonObject()) photo.setCommentCount(json.getAsJsonObject().get("comment_count").getAsInt());
		return photo;
	}

	/**
	 * Keeps the text before the first token marker and replaces everything after it. Example: "GET
	 * /x?access_token=abc&y=1 failed" becomes "GET /x?access_token=****".
	 */
	public static String getSafeMessage(String msg) {
		String result = msg;
		String tokenStr = "access_token=";
		int ind = result.indexOf(tokenStr);
		if(ind >= 0) {
			result = result.substring(0,ind) + tokenStr + "****";
		}
		// The colon form, as in JSON-style text, is rewritten to the "=" form before masking.
		tokenStr = "access_token:";
		ind = result.indexOf(tokenStr);
		if(ind >= 0) {
			result = result.substring(0,ind) + tokenStr.replace(":","=") + "****";
		}
		return result;
	}
}
