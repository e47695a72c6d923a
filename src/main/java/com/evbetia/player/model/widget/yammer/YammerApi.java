package com.evbetia.player.model.widget.yammer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.util.HttpUtil;
import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class YammerApi {	
	
	public static final String YAMMER_SERVICE_URI = "PlayerBackend/social/yammer/";	
	public static final String YAMMER_MEDIA_URI = YAMMER_SERVICE_URI + "media";
	public static final String YAMMER_MESSAGES_URI = YAMMER_SERVICE_URI + "messages";	
	
	/**
	 * Parses `created_at` values written as year/month/day, 24-hour time and a numeric zone
	 * offset, always with English locale rules.
	 */
	static final FastDateFormat YAMMER_DATE_PARSER = FastDateFormat.getInstance("yyyy/MM/dd HH:mm:ss Z", Locale.ENGLISH);
	
	/**
	 * Sender data taken from the response's `references` list, keyed by id in the map handed to
	 * `parseYammerItem`.
	 */
	static class YammerUser {
		public final String id;
		public final String name;
		public final String userPicSource;
		public YammerUser(String id, String name, String userPicSource) {
			this.id = id;
			this.name = name;
			this.userPicSource = userPicSource;
		}
	}
	
	public static class YammerProxyInitializer implements IHttpConnHandler {

		IAppContext appContext;
		String creativeKey;
		
		public YammerProxyInitializer(String creativeKey, IAppContext appContext) {
			super();
			this.appContext = appContext;
			this.creativeKey = creativeKey;
		}

		@Override
		public void initConnection(HttpURLConnection httpConn) throws IOException {
			// HTTPS connections get the shared SSL setup before the access service adds the fetch
			// headers for this creative key.
			if (httpConn instanceof HttpsURLConnection) AbstractHttpService.setupSslConnection((HttpsURLConnection) httpConn); 
			appContext.getAccessService().setFetchHeaders(creativeKey, httpConn);			
		}

		@Override
		public boolean onResponse(HttpURLConnection conn) throws IOException {
			return false;
		}
		
	}
	
	final YammerTokenData tokenData;
	final String tokenParams;
	IAppContext appContext;
	ObjectLogger log;
	YammerProxyInitializer proxyInitializer;
	String creativeKey;
	
	public YammerApi(IAppContext ctx, String creativeKey, YammerTokenData tokenData) {
		this.appContext = ctx;
		this.creativeKey = creativeKey;
		this.tokenData = tokenData;
		// Appended to every backend URL this class builds; only the token is URL-encoded.
		this.tokenParams = "&userId=" + tokenData.getUserId() + "&atk=" + HttpUtil.encodeUrl(tokenData.getToken());
		this.proxyInitializer = new YammerProxyInitializer(creativeKey, ctx);
		this.log = new ObjectLogger(ctx.getLogger(), this);
	}

	public HttpSource getMessagesSource(String type, int count) {
		StringBuilder builder = new StringBuilder(appContext.getAppServerUrl(null))
		.append(YAMMER_MESSAGES_URI)  
		.append("?messageType=").append(type)
		.append("&limit=").append(count)
		.append(tokenParams);
		return new HttpSource(builder.toString(), proxyInitializer);
	}	
	
	public List<YammerMessage> parseMessages(File yammerMessagesFile, int count) throws IOException {
		Reader inStream = new BufferedReader(new InputStreamReader(new FileInputStream(yammerMessagesFile), Strings.UTF8));
		try {
			return parseMessages(inStream, count);
		} finally {
			inStream.close();
		}
	}

	static String FIELD_RESULT_ERROR = "error";
	static String FIELD_RESULT_NVERROR = "nverror";
	
	/**
	 * Any top-level `error` or `nverror` field in the backend response turns into an `IOException`
	 * carrying that field's text, before any messages are read.
	 */
	public List<YammerMessage> parseMessages(Reader inStream, int count) throws IOException {
		
		JsonParser parser = new JsonParser();		
		JsonElement resultJson = parser.parse(inStream);
		if (!resultJson.isJsonObject()) throw new IOException("error parsing yammer data: " + resultJson);						
		if (resultJson.getAsJsonObject().get(FIELD_RESULT_ERROR) != null)
			throw new IOException("error fetching yammer data: " + resultJson.getAsJsonObject().get(FIELD_RESULT_ERROR).getAsString());			
		if (resultJson.getAsJsonObject().get(FIELD_RESULT_NVERROR) != null)
			throw new IOException("error fetching yammer data: " + resultJson.getAsJsonObject().get(FIELD_RESULT_NVERROR).getAsString());
		
		JsonObject resultObj = resultJson.getAsJsonObject();
		Map<String, YammerUser> idToUserMap = new HashMap<>();
		//get users
		if (resultObj.has("references")) {
			JsonArray refArray = resultObj.get("references").getAsJsonArray();
			for (int i = 0; i < refArray.size(); i++) {
				// Only references with type `user` go into the map; entries without a `type` are
				// skipped.
				JsonObject obj = refArray.get(i).getAsJsonObject();				
				if (!obj.has("type")) continue;
				String type = obj.get("type").getAsString();
				if ("user".equals(type)) {
					// The avatar URL is a template, so both `{width}` and `{height}` are filled
					// with 256 to get a fixed-size picture.
					String userPicUrl = obj.get("mugshot_url_template").getAsString().replace("{width}", "256").replace("{height}", "256");
					YammerUser user = new YammerUser(obj.get("id").getAsString(), obj.get("full_name").getAsString(), userPicUrl);
					idToUserMap.put(user.id, user);
				}
			}
		}		
		JsonArray entries = resultJson.getAsJsonObject().getAsJsonArray("messages");		
		return parseMessages(entries, count, idToUserMap);
	}
	
	public List<YammerMessage> parseMessages(JsonArray entries, int count, Map<String, YammerUser> idToUserMap) throws IOException {
		// A count of 0 means the default of 10 messages.
		if (count == 0) count = 10;	
		// The capacity is capped at 20 and is only a sizing hint; all parsed entries are still
		// added.
		List<YammerMessage> result = new ArrayList<YammerMessage>(Math.min(entries.size(), 20));
		for (int i = 0; i < entries.size(); i++) {			
			JsonObject entry = entries.get(i).getAsJsonObject();
			YammerMessage item = parseYammerItem(entry, idToUserMap);
			if (item != null) {
				result.add(item);
			}
		}
		// All usable entries are sorted first and then trimmed from the tail, so the kept messages
		// are the first `count` in comparator order, not in response order.
		Collections.sort(result, ISocialData.MEDIA_BY_DATE_COMPARATOR);
		while (result.size() > count) {
			result.remove(result.size() - 1);
		};
		return result;
	}

	public YammerMessage parseYammerItem(JsonObject entry, Map<String, YammerUser> idToUserMap) throws IOException {
		try {
									
			YammerMessage item = new YammerMessage();						
			item.setId(entry.get("id").getAsString()); 
			item.setDate(YAMMER_DATE_PARSER.parse(entry.get("created_at").getAsString()).getTime());
			item.setUserId(entry.get("sender_id").getAsString());			
			
			// A sender missing from `references` only logs a warning; the message is still kept,
			// without a name or picture.
			YammerUser user = idToUserMap.get(item.getUserId());
			if (user != null) {
				item.setUserName(user.name);
				item.setUserPicUrl(prepareMediaSource(user.userPicSource));			
			} else {
				log.warn("no user ref found for id " + item.getUserId());
			}
									
			StringBuilder textBuilder = new StringBuilder();
									
			if (entry.has("body")) {				
				JsonObject bodyObj = entry.get("body").getAsJsonObject();
				if (bodyObj.has("plain")) {				
					textBuilder.append(bodyObj.get("plain").getAsString());
				}
			}
			
			// Image URLs are collected in attachment order; the first one becomes the main image
			// below.
			List<CharSequence> imageUrls = new ArrayList<>();
			if (entry.has("attachments")) {
				JsonArray attArray = entry.get("attachments").getAsJsonArray();
				for (int j = 0; j < attArray.size(); j++) {
					JsonObject attObj = attArray.get(j).getAsJsonObject();
					
					if (!attObj.has("type")) continue;
					String type = attObj.get("type").getAsString();
					if ("image".equals(type)) {
						imageUrls.add(prepareMediaSource(attObj.get("download_url").getAsString()));
					} else if ("praise".equals(type)) {
						// filling in praise fields
						String description = attObj.get("description").getAsString();
						if (!StringUtils.isEmpty(description)) {
							if (textBuilder.length() != 0) {
								textBuilder.append(" \n");
							}
							textBuilder.append(description);
						}
						String comment = attObj.get("comment").getAsString();
						if (!StringUtils.isEmpty(comment)) {
							if (textBuilder.length() != 0) {
								textBuilder.append(" \n");
							}
							textBuilder.append(comment);	
						}						
					}
				}
			}
			
			if (entry.has("poll_options")) {
				JsonArray pollArray = entry.get("poll_options").getAsJsonArray();
				for (int j = 0; j < pollArray.size(); j++) {
					JsonObject pollObj = pollArray.get(j).getAsJsonObject();
					if (!pollObj.has("answer")) continue;
					String answer = pollObj.get("answer").getAsString();
					if (!StringUtils.isEmpty(answer)) {						
						// Every poll answer gets a " \n" prefix, even when no text came before it.
						textBuilder.append(" \n");
						textBuilder.append(answer);
					}
				}
			}						
						
			// A message with blank text and no images returns null, and `parseMessages` drops it.
			if (StringUtils.isBlank(textBuilder) && imageUrls.isEmpty()) return null; //no data
			if (!imageUrls.isEmpty()) {
				item.setImageUrl(imageUrls.get(0));
				item.setImageSources(imageUrls);
			} 
			item.setText(textBuilder.toString());
			
			return item;
			
		} catch (ParseException e) {
			log.error("can't parse json entry", e);
			String errDesc = "can't parse json entry '" + entry.toString().substring(0, 10) + "...' to yammer item";
			log.error(errDesc + ", full entry: " + entry.toString());
			throw new IOException(errDesc, e);
		}		  
	}

	protected CharSequence prepareMediaSource(String src) {
		if (src != null && src.startsWith("https://www.yammer.com")) {			
			StringBuilder builder = new StringBuilder(appContext.getAppServerUrl(null))
			.append(YAMMER_MEDIA_URI)
			.append("?burl=")
			.append(Strings.base64(src.getBytes(Strings.UTF8)))
			.append(tokenParams);
			return new HttpSource(builder.toString(), proxyInitializer);
		}
		return src;
	}
	
}
