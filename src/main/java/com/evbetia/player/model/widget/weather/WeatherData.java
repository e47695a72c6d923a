package com.evbetia.player.model.widget.weather;

/**
 * The weather of one day at one place, as shown by the weather widget. conditionCode 0 means
 * no data (N/A).
 */
public class WeatherData {
	public int conditionCode;
	public String title;
	public String condition;
	public int temperature_c;
	public int temperature_f;
	public int humidity;
	public int visibility_km;
	public int visibility_mi;
	public String conditionsLabel;
	public String humidityLabel;
	public String visibilityLabel;
	/**
	 * Url of the condition icon.
	 */
	public String image;
	/**
	 * Local path of the downloaded condition icon.
	 */
	public String imagePath;
	/**
	 * When the data was downloaded, epoch ms.
	 */
	public long loadTime;
}
