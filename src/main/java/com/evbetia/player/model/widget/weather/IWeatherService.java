package com.evbetia.player.model.widget.weather;

import java.io.InputStream;

/**
 * A weather source: where the forecast for a location is downloaded from, and how the downloaded
 * data is read.
 */
public interface IWeatherService {

	/**
	 * Names the service; it is part of the cache paths.
	 */
	String getId();

	/**
	 * The url of the forecast for the location covering the given number of days (0 or 1: today
	 * only). rootKey is the key of the creative asking.
	 */
	String getUrl(LocationData location, String rootKey, int days);

	/**
	 * Reads the weather of one day out of downloaded data: days 0 or 1 give today, 3 gives the
	 * day after tomorrow.
	 */
	WeatherData parseData(InputStream in, LocationData location, int days) throws Exception;
}
