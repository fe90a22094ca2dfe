package com.galrilor.airindex.data;

import com.galrilor.airindex.model.WeatherRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.api.BaseResponse;

/**
 * A place's weather now, by the hour and by the day, as the backend answers it.
 */
public class WeatherResult extends BaseResponse {
    private WeatherRecord current;
    private final ArrayList hourly = new ArrayList();
    private final ArrayList daily = new ArrayList();

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        current = new WeatherRecord(json.getJSONObject("weather_latest"));
        JSONObject forecast = json.optJSONObject("weather_forecast");
        if (forecast != null) {
            add(hourly, forecast.optJSONArray("hourly"));
            add(daily, forecast.optJSONArray("daily"));
        }
        status = SUCCESS;
    }

    private static void add(ArrayList records, JSONArray list) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) records.add(new WeatherRecord(list.getJSONObject(i)));
    }

    public WeatherRecord getCurrent() {
        return current;
    }

    public ArrayList getHourly() {
        return hourly;
    }

    public ArrayList getDaily() {
        return daily;
    }
}
