/*
 * Collects the player's runtime status: screen and app start times, network-check and
 * playlist-change timestamps, playlist position, activity and play states, plus a download section
 * and an HDMI section. Most fields are volatile and set by callers as events happen, so readers on
 * other threads see the latest value without locking. The set of play-state listeners is guarded
 * by a read/write lock. printStatus renders the timestamps as a text report for the PlayerStatus
 * held by AppContext. getPlayerStatusJson merges the download and HDMI status maps into JSON and
 * caches the result for a minute.
 */
package com.evbetia.player.app.status;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatus;
import com.evbetia.player.app.status.hdmi.HdmiStatus;
import com.evbetia.player.util.TimeProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.ObjectUtils;

public class PlayerStatus implements IStatus {

	public enum ActivityState {
		down, starting, started, finishing
	}
	
	public enum PlayState {
		started, stopped, hang
	}
	
    /**
     * Captured once when the object is built; getAppStartTime turns it into wall-clock time on
     * each call.
     */
    private final long appElapsedStartTime = TimeProvider.elapsedRealtime(); 

	/**
	 * Stored on the elapsed clock, not the wall clock; -1 means setScreenStartTime has not been
	 * called yet.
	 */
	private volatile long screenStartElapsedTime = -1;
	private volatile long screenLastNetCheckTime = -1;
	private volatile long screenLastNetOkTime = -1;
	private volatile long screenLastChangeTime = -1;
    private volatile long playitemLastChangeTime = -1;
    private volatile int playitemIndex = -1;
    private volatile int playlistIndex = -1;
	private volatile long playroundCount = -1;
	private volatile String screenName;
	private volatile String rotatorStatus = null;

	private volatile ActivityState viewerState;
	private volatile ActivityState entryState;
	private volatile PlayState playState;
    
    /**
     * Wall-clock time of the last updateLastPlayingTime call; getPlayState compares against it to
     * detect a hang.
     */
    volatile long lastPlayTime;
    
    List<IPlayStateListener> playstateListeners;
    ReadWriteLock listenersLock;
    
    /**
     * lastStatusJson and lastStatusRequest cache getPlayerStatusJson's result; the interval below
     * is 60,000 ms.
     */
    private String lastStatusJson = null;
    private long lastStatusRequest = 0;
    private final long STATUS_REQUEST_INTERVAL_MILLIS = 1 * 60 * 1000; 
    
	public PlayerStatus() {
	    playstateListeners = new ArrayList<IPlayStateListener>(2);
        listenersLock = new ReentrantReadWriteLock();
		
        viewerState = ActivityState.down;
        entryState = ActivityState.down;
        playState = PlayState.stopped;
        lastPlayTime = 0;
	}


    private DownloadStatus downloadStatus = new DownloadStatus();
	private HdmiStatus hdmiStatus = new HdmiStatus();

	public long getScreenStartTime() {
		// The field is read once into a local so the check and the arithmetic use the same value.
		final long startElapsed = screenStartElapsedTime;
		if(startElapsed < 0) {
			return -1;
		}
		// Converts the elapsed stamp to wall-clock time by subtracting the elapsed gap from now.
		// For example, wall now 1,000,000, elapsed now 50,000 and start 20,000 give 1,000,000 -
		// 30,000 = 970,000.
		return TimeProvider.currentTimeMillis() - (TimeProvider.elapsedRealtime() - startElapsed);
	}
	public void setScreenStartTime() {
		screenStartElapsedTime = TimeProvider.elapsedRealtime();
	}
	public long getScreenLastNetCheckTime() {
		return screenLastNetCheckTime;
	}
	public void setScreenLastNetCheckTime() {
		screenLastNetCheckTime = TimeProvider.currentTimeMillis();
	}
	public long getScreenLastNetOkTime() {
		return screenLastNetOkTime;
	}
	public void setScreenLastNetOkTime() {
		screenLastNetOkTime = TimeProvider.currentTimeMillis();
	}
	public long getScreenLastChangeTime() {
		return screenLastChangeTime;
	}
	public void setScreenLastChangeTime() {
		screenLastChangeTime = TimeProvider.currentTimeMillis();
	}
    public long getPlayItemLastChangeTime() {
        return playitemLastChangeTime;
    }
    public void setPlayItemLastChangeTime() {
        playitemLastChangeTime = TimeProvider.currentTimeMillis();
    }
    public int getPlayItemIndex() {
        return playitemIndex;
    }    
    public int getPlaylistIndex() {
        return playlistIndex;
    }

    
    /**
     * The playlist index comes first, then the item index within it; printStatus prints them as
     * "playlist.item".
     */
    public void setPlayItemIndex(int playlistIndex, int playitemIndex) {
        this.playitemIndex = playitemIndex;
        this.playlistIndex = playlistIndex;
    }
	public long getPlayRoundCount() {
		return playroundCount;
	}
	public void setPlayRoundCount(int count) {
		playroundCount = count;
	}
	public void incrementPlayRoundCount() {
		++playroundCount;
	}



	public long getAppStartTime() {
		return TimeProvider.currentTimeMillis() - (TimeProvider.elapsedRealtime() - appElapsedStartTime);
	}
	
	public synchronized String getScreenName() {
		return screenName;
	}
	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}	
	
	public String getRotatorStatus() {
		return rotatorStatus;
	}
	public void setRotatorStatus(String rotatorStatus) {
		this.rotatorStatus = rotatorStatus;
	}
	
	
	public void printStatus(StringBuilder sb) {
        AppContext ac = AppContext.getInstance();
        ac.printMemoryInfo(sb);
        sb.append("\n");		

        // Reads from the instance held by AppContext, not from this object.
        PlayerStatus ps  = AppContext.getInstance().getPlayerStatus();
		sb.append("Screen: ").append(ps.getScreenName()).append("\n");
		final long nowTime = TimeProvider.currentTimeMillis(); 
		sb.append("Screen uptime: ").append(formatUptime(ps.getScreenStartTime(), nowTime))		
				.append(" ")
				.append("App uptime: ").append(formatUptime(TimeProvider.getUptime(), nowTime))
				.append("\n");
		sb.append("Connection Attempt: ").append(formatLastTime(ps.getScreenLastNetCheckTime()));
		// A connection attempt is flagged as a stall when the gap since the last attempt is more
		// than twice the screen update interval; with an interval of 30,000 the flag appears after
		// 60,000 ms.
		if(nowTime - ps.getScreenLastNetCheckTime() > ac.getScreenUpdateInterval() * 2) {
			sb.append(" (stall!)");
		} else {
			sb.append(" (ok)");
		}			
		sb.append("\n");
		sb.append("Connection Success: ").append(formatLastTime(ps.getScreenLastNetOkTime()));
		if(nowTime - ps.getScreenLastNetOkTime() > ac.getScreenUpdateInterval() * 2) {
			sb.append(" (stall!)");
		} else {
			sb.append(" (ok)");
		}
		sb.append("\n");
		sb.append("Playlist Change: ").append(formatLastTime(ps.getScreenLastChangeTime()));
		// The switch line is printed only once an item change has been recorded; the round is
		// added only when the count has been set to zero or above.
		if(ps.getPlayItemLastChangeTime() > 0) {
	        sb.append("\n");
	        sb.append("Playlist Switch: ").append(formatLastTime(ps.getPlayItemLastChangeTime()));
            if(ps.getPlayItemIndex() >= -1) {
                sb.append(", item #").append(Long.toString(ps.getPlaylistIndex())).append(".").append(Long.toString(ps.getPlayItemIndex()));
	        } else {
	            sb.append(" switch ERROR");
	        }
            if(ps.getPlayRoundCount() >= 0) {
                sb.append(", round ").append(Long.toString(ps.getPlayRoundCount()));
	        }
		}
	}
	
	   
	/**
	 * Treats a non-positive start time as not started and reports the time elapsed since a
	 * positive one.
	 */
	public static String formatUptime(final long uptime, final long nowTime) {
        if(uptime > 0) {
            return formatDurationTime(nowTime - uptime);
        } else {
            return "NONE";
        }
    }
	
    public static String formatLastTime(final long timeValue) {
        if(timeValue > 0) {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat("M/d HH:mm:ss", Locale.getDefault()).format(new Date(timeValue));
        } else {
            return "NONE";
        }
    }
    public static String formatDurationTime(final long durationTime) {
        if(durationTime > 0) {
            StringBuilder sb = new StringBuilder();
        	// Whole days are printed separately because the HH:mm:ss pattern wraps at 24 hours.
        	// For example, 90,061,000 ms is 1 day plus 3,661,000 ms, giving "1d 01:01:01".
        	if(durationTime >= 24 * 60  * 60  * 1000) {
        	    sb.append(durationTime / ( 24 * 60  * 60  * 1000 )).append("d ");
        	}
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            // Formatting in UTC makes the Date behave as a plain duration from the epoch, so no
            // local offset shifts the hours.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));            
            sb.append(format.format(new Date(durationTime)));
            return sb.toString();
        } else {
            return "NONE";
        }
    }
	
	public ActivityState getViewerState() {
		return viewerState;
	}
	public void setViewerState(ActivityState viewerState) {
		this.viewerState = viewerState;
	}
	public ActivityState getEntryState() {
		return entryState;
	}
	public void setEntryState(ActivityState entryState) {
		this.entryState = entryState;
	}
	
	
	public void addPlayStateListener(IPlayStateListener listener) {
        // The write lock keeps additions from overlapping with the listener loop in setPlayState.
        listenersLock.writeLock().lock();
	    try {
	        playstateListeners.add(listener);
	    } finally {
	        listenersLock.writeLock().unlock();
	    }
	}
	
	public void updateLastPlayingTime() {
		lastPlayTime = TimeProvider.currentTimeMillis();
		
	}
	public interface IPlayStateListener {
	    void onPlayStateChange(PlayerStatus ps);
	}
	
	public void setPlayState(PlayerStatus.PlayState playState) {
		// Listeners are notified only on a real change; ObjectUtils.equals also accepts null on
		// either side.
		if(!ObjectUtils.equals(this.playState, playState)) {
			this.playState = playState;
			
	        // Listeners run on the calling thread while this thread holds the read lock, so a
	        // listener must not call addPlayStateListener: a ReentrantReadWriteLock cannot upgrade
	        // read to write.
	        listenersLock.readLock().lock();
	        try {
	            for(IPlayStateListener listener:playstateListeners) {
	                listener.onPlayStateChange(this);
	            }
	        } finally {
	            listenersLock.readLock().unlock();
	        }
	    }
		
	}
	
	//Reports the last set play state, or hang if started but no play was reported for a longer time
	public PlayState getPlayState() {
		// With a 70,000 ms window, a state of started whose last play report is 100 seconds old is
		// reported as hang. Other states are returned unchanged.
		if(TimeProvider.currentTimeMillis() - lastPlayTime < 70 * 1000)
			return playState;
		else
			return (PlayState.started.equals(playState)) ? PlayState.hang : playState;
	}
	
	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}
	
	public HdmiStatus getHdmiStatus() {
		return hdmiStatus;
	}
	
	public String getPlayerStatusJson() {
	    final long nowTime = TimeProvider.currentTimeMillis(); 
	    // The JSON is rebuilt on the first call and after more than a minute since the last
	    // rebuild; calls in between return the cached string.
	    if(lastStatusJson == null || (lastStatusRequest + STATUS_REQUEST_INTERVAL_MILLIS) < nowTime) {
	        lastStatusRequest = nowTime;
	        List<IStatus> list = new LinkedList<IStatus>();
            list.add(downloadStatus);
	        list.add(hdmiStatus);
            HashMap<String, Object> map = new HashMap<String, Object>();
            for(IStatus ds:list) {
                // Sections with a null or empty map are left out, so the JSON can be "{}". Only
                // the download and HDMI sections are included, not this object's own map.
                if(ds.getStatusMap() != null && !ds.getStatusMap().isEmpty()) {
                    map.put(ds.getStatusName(), ds.getStatusMap());
                }
            }
           lastStatusJson = (new Gson()).toJson(map);
	    }
	    return lastStatusJson;        
	}
	
	public String getStatusName() {
	    return "playerStatus";
	}
	
	/**
	 * Returns the status as map. Values may be "simple" elements only.
	 */
	@Override
	public Map<String, Object> getStatusMap() {
	    HashMap<String, Object> map = new HashMap<String, Object>();
	    // Recomputed on each call from the elapsed clock.
	    map.put("appStartTime", getAppStartTime());
	    return map;
	}
	
}
