package com.galrilor.airindex.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The latest readings of a place on the older screens: the index and each pollutant, -1 where the
 * place has no such reading.
 */
public class AirIndex {
    public int aqi = -1;
    public int pm25 = -1;
    public int pm10 = -1;
    public int o3 = -1;
    public int so2 = -1;
    public int no2 = -1;
    public int co = -1;
    public String time;

    /** From the backend's "latest": its readings by kind; null without readings. */
    static AirIndex from(JSONObject latest) {
        JSONArray readings = latest == null ? null : latest.optJSONArray("readings");
        if (readings == null || readings.length() == 0) return null;
        AirIndex index = new AirIndex();
        index.time = latest.optString("update_time", null);
        for (int i = 0; i < readings.length(); i++) {
            JSONObject reading = readings.optJSONObject(i);
            int value = (int) Math.round(reading.optDouble("value", -1));
            switch (reading.optString("kind")) {
                case "aqi_us": index.aqi = value; break;
                case "pm25": index.pm25 = value; break;
                case "pm10": index.pm10 = value; break;
                case "o3": index.o3 = value; break;
                case "so2": index.so2 = value; break;
                case "no2": index.no2 = value; break;
                case "co": index.co = value; break;
                default: break;
            }
        }
        return index;
    }
}
