/*
 * Builds request URLs for the Twitter v1.1 search and user timeline endpoints and turns the JSON
 * they return into TwitterEntry objects. search and getUserTimeline fill a caller-supplied
 * TwitterRequest through init. Its parseResult later parses a downloaded file with the tweets
 * field chosen at build time. Parsing runs file, then reader, then JSON array, then single tweet.
 * The entry count is capped, and tweets without text or user are dropped.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class TwitterApi {
	private static final String TWITTER_API_URL = "https://api.twitter.com/1.1/";
	private static final String TWITTER_SEARCH_URI = "search/tweets.json";
	private static final String TWITTER_USER_TIMELINE_URI = "statuses/user_timeline.json";

	/**
	 * Key that marks an error reply in the fetched JSON; parseTweets throws when it is present.
	 */
	static String FIELD_RESULT_ERROR = "nverror";
	
	// json fields
	
	static final String JSON_TW_USER_ID = "id";
	static final String JSON_TW_USER_NAME = "screen_name";
	static final String JSON_TW_USER_IMAGE = "profile_image_url";
	static final String JSON_TW_USER = "user";
	
	static final String JSON_TW_ID = "id";
	static final String JSON_TW_DATE = "created_at";
	static final String JSON_TW_TEXT = "text";
	static final String JSON_TW_ENTITIES= "entities";
	
	static final String JSON_TW_ENTITY_URLS= "urls";

	
    static final String JSON_TW_ENTITY_MEDIA= "media";
    static final String JSON_TW_ENTITY_MEDIA_URL= "media_url";
    static final String JSON_TW_ENTITY_MEDIA_TYPE= "type";
    static final String JSON_TW_ENTITY_MEDIA_PHOTO_TYPE= "photo";
   

    /**
     * FastDateFormat is thread-safe, so this one shared parser can be used by all parse calls.
     */
    static final FastDateFormat TWITTER_DATE_PARSER = FastDateFormat.getInstance("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
	
	public static class TwitterRequest {
		String request;
		String url;
		String tweetsField;
		
		public TwitterRequest() {
		}
		
		public TwitterRequest(String request, String newTweetsField) {
			init(request, newTweetsField);
		}
		
		/**
		 * url is always the API base followed by the relative request, so init must run before
		 * getUrl returns anything.
		 */
		public void init(String request, String newTweetsField) {
			this.request = request;
			this.url = TWITTER_API_URL + request;
			this.tweetsField = newTweetsField;
		}

		public String getRequest() {
			return request;
		}
		
		public String getUrl() {
			return url;
		}
		
		public List<TwitterEntry> parseResult(File from, int maxTweetsCount) throws IOException {
			return parseTweets(from, maxTweetsCount, tweetsField);
		}
		
		/**
		 * Empty hooks here; they add no headers and keep no token.
		 */
		public void getRequestHeaders(IAppContext context, TwitterTokenData tokenData, Map<String, String> map) {
			
		}
		
		public void initToken(TwitterTokenData tokenData) {
			
		}

	}
	
	public void search(String query, int maxEntryCount, TwitterRequest request) {
		// Any '+' in the encoded query is rewritten as %20. The "statuses" field tells parseResult
		// that the tweets sit in that array of the reply object.
		String newRequest = TWITTER_SEARCH_URI + "?q=" + Strings.encodeUrl(query).replace("+", "%20") + "&include_entities=true&tweet_mode=extended&result_type=recent";
		newRequest += ("&count=" + Integer.toString(maxEntryCount));
		request.init(newRequest, "statuses");
	}

	public void getUserTimeline(int maxEntryCount, TwitterRequest request) {
		String newRequest = TWITTER_USER_TIMELINE_URI + "?include_rts=false&include_entities=true&tweet_mode=extended&exclude_replies=true"; 
		
		newRequest += ("&count=" + Integer.toString(maxEntryCount));
		// A null tweets field makes parseResult treat the whole reply as the tweet array.
		request.init(newRequest, null);
	}
	
	
	public static List<TwitterEntry> parseTweets(File tweetsToParse, int maxTweetsCount, String tweetsField) throws IOException {
		// The reader is closed in finally, so the file is released even when parsing throws.
		Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tweetsToParse), Strings.UTF8));
		try {
			return parseTweets(reader, maxTweetsCount, tweetsField);
		} finally {
			reader.close();
		}
	}

	public static List<TwitterEntry> parseTweets(Reader tweetsToParse, int maxTweetsCount) throws IOException {
		return parseTweets(tweetsToParse, maxTweetsCount, null);
	}

	public static List<TwitterEntry> parseTweets(Reader tweetsToParse, int maxTweetsCount, String tweetsField) throws IOException {
		JsonParser parser = new JsonParser();
		JsonElement element = parser.parse(tweetsToParse);
		
		// An error object is turned into an IOException before any tweet is read.
		if (element.isJsonObject() && element.getAsJsonObject().get(FIELD_RESULT_ERROR) != null) {
			throw new IOException("error fetching twitter data: " + element.getAsJsonObject().get(FIELD_RESULT_ERROR).getAsString()); 
		}
		
		// With no field name the root must itself be an array; otherwise getAsJsonArray throws.
		JsonArray array = !StringUtils.isEmpty(tweetsField) ? element.getAsJsonObject().getAsJsonArray(tweetsField) : element.getAsJsonArray();
		return parseTweets(array, maxTweetsCount);
	}

  
	public static List<TwitterEntry> parseTweets(JsonArray tweetsArray, int maxTweetsCount) throws IOException {
		// The capacity is only a sizing hint, capped at 20. A negative maxTweetsCount makes the
		// ArrayList constructor throw.
		List<TwitterEntry> inviTwitterEntries = new ArrayList<>(Math.min(maxTweetsCount, 20));
		// The limit counts array positions, not kept entries. For example, with a limit of 5 and
		// two rejected tweets among the first five, only 3 entries come back.
		for (int i = 0; i < tweetsArray.size() && i < maxTweetsCount; i++) {
			TwitterEntry itwitterItem = parseTwitterItem(tweetsArray.get(i).getAsJsonObject());
			if (itwitterItem != null) {
				inviTwitterEntries.add(itwitterItem);
			}
		}
		return inviTwitterEntries;
	}
	   
    public static TwitterEntry parseTwitterItem(JsonObject tweetObj) throws IOException {
        try {
            JsonElement tweetuser = tweetObj.get(JSON_TW_USER);
            // Reads full_text, the field that tweet_mode=extended requests. An object without it
            // throws a NullPointerException, which is not caught here.
            String tweetText = tweetObj.get("full_text").getAsString();
            // Tweets with empty text or without a user object give null, and parseTweets skips
            // them.
            if (!StringUtils.isEmpty(tweetText) && tweetuser != null && tweetuser.isJsonObject()) {
                TwitterEntry itwitter = new TwitterEntry();
                itwitter.setId(tweetObj.get(JSON_TW_ID).getAsString());
                // The created_at string is parsed to epoch milliseconds. A ParseException is
                // caught below and turned into an IOException.
                itwitter.setDate(TWITTER_DATE_PARSER.parse(tweetObj.get(JSON_TW_DATE).getAsString()).getTime());
                JsonObject userObj = tweetuser.getAsJsonObject();
                itwitter.setUserId(userObj.get(JSON_TW_USER_ID).getAsString());
                itwitter.setUserName(userObj.get(JSON_TW_USER_NAME).getAsString());
                String userImgUrl = userObj.get(JSON_TW_USER_IMAGE).getAsString();
                // drop the size suffix to get the full-size profile picture
                userImgUrl = userImgUrl != null? userImgUrl.replace("_normal", "") : null;
                itwitter.setUserPicUrl(userImgUrl);

                JsonObject entities = tweetObj.getAsJsonObject(JSON_TW_ENTITIES);
                List<CharSequence> imageSources = new ArrayList<>();
                if (entities != null) {
                    JsonArray mediaUrls = entities.getAsJsonArray(JSON_TW_ENTITY_MEDIA);
                    if (mediaUrls != null && mediaUrls.size() > 0) {
                        for (int i = 0; i < mediaUrls.size(); i++) {
                            JsonElement mediaElement = mediaUrls.get(i);
                            if (mediaElement.isJsonObject()) {
                                JsonObject mediaObject = mediaElement.getAsJsonObject();
                                // Only media of type photo are collected, in array order.
                                if (JSON_TW_ENTITY_MEDIA_PHOTO_TYPE.equals(mediaObject.get(JSON_TW_ENTITY_MEDIA_TYPE).getAsString())) {
                                    String srcUrl = mediaObject.get(JSON_TW_ENTITY_MEDIA_URL).getAsString();
                                    imageSources.add(srcUrl);
                                }
                            }
                        }
                    }
                    JsonArray urlsArr = entities.getAsJsonArray(JSON_TW_ENTITY_URLS);
                    if (urlsArr != null && urlsArr.size() > 0) { // replace with expanded_url values
                        for (int i = 0; i < urlsArr.size(); i++) {
                            JsonObject linkObj = urlsArr.get(i).getAsJsonObject();
                            String shortUrl = linkObj.get("url").getAsString();
                            String fullUrl = linkObj.get("expanded_url").getAsString();
                            // String.replace swaps every occurrence of the short link, so a link
                            // repeated in the text is expanded each time.
                            tweetText = tweetText.replace(shortUrl, fullUrl);
                        }
                    }
                }
                itwitter.setImageSources(imageSources);
                // The first photo, if there is one, also becomes the main image.
                if (!imageSources.isEmpty()) {
                    itwitter.setImageUrl(imageSources.get(0));
                }
                itwitter.setText(tweetText);
                return itwitter;
            }
        } catch (ParseException parseException) {
            AppContext.logger().error(TwitterApi.class, "can't parse json entry", parseException);
            String errorMessage = "can't parse json entry '" + tweetObj.toString().substring(0, 10) + "...' to twitter item";  // just start
            AppContext.logger().error(TwitterApi.class, errorMessage + ", full entry: " + tweetObj.toString());
            throw new IOException(errorMessage, parseException);
        }
        return null;
    }
		
	
}
