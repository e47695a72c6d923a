/*
 * Always returns the backend weather service, one new instance per call.
 */
package com.evbetia.player.model.widget.weather;

import com.evbetia.player.app.conf.IAppContext;

public class WeatherServiceFactory {

	public IWeatherService createWeatherService(IAppContext appContext) {
		return new BackendWeatherService(appContext);
	}
}
