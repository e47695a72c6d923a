/*
 * Fetches one day's weather from the content backend. getUrl builds the forecast request for a
 * location. parseData reads the JSON answer with Gson into the Forecast and Day shapes, picks the
 * requested day and fills a WeatherData with derived Fahrenheit and miles, fixed English labels
 * and the icon url. The only state is the app context, which supplies the server url for both the
 * forecast and the icons.
 */
package com.evbetia.player.model.widget.weather;

import com.google.gson.annotations.SerializedName;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Weather from the content backend, as JSON:
 * GET {server}PlayerBackend/weather/forecast?location=<query>&days=<days>&key=<creative key> answers
 * {"location":"London","days":[{"date":"2026-12-16","code":28,"condition":"Mostly Cloudy",
 * "temp_c":8,"humidity":81,"visibility_km":10},...]}, today first. Fahrenheit and miles are
 * computed. The icon of a condition is {server}PlayerBackend/weather/icons/<code>.png; code 0 is
 * N/A.
 */
public class BackendWeatherService implements IWeatherService {
	private static final String SERVICE_PATH = "PlayerBackend/weather/";

	final IAppContext appContext;

	public BackendWeatherService(IAppContext appContext) {
		this.appContext = appContext;
	}

	@Override
	public String getId() {
		return "backend";
	}

	@Override
	public String getUrl(LocationData location, String rootKey, int days) {
		// Only the location query is URL-encoded; days and rootKey are appended as given.
		return appContext.getServerUrl(SERVICE_PATH + "forecast?location=" + Strings.encodeUrl(location.getQuery()) + "&days=" + days + "&key=" + rootKey);
	}

	@Override
	public WeatherData parseData(InputStream in, LocationData location, int days) throws Exception {
		Forecast forecast = Strings.GSON.fromJson(new InputStreamReader(in, Strings.UTF8), Forecast.class);
		// days counts today as 1, so the wanted day is days - 1; 0 also means today.
		int index = Math.max(days - 1, 0);
		// E.g. days 3 gives index 2 and needs at least three entries; a null body, a missing days
		// list or too few entries throw IOException rather than showing a wrong day.
		if (forecast == null || forecast.days == null || forecast.days.size() <= index) {
			throw new IOException("no weather data for day +" + index + " at " + location.getQuery());
		}
		Day day = forecast.days.get(index);

		WeatherData data = new WeatherData();
		// A field missing from the day keeps Gson's default of 0, so an absent code reads as N/A.
		data.conditionCode = day.code;
		data.condition = day.condition;
		// The backend's location name wins over the query, and a day after today adds its date
		// after a comma.
		data.title = (forecast.location != null ? forecast.location : location.getQuery()) + (index > 0 && day.date != null ? ", " + day.date : "");
		data.temperature_c = day.temperatureC;
		// e.g. 8 °C gives 46 °F, and 10 km gives 6 mi
		data.temperature_f = Math.round(day.temperatureC * 9 / 5f + 32);
		data.humidity = day.humidity;
		data.visibility_km = day.visibilityKm;
		data.visibility_mi = Math.round(day.visibilityKm * 0.621371f);
		data.conditionsLabel = "Conditions";
		data.humidityLabel = "Humidity";
		data.visibilityLabel = "Visibility";
		data.image = appContext.getServerUrl(SERVICE_PATH + "icons/" + day.code + ".png");
		return data;
	}

	private static class Forecast {
		@SerializedName("location")
		String location;
		@SerializedName("days")
		List<Day> days;
	}

	private static class Day {
		@SerializedName("date")
		String date;
		@SerializedName("code")
		int code;
		@SerializedName("condition")
		String condition;
		@SerializedName("temp_c")
		int temperatureC;
		@SerializedName("humidity")
		int humidity;
		@SerializedName("visibility_km")
		int visibilityKm;
	}
}
