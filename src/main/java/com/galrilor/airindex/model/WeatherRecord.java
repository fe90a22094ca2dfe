package com.galrilor.airindex.model;

import org.json.JSONObject;

/**
 * One weather reading of the older weather screen: now, one hour or one day.
 */
public class WeatherRecord {
    public String condition;
    public int temperature;
    public int feelsLike;
    public int highTemp;
    public int lowTemp;
    public String humidity;
    public String visibility;
    public double windSpeed;
    public int windDirection;
    public String iconCode;
    /** "yyyy-MM-dd HH:mm". */
    public String time;

    public WeatherRecord(JSONObject json) {
        condition = json.optString("weather");
        temperature = json.optInt("temp_c", json.optInt("high"));
        feelsLike = json.optInt("feels_like_c", temperature);
        highTemp = json.optInt("high", temperature);
        lowTemp = json.optInt("low", temperature);
        humidity = json.optString("humidity");
        visibility = json.optString("visibility_km");
        windSpeed = json.optDouble("wind_kph", 0);
        windDirection = json.optInt("wind_degrees");
        iconCode = json.optString("icon");
        time = json.optString("time");
    }
}
