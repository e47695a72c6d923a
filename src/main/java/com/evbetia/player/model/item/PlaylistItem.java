/*
 * Base model for one playlist entry, filled from Gson-exposed fields. It holds creative keys, a
 * date window, daily recurrence times and weekdays, event flags and a comma-separated creative
 * property string. setup attaches the screen and playlist key, and the popup and skip methods rely
 * on that screen being set. modified and contentModified compare two versions of an item to decide
 * whether it must be rebuilt or reloaded. isAllowedToPlay combines date, time-of-day and weekday
 * checks, while load state comes from the update handler.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.StringDateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public abstract class PlaylistItem<Model extends PlaylistItem<Model>> extends ModelElement<Model> {

	public enum Type {
		CONTENT, MOVIE, PHOTO, ERROR
	}
	
	@Expose
	public String orderKey = null;
	@Expose
	private String creativeRefKey;
	@Expose
	private String creativeKey;
	@Expose
	public int slidePriority;
	@Expose
	public boolean collectStatistics = false;
	@Expose
	public Boolean contentChanged;
	@Expose
	public Boolean playOnlyOnEvent;
	@Expose
	public Boolean ignoreEventsWhilePlaying;
	@Expose
	public List<String> eventTypesList;
	@Expose
	public String creativeProperties = null;
	@Expose
	public String creativeLabel = null;
	@Expose
	public String startDate;
	@Expose
	public String expireDate;
	@Expose
	public Integer startReccurenceTime;
	@Expose
	public Integer expireReccurenceTime;
	@Expose
	public Integer selectedReccurenceDays;
	@Expose
	public int duration;
	@Expose
	public Long modified;

	/**
	 * Built lazily from creativeProperties on the first lookup and then reused, so later changes
	 * to the string are not seen.
	 */
	private Map<String, String> creativePropertyMap;
	
	private ScreenModel screen;
	
	private String playlistKey;

	public String getOrderKey() {
		return orderKey;
	}

	/**
	 * The reference key, when present, takes precedence over the creative key.
	 */
	public String getCreativeKey() {
		return (creativeRefKey == null ? creativeKey : creativeRefKey);
	}
	
	public void setCreativeKey(String creativeKey) {
		this.creativeKey = creativeKey;
	}

	/**
	 * For example, ref "R1" with key "K1" gives "R1:K1"; no ref, or a ref equal to the key, gives
	 * the key alone.
	 */
	public String getLogCreativeKey() {
		if(creativeRefKey != null && !StringUtils.equals(creativeRefKey, creativeKey))
			return creativeRefKey + ":" + creativeKey;
		else
			return creativeKey;
	}
	
	public String getPlaylistKey() {
		return playlistKey;
	}

	public void setPlaylistKey(String playlistKey) {
		this.playlistKey = playlistKey;
	}

	public abstract Type getType();
	
	public void setup(ScreenModel screen, String playlistKey) {
		this.playlistKey = playlistKey;
		this.screen = screen;
	}
	
	/**
	 * False while no handler has been assigned yet.
	 */
	@Override
	public synchronized boolean isLoadComplete() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return (updateHandler != null) && updateHandler.isLoadComplete();
	}
	
	/**
	 * True when any field that affects playback differs. The playlist key is compared only when
	 * both sides have one, so an item not yet set up is not counted as changed. modified goes
	 * through getModifiedDate, so null equals 0. The recurrence values treat null and -1 alike. A
	 * true contentChanged or the test reload flag always forces true.
	 */
	public boolean modified(PlaylistItem<?> other) {
		if(other == this)
			return false;
		if(other == null ||
				!ObjectUtils.equals(duration, other.duration) ||
				!ObjectUtils.equals(orderKey, other.orderKey) ||
				!ObjectUtils.equals(creativeKey, other.creativeKey) ||
				!ObjectUtils.equals(creativeRefKey, other.creativeRefKey) ||
				(playlistKey != null && other.playlistKey != null && !ObjectUtils.equals(playlistKey, other.playlistKey)) ||
				!ObjectUtils.equals(expireDate, other.expireDate) ||
				!ObjectUtils.equals(startDate, other.startDate) ||
				!ObjectUtils.equals(getModifiedDate(), other.getModifiedDate()) ||
				reccurenceValNotEqual(startReccurenceTime, other.startReccurenceTime) ||
				reccurenceValNotEqual(expireReccurenceTime, other.expireReccurenceTime) ||
				reccurenceValNotEqual(selectedReccurenceDays, other.selectedReccurenceDays) ||
				getPlayOnlyOnEvent() != other.getPlayOnlyOnEvent() || 
				Boolean.TRUE.equals(this.contentChanged) ||
				AppContext.TEST_FORCE_CACHED_RELOAD
		)
			return true;
		return false;
	}
	
	// null and -1 are treated as the same value
	private boolean reccurenceValNotEqual(Integer a, Integer b) {
		// For example, (null, -1) and (5, 5) give false, while (-1, 5) gives true.
		return 
				!ObjectUtils.equals(a, b) && 
				!(ObjectUtils.equals(a, null) && ObjectUtils.equals(b, -1)) &&
				!(ObjectUtils.equals(a, -1) && ObjectUtils.equals(b, null));
	}

	/**
	 * For example, creative key "K1" and order key "3" give "K1_3".
	 */
	public String getItemId() {
		return getCreativeKey() + "_" + orderKey;
	}
	
	/**
	 * Unlike modified, this compares the raw modified values, so null against 0 counts as a
	 * change.
	 */
	public boolean contentModified(PlaylistItem<?> other) {
		if(other == this)
			return false;
		if(other == null || !ObjectUtils.equals(modified, other.modified) || Boolean.TRUE.equals(this.contentChanged))
			return true;
		return false;
	}

	public long getModifiedDate() {
		return modified != null ? modified : 0L;
	}
	
	/**
	 * Uses the creative key directly and ignores the reference key, unlike getCreativeKey.
	 */
	public String getMediaKey() {
		return creativeKey; 
	}

	public IAppContext getAppContext() {
		return AppContext.getInstance();
	}

	public String getDisplayName() {
		return creativeLabel == null ? "Item " + getOrderKey() : creativeLabel;
	}

	/**
	 * All three checks must pass for the item to play.
	 */
	public boolean isAllowedToPlay() {
		boolean allowed = StringDateUtil.isCurrentDateBeetwen(startDate, expireDate);
		boolean withinTime = StringDateUtil.isCurrentTimeWithinRecurrenceTime(startReccurenceTime, expireReccurenceTime);
		boolean withinDays = StringDateUtil.isCurrentDayWithinSelectedDays(selectedReccurenceDays);
		return allowed && withinTime && withinDays;
	}

	private Map<String, String> getCreativeProperties() {
		if(creativePropertyMap == null) {
			creativePropertyMap = new HashMap<String, String>();
			if(creativeProperties != null) {
				// For example, "a=1,b,c=x=y" maps a to "1", b to null and c to "x=y". The limit of
				// 2 keeps later '=' in the value, duplicate keys keep the last value, and nothing
				// is trimmed.
				String[] props = creativeProperties.split(",");
				for(String pair : props) {
					String[] kv = pair.split("=", 2);
					if(kv.length > 0) {
						String key = kv[0];
						String val = kv.length > 1 ? kv[1] : null;
						creativePropertyMap.put(key, val);
					}
				}
			}
		}
		return creativePropertyMap;
	}

	public String getCreativeProperty(String key) {
		String val = null;
		// Without a property string, null is returned without building the map.
		if(creativeProperties != null) {
			val = getCreativeProperties().get(key);
		}
		return val;
	}

	public Long getCreativeLongProperty(String key) {
		String val = null;
		if(creativeProperties != null) {
			val = getCreativeProperties().get(key);
		}
		Long longVal = null;
		// A blank or missing value gives null, and an unparseable one is logged and also gives
		// null.
		if(!StringUtils.isBlank(val)) {
			try {
				longVal = Long.parseLong(val);
			} catch (Exception ex) {
				logWarning("can't parse " + key + " from " + val);
			}
		}
		return longVal;
	}

	
	public ScreenModel getScreen() {
		return screen;
	}
	
	public List<String> getEventTypesList() {
		return eventTypesList;
	}

	public String getCreativeLabel() {
		return creativeLabel;
	}

	public Boolean getPlayOnlyOnEvent() {
		return (playOnlyOnEvent == null) ? false : playOnlyOnEvent;
	}

	public Boolean getIgnoreEventsWhilePlaying() {
		return (ignoreEventsWhilePlaying == null) ? false : ignoreEventsWhilePlaying;
	}
	
	public int getSlidePriority() {
		return slidePriority;
	}
	
	WebPopupData touchPopup;
	public WebPopupData getTouchPopup() {
		// The popup is cached once built, but a missing or empty popupUrl returns null each time
		// without caching.
		if(touchPopup == null) {
			String popupUrl = getCreativeProperty("touch.popupUrl");
			if(popupUrl == null || popupUrl.isEmpty())
				return null;
			// Needs the screen set by setup, otherwise this dereferences null.
			popupUrl = screen.transformText(popupUrl);
			String strDismissUrlPattern = getCreativeProperty("touch.dismissUrlPattern");
			Pattern dismissUrlPattern = null;
			// A missing pattern property makes compile throw, which is caught and logged, leaving
			// the pattern null.
			try {
				dismissUrlPattern = Pattern.compile(strDismissUrlPattern);
			} catch (Exception e) {
				logWarning("can't parse touch.dismissUrlPattern from " + strDismissUrlPattern, e);
			}
			// These delays are in seconds; WebPopupData converts them to milliseconds.
			Long dismissDelay = getCreativeLongProperty("touch.dismissDelay");
			Long dismissUrlDelay = getCreativeLongProperty("touch.dismissUrlDelay");
			touchPopup = new WebPopupData(popupUrl, dismissDelay, dismissUrlPattern, dismissUrlDelay);
		}
		return touchPopup;
	}

	public ScaleAlignment getScaleTypeX() {
		String val = getCreativeProperty("displayAlignH");
		return ScaleAlignment.getAlignH(val);
	}

	public ScaleAlignment getScaleTypeY() {
		String val = getCreativeProperty("displayAlignV");
		return ScaleAlignment.getAlignV(val);
	}

	public String formatItemLog() {
		StringBuilder b = new StringBuilder();
		// These date strings act as open bounds and are left out of the log.
		if(!StringUtils.isBlank(this.startDate) && !"0000-00-00 00:00:00".equals(this.startDate)) {
			b.append(" start=");
			b.append(FastDateFormat.getInstance("dd/MM/yy HH::mm:ss").format(StringDateUtil.stringToDate(this.startDate)));
		}
		if(!StringUtils.isBlank(this.expireDate) && !"9999-12-30 00:00:00".equals(this.expireDate)) {
			b.append(" expir=");
			b.append(FastDateFormat.getInstance("dd/MM/yy HH::mm:ss").format(StringDateUtil.stringToDate(this.expireDate)));
		}
		// Recurrence times are seconds into the day, and zero is left out.
		if(startReccurenceTime != null && startReccurenceTime != 0) {
			Date d = StringDateUtil.secToDayTime(startReccurenceTime);
			b.append(" rec.start=");
			b.append(FastDateFormat.getInstance("HH::mm:ss").format(d));
		}
		if(expireReccurenceTime != null && expireReccurenceTime != 0) {
			Date d = StringDateUtil.secToDayTime(expireReccurenceTime);
			b.append(" rec.expir=");
			b.append(FastDateFormat.getInstance("HH::mm:ss").format(d));
		}
		String days = "";
		// Bit i set means day index i; for example, 5 (binary 101) gives "0,2,".
		if(selectedReccurenceDays != null) {
			for(int i = 0; i < 7; i++)
				if((selectedReccurenceDays & (1 << i)) != 0)
					days += i + ",";
		}
		if(!StringUtils.isBlank(days)) {
			b.append(" rec.days=(");
			b.append(days);
			// Drops the trailing comma, giving "(0,2)".
			b.setLength(b.length() - 1);
			b.append(")");
		}
		// A null label is printed as "null".
		return getCreativeLabel() + b.toString();
	}

	/**
	 * No-op here; MediaItem overrides it for items with a file to load.
	 */
	@Override
	public void activateUpdate() {
		
	}

	@Override
	public void activateUpdateIfExpired() {
		
	}				
	
	/**
	 * Requires a screen with a playlist, set through setup.
	 */
	public void onSkipCreative(String reason) {
		getScreen().getPlaylist().onSkipCreative(this, reason);
	}

	/**
	 * Null means the item reports no reason to be skipped.
	 */
	public String getSkipReason() {
		return null;
	}

}
