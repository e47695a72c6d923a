/*
 * Downloads weather JSON for one location into the content cache through an
 * HttpBinaryUpdateHandler, then parses it from that cache into display text and a cached condition
 * image path. init builds the handler once and sets the first refresh from the cache file's age.
 * The forecast length is the longest "+<days>" date among sibling weather widgets with the same
 * location id, so they share one URL and cache entry. Each successful load runs
 * WeatherLoadHandler, which calls updateWeather, then loadWeather, then setWeather, and an update
 * is dispatched only when the shown content changed. weatherContent is both the displayed entry
 * and the lock guarding imageLoader.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.weather.IWeatherService;
import com.evbetia.player.model.widget.weather.LocationData;
import com.evbetia.player.model.widget.weather.WeatherData;
import com.evbetia.player.model.widget.weather.WeatherServiceFactory;
import com.evbetia.player.util.TimeProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.lang.StringUtils;

public class WeatherWidgetModel extends WidgetModel<WeatherWidgetModel> {
	// not exposed fields
	private String cacheName = null;
	/**
	 * Forecast day count put into the request URL and the cache name; computed once in init.
	 */
	private int locationForecastDays = 0;
	/**
	 * Regular refresh: 90 minutes, i.e. 5,400,000 ms.
	 */
	private static final int REFRESH_PERIOD = 90 * 60 * 1000;
	/**
	 * Cached data older than 2 hours is shown as N/A instead of the stale values.
	 */
	private static final int NA_PERIOD = 2 * 60 * 60 * 1000;
	/**
	 * 2-minute interval used while the host can't be resolved, and the floor for the first delay
	 * after init.
	 */
	private static final int OFFLINE_REFRESH_PERIOD = 2 * 60 * 1000;
	@Expose
	private LocationData location;
	/**
	 * getForecastDays turns null into 0 and "+0" into 1.
	 */
	@Expose
	private String date; // +<days>
	@Expose
	private TextFormatData textFormatForTitle;
	@Expose
	private TextFormatData textFormatForContent;
	@Expose
	private boolean showClouds;
	@Expose
	private boolean showHumidity;
	@Expose
	private boolean showVisibility;
	/**
	 * "celcius", "fahrenheit" or "celciusAndFahrenheit" as spelled here; any other value shows no
	 * temperature and no visibility figures.
	 */
	@Expose
	private String temperatureType;
	/**
	 * Holds the content last shown and is the monitor for imageLoader too, so readers never see a
	 * half-updated entry.
	 */
	private WeatherEntry weatherContent = new WeatherEntry();
	/**
	 * Non-null only while loadImage is downloading, so terminate and getLoadingElements can reach
	 * the running download.
	 */
	HttpBinaryUpdateHandler<InternalElement> imageLoader;
	IWeatherService weatherService;
	
	/**
	 * Snapshot of the displayed weather; the copy constructor copies the three references so
	 * callers get a consistent triple.
	 */
	public static class WeatherEntry {
		public CharSequence titleContent;
		public CharSequence textContent;
		public String titleImagePath;
		public WeatherEntry() {}
		public WeatherEntry(WeatherEntry copy) {
			this.titleContent = copy.titleContent;
			this.textContent = copy.textContent;
			this.titleImagePath = copy.titleImagePath;
		}
	}
	
	public TextFormatData getTitleFormat() {
		return textFormatForTitle;
	}
	public TextFormatData getTextFormat() {
		return textFormatForContent;
	}

	
	/**
	 * Takes the maximum over this widget's date and every WeatherWidgetModel among the root's
	 * children with the same location id. Example: own "+1" gives 2 and a sibling "+3" gives 4, so
	 * the result is 4 and both widgets request and cache the same 4-day data.
	 */
	private int getLocationForecastDays() {
		String locId = location.getId();
		int res = getForecastDays(date);
		for (WidgetModel<?> wm : getRoot().getChildren()) {
			if (wm instanceof WeatherWidgetModel) {
				WeatherWidgetModel wwm = (WeatherWidgetModel) wm;
				if (wwm.location.getId().equals(locId)) {
					res = Math.max(res, getForecastDays(wwm.date));
				}
			}
		}
		return res;
	}
	
	/**
	 * Accepts only "+" followed by digits, for example "+2" gives 3 because the current day is
	 * counted; "2" or "+x" throws IllegalArgumentException.
	 */
	private static int getForecastDays(String modelDate) {
		if (modelDate == null) return 0;
		if (!modelDate.matches("\\+[0-9]+")) throw new IllegalArgumentException("date expected format: +<days>, actual date: " + modelDate);
		return Integer.parseInt(modelDate.substring(1)) + 1; // plus current day
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void init(int order) {
		super.init(order);
		// Only the first init builds the service, cache name and handler; later calls keep the
		// existing handler.
		if (getUpdateHandler() == null) {
			locationForecastDays = getLocationForecastDays();
			weatherService = new WeatherServiceFactory().createWeatherService(appContext);
			// Service id, hashed location query and day count make up the path, so widgets asking
			// for different day counts use separate files.
			cacheName = "weather" + File.separator + weatherService.getId() + File.separator 
				+ HttpBinaryUpdateHandler.createCacheName(location.getQuery()) + "_" + locationForecastDays;
			imagesCacheDir = "weather/" + weatherService.getId() + "/images";
			HttpBinaryUpdateHandler<WeatherWidgetModel> hbh = 
				new HttpBinaryUpdateHandler<WeatherWidgetModel>(this, getUrl(), cacheName, true, new JsonHttpResponseValidator(null)) {
					// The handler only downloads; reading happens in loadWeather so parsing and
					// the staleness check always use the file on disk.
					@Override
					protected boolean loadFromCache() {
						// the cache is read directly in loadWeather
						return true;
					}
					// A host that can't be resolved switches to the 2-minute interval; any other
					// error brings back the 90-minute one. Both then defer to the base handling.
					@Override
					protected boolean onLoadError(Exception e) {
						// short update interval for OFFLINE_REFRESH_PERIOD on UnknownHostException
						if (e instanceof UnknownHostException) {
							if (getUpdateInterval() != OFFLINE_REFRESH_PERIOD) {
								restartUpdateInterval(OFFLINE_REFRESH_PERIOD);
							}
						} else {
							WeatherWidgetModel.this.restoreUpdateInterval();
						}
						return super.onLoadError(e);
					}
				};
			setUpdateHandler(hbh);
			
			// Modification time of the cached download, or 0 when nothing is cached yet.
			long statusTime = 0L;
			{
				File cached = AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
				statusTime = cached == null ? 0L : cached.lastModified();
			}
			
			if (statusTime > 0L) {
				// set update time relative to cache time
				int delay = (int) Math.max(OFFLINE_REFRESH_PERIOD, REFRESH_PERIOD - (TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime() - statusTime));
				delay = Math.max(OFFLINE_REFRESH_PERIOD, delay);
				logDebug("setting weather update in " + delay+"ms");
				setUpdateInterval(delay);
			} else {
				setUpdateInterval(REFRESH_PERIOD);
			}
			
			// Failed downloads are not retried by the handler; onLoadError's interval changes
			// decide when the next attempt happens.
			hbh.setRetryDownloadsEnabled(false);
			hbh.setOnLoadSuccessHandler(new WeatherLoadHandler());
		}
	}
	
	/**
	 * Both formats are defaulted before super.setup, so neither is null when the model scale is
	 * applied to them afterwards.
	 */
	@Override
	public void setup(RootWidgetModel rootModel, ContainerWidgetModel<?> parent) {
		// default formats when none are set
		if (textFormatForTitle == null) textFormatForTitle = new TextFormatData();
		if (textFormatForContent == null) textFormatForContent = new TextFormatData();
		super.setup(rootModel, parent);
		TextFormatData.setScale(getModelScale(), textFormatForTitle, textFormatForContent);
	}
	
	/**
	 * Restarts the timer only when the interval actually differs, so a running 90-minute countdown
	 * is left alone.
	 */
	private void restoreUpdateInterval() {
		if (getUpdateInterval() != REFRESH_PERIOD) {
			restartUpdateInterval(REFRESH_PERIOD);
		}
	}

	/**
	 * Needs weatherService, so it may only be called after init has set it.
	 */
	private String getUrl() {
		return weatherService.getUrl(location, getRoot().getKey(), locationForecastDays);
	}
	
	/**
	 * Copies under the lock so a concurrent setWeather can't mix old and new fields.
	 */
	public WeatherEntry getWeatherContent() {
		synchronized (weatherContent) {
			return new WeatherEntry(weatherContent);
		}
	}
	
	/**
	 * Returns false for null data or for content equal to what is shown. conditionCode 0 produces
	 * title "N/A" with empty content. Example with both units, temperature_c 20 and temperature_f
	 * 68: the second title line is "20°C (68°F)".
	 */
	private boolean setWeather(WeatherData data) {
		if (data == null) return false;
		
		StringBuilder title = new StringBuilder();
		StringBuilder content = new StringBuilder();

		if (data.conditionCode != 0) {
			title.append(data.title);
			title.append('\n');
			
			boolean showMetric = "celciusAndFahrenheit".equals(temperatureType);
			boolean showCelc = showMetric || "celcius".equals(temperatureType);
			boolean showFar = showMetric || "fahrenheit".equals(temperatureType);
			
			if (showCelc) {
				title.append(Integer.toString(data.temperature_c));
				title.append("°C");
			}
			if (showFar) {
				if (showCelc) title.append(" (");
				title.append(Integer.toString(data.temperature_f));
				title.append("°F");
				if (showCelc) title.append(")");
			}
			
			if (showClouds) {
				content.append(data.conditionsLabel + ": ");
				content.append(data.condition);
			}
			if (showHumidity) {
				if (showClouds) content.append("\n");				
				content.append(data.humidityLabel + ": ");
				content.append(Integer.toString(data.humidity));
				content.append("%");
			}
			// Visibility units follow the temperature choice, so "celcius" shows km only and both
			// units show "km (mi)".
			if (showVisibility) {
				if (showClouds || showHumidity) content.append("\n");
				content.append(data.visibilityLabel + ": ");
				if (showCelc) {
					content.append(Integer.toString(data.visibility_km));
					content.append(" km");
				}
				if (showFar) {
					if (showCelc) content.append(" (");
					content.append(Integer.toString(data.visibility_mi));
					content.append(" mi");
					if (showCelc) content.append(")");
				}
			}
		} else {
			title.append("N/A");
		}

		// All three parts must match the current entry for an unchanged result; a new image path
		// alone still counts as a change.
		synchronized (weatherContent) {
			if (weatherContent.textContent != null && content.toString().equals(weatherContent.textContent.toString())
					&& weatherContent.titleContent != null && title.toString().equals(weatherContent.titleContent.toString())
					&& StringUtils.equals(data.imagePath, weatherContent.titleImagePath)) {
				return false;
			}
			
			// Fresh builders are made on each call, so the stored ones are not modified after this
			// point.
			weatherContent.textContent = content;
			weatherContent.titleContent = title;
			weatherContent.titleImagePath = data.imagePath;
		}
		return true;
	}
	
	@Override
	public boolean isLoadComplete() {
		return super.isLoadComplete();
	}
	
	/**
	 * A changed entry dispatches an update; otherwise only a debug line is logged.
	 */
	private void updateWeather() {
		if (setWeather(loadWeather())) {
			dispatchUpdate(258);
		} else {
			if (isLogDebug()) logDebug("weather '"+getUrl()+ "' not changed");				
		}
	}
	
	/**
	 * Reads the cache under a read lock, and any error is logged and turned into a warning.
	 * Missing, unparsable or stale data becomes an N/A placeholder, so the result is never null.
	 * The condition image and the "0.png" image are then fetched.
	 */
	private WeatherData loadWeather() {
		IContentCacheManager ccm = AppContext.getInstance().getCacheManager();
		InputStream in = null;
		// The lock is taken before the try and released in finally, so it is released even when
		// opening or parsing fails.
		ccm.lockRead(cacheName);
		WeatherData res = null;
		try {
			// ! check cache directly
			File cached = ccm.getCachedFile(cacheName);
			in = new BufferedInputStream(new FileInputStream(cached));
			long statusTime = cached.lastModified();
			res = weatherService.parseData(in, location, getForecastDays(date));
			res.loadTime = statusTime;
		} catch (Exception e) {
			logError("error parsing weather", e);
			// A missing cache file means no download has succeeded yet, reported as a failed
			// download rather than a file error.
			if (e instanceof FileNotFoundException) {
				dispatchWarning("error loading weather", new Exception("data download failed"));
			} else {
				dispatchWarning("error loading weather", e);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) {
					// ignore
				}
			}
			ccm.unlockRead(cacheName);
		}
		// current - check load date
		if (res != null && (TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime() - res.loadTime) > NA_PERIOD) {
			logDebug("data is old, setting N/A");
			res = null;
		}
		if (res == null) {
			// show N/A
			res = new WeatherData();
			res.condition = "N/A";
			res.conditionCode = 0;
			res.image = "0.png";
			res.loadTime = com.evbetia.player.util.TimeProvider.currentTimeMillis();
		}
		// load the condition image and make sure the N/A image is cached too
		
		{
			// Null when the image couldn't be cached.
			res.imagePath = loadImage(res.image, res.condition);
			// Swaps the file name for "0.png" under the same prefix, e.g. ".../icons/12.png" gives
			// ".../icons/0.png". This keeps the N/A image cached before it is needed.
			String newImage = new File(res.image).getName();
			String oldImage = res.image.substring(0, res.image.length() - newImage.length()) + "0.png";
			loadImage(oldImage, "N/A");
		}
			
		return res;		
	}
	
	/**
	 * Runs the download, then returns the absolute path of the cached file, or null. The loader is
	 * published in imageLoader under the lock while it runs and cleared afterwards.
	 */
	private String loadImage(String image, String condition) {
		IContentCacheManager ccm = AppContext.getInstance().getCacheManager();
		String res = null;
		String cacheName = getImageCachePath(image);
		InternalElement ie = new InternalElement(getDisplayName() + " " + condition + " image");
		HttpBinaryUpdateHandler<InternalElement> loader;
		synchronized (weatherContent) {
			loader = imageLoader = new HttpBinaryUpdateHandler<InternalElement>(ie, image, cacheName, false, null);
		} 
		try {
			// load() swallows download errors: only a file in the cache counts as loaded
			loader.load();
			File cached = ccm.getCachedFileIfExists(loader.getCacheName());
			res = cached != null ? cached.getAbsolutePath() : null;
			logDebug("weather condition image loaded to " + res);
		} catch (Exception e) {
			logError("error loading image " + image, e);
			dispatchWarning("error loading image " + image, e);
		}
		synchronized (weatherContent) {
			imageLoader = null;
		} 
		return res;
	}
	
	/**
	 * Runs after each successful handler load, even without new data. Reparsing the cache lets the
	 * 2-hour staleness check turn old data into N/A.
	 */
	public class WeatherLoadHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<WeatherWidgetModel> {
		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<WeatherWidgetModel> uh, boolean hasData, boolean fallbackToCache) throws UpdateException {
			if (!hasData) {
				// restore the regular update interval
				restoreUpdateInterval();
			}
			uh.getModel().updateWeather();
		}
	}
	
	private String imagesCacheDir;
	String getImageCachePath(String image) {
		return imagesCacheDir + "/" + (new File(image)).getName();
	}
	
	/**
	 * Also stops an image download still in progress.
	 */
	@Override
	public void terminate() {
		super.terminate();
		synchronized (weatherContent) {
			if (imageLoader != null) {
				imageLoader.terminate();
				imageLoader = null;
			}
		}
	}
	
	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadElements) {
		super.getLoadingElements(loadElements);
		synchronized (weatherContent) {
			if (imageLoader != null) {
				loadElements.add(new ModelLoadInfo(imageLoader.getModel()));
			}
		}
	}
	/**
	 * Refreshes the access timestamp of every file under the images directory, with subdirectories
	 * included by DirectoryFileFilter.
	 */
	@Override
	public void markAccessed() {
		super.markAccessed();
		File f = AppContext.getInstance().getCacheManager().getCachedFile(imagesCacheDir);
		if (f.isDirectory()) {
			for (File iff : FileUtils.listFiles(f, FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY)) {
				AppContext.getInstance().getCacheManager().setAccessTimestamp(iff);
			}
		}
	}
	
}
