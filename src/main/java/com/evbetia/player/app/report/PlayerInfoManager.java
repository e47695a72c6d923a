/*
 * init must run first: it creates the storage directory and reloads both cached entries, which
 * stay null when nothing is stored or a file cannot be read. Callers ask for the current info or
 * update and get null when it matches the cached one and no force flag is set. After an upload,
 * the setLastUploaded methods record the entry, save it to disk and clear the flags. Every read
 * and write of a cache file runs under the cache manager's write lock for that id.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.impl.MonitorEntryParser;
import com.evbetia.collector.data.impl.MonitorPlayerInfo;
import com.evbetia.collector.data.impl.MonitorPlayerUpdate;
import com.evbetia.collector.data.impl.ReportEntryReader;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IDependenciesProvider;
import com.evbetia.player.app.conf.IPlayerInfo;

import java.io.File;
import java.io.PrintWriter;

/**
 * Keeps the last uploaded player info and player update, persisted under monitor/info,
 * and builds new ones only when they changed or an upload is forced.
 */
public class PlayerInfoManager {

	public static final String MONITOR_INFO_DIR = "monitor/info";

	/**
	 * Also the file name under monitor/info.
	 */
	final String lastInfoCacheId = "monitpr.lastInfo";
	final String lastUpdateCacheId = "monitor.lastUpdate";

	File reportStorage;

	/**
	 * The setters keep these two flags from both being true: forcing info clears the update flag,
	 * and the update flag cannot be raised while info is forced.
	 */
	boolean updateForce = false;
	boolean infoForce = false;

	IMonitorPlayerInfo lastInfo;
	IMonitorPlayerUpdate lastUpdate;

	public PlayerInfoManager() {
	}

	public void init() {
		this.reportStorage = new File(AppContext.getInstance().getStorageDirectory(), MONITOR_INFO_DIR);
		this.reportStorage.mkdirs();
		this.lastInfo = loadLastInfo();
		this.lastUpdate = loadLastUpdate();
	}

	public boolean hasUploadedPlayerInfo() {
		return lastInfo != null;
	}

	public boolean getInfoForced() {
		return this.infoForce;
	}

	protected void setInfoForced(boolean force) {
		this.infoForce = force;
		if (force) {
			this.updateForce = false;
		}
	}

	public boolean getUpdateForced() {
		return this.updateForce;
	}

	protected void setUpdateForced(boolean force) {
		// Info takes precedence: while info is forced, updateForce stays false whatever value is
		// passed.
		if (!infoForce) {
			this.updateForce = force;
		} else {
			this.updateForce = false;
		}
	}

	protected IMonitorPlayerInfo getLastPlayerInfoIfChanged() {
		IMonitorPlayerInfo newInfo = getPlayerInfo();
		// New info is compared with nonUpdateEquals rather than equals. The fresh info is returned
		// on first run, when it has changed, or when forced.
		if (this.lastInfo == null || !newInfo.nonUpdateEquals(lastInfo) || getInfoForced()) {
			return newInfo;
		} else {
			return null;
		}
	}

	protected IMonitorPlayerUpdate getLastPlayerUpdateIfChanged() {
		IMonitorPlayerUpdate newUpdate = getPlayerUpdate();
		if (this.lastUpdate == null || !newUpdate.equals(this.lastUpdate) || getUpdateForced()) {
			return newUpdate;
		} else {
			return null;
		}
	}

	protected void setLastUploadedPlayerInfo(IMonitorPlayerInfo info) {
		this.lastInfo = info;
		if (lastInfo != null) {
			saveEntity(lastInfo, lastInfoCacheId);
		} else {
			this.lastInfo = null;
		}
		// Clearing both flags after an upload means the next check returns null until something
		// changes or a force is set again.
		setInfoForced(false);
		setUpdateForced(false);
	}

	protected void setLastUploadedPlayerUpdate(IMonitorPlayerUpdate update) {
		this.lastUpdate = update;
		// The result of saveEntity is not checked, so lastUpdate is set in memory even when
		// writing the file fails.
		saveEntity(lastUpdate, lastUpdateCacheId);
		setUpdateForced(false);
	}

	public IMonitorPlayerInfo getPlayerInfo() {
		IAppContext app = AppContext.getInstance();
		IPlayerInfo info = app.getPlayerInfo();
		// Built fresh from the app context on every call, with the screen key, player status JSON
		// and custom extra info taken from the shared store.
		return new MonitorPlayerInfo(info.getPlayerId(), info.getPlayerName(), app.getSharedStore().getScreenKey(),
				info.getDeviceName(), info.getOsName(), info.getOsVersion(), info.getPlayerVersion(),
				info.getPlayerBrand(), info.getPlayerType(),
				info.getAddressInfo(), app.getPlayerStatus().getPlayerStatusJson(), app.getSharedStore().getCustomExtraInfo());
	}

	public IMonitorPlayerUpdate getPlayerUpdate() {
		IAppContext app = AppContext.getInstance();
		IPlayerInfo info = app.getPlayerInfo();
		// A smaller snapshot than getPlayerInfo: ids, screen key, address info and status JSON
		// only.
		return new MonitorPlayerUpdate(info.getPlayerId(), info.getPlayerName(),
				app.getSharedStore().getScreenKey(), info.getAddressInfo(),
                app.getPlayerStatus().getPlayerStatusJson());
	}

	public String getPlayerState() {
		return AppContext.getInstance().getPlayerStatus().getPlayState().toString();
	}


	/**
	 * setLastUploadedPlayerInfo also passes IMonitorPlayerInfo here, so that type must be
	 * assignable to this parameter. The write lock is always released, and any exception while
	 * writing is logged and returns false.
	 */
	protected boolean saveEntity(IMonitorPlayerUpdate info, String cacheId) {
		IDependenciesProvider app = AppContext.getInstance();
		app.getCacheManager().lockWrite(cacheId);
		try {
            File file = new File(reportStorage, cacheId);
			try {
				// PrintWriter creates or truncates the file, and the inner finally closes it on
				// both success and failure.
				PrintWriter writer = new PrintWriter(file);
				try {
					info.writeReportEntry(writer);
					return true;
				} finally {
					writer.close();
				}
			} catch (Exception e) {
				AppContext.logger().wtf(this, "error serializing entity", e);
				return false;
			}
		} finally {
			app.getCacheManager().unlockWrite(cacheId);
		}
	}

	protected IMonitorPlayerInfo loadLastInfo() {
		IReportEntry entry = loadEntity(lastInfoCacheId);
		if (entry == null) {
			AppContext.logger().warn(this, "no last entry for monitor player info");
			return null;
		}
		if (!(entry instanceof IMonitorPlayerInfo)) {
			AppContext.logger().wtf(this, "unexpected type " + entry);
			return null;
		}
		return (IMonitorPlayerInfo) entry;
	}

	protected IMonitorPlayerUpdate loadLastUpdate() {
		IReportEntry entry = loadEntity(lastUpdateCacheId);
		if (entry == null) {
			AppContext.logger().warn(this, "no last entry for monitor player update");
			return null;
		}
		if (!(entry instanceof IMonitorPlayerUpdate)) {
			AppContext.logger().wtf(this, "unexpected type " + entry);
			return null;
		}
		return (IMonitorPlayerUpdate) entry;
	}

	protected IReportEntry loadEntity(String cacheId) {
		IDependenciesProvider app = AppContext.getInstance();
		// Loading takes the same write lock as saving, so a read never overlaps a write of the
		// same id.
		app.getCacheManager().lockWrite(cacheId);
		try {
            File file = new File(reportStorage, cacheId);
			// A missing file, a read error and a failed parse all return null; errors while
			// closing the reader are ignored.
			if (file.exists()) {
				ReportEntryReader reader = null;
				try {
					reader = new ReportEntryReader(file, new MonitorEntryParser(), false);
					return reader.readEntry();
				} catch (Exception e) {
					AppContext.logger().wtf(this, "error deserializing entity", e);
					return null;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception e2) {
						}
					}
				}
			} else {
				return null;
			}
		} finally {
			app.getCacheManager().unlockWrite(cacheId);
		}
	}
}
