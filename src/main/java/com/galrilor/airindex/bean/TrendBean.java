/*
 * Parses one trend series from JSON: the name, kind and interval strings, plus a list of data
 * points each built by LevelDescription.fromJson. data stays null when the array is missing or
 * empty, so callers must check for null rather than for an empty list.
 */
package com.galrilor.airindex.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util2.ViewUtils;

public class TrendBean {
    public String name, kind, interval;
    public ArrayList<LevelDescription> data;

    public TrendBean(){

    }

    public TrendBean(JSONObject json) {
        if (json == null) return;
        name = json.optString("name");
        final String type = json.optString("type");
        kind = json.optString("kind");
        final String unit = ViewUtils.getString(json, "unit");
        interval = json.optString("interval");

        final JSONArray list = json.optJSONArray("data");
        if (list != null) {
            final int count = list.length();
            if (count > 0) {
                data = new ArrayList<>();
                for (int i = 0; i < count; ++i) {
                    // For a non-object element optJSONObject gives null, and that null is passed
                    // to fromJson unchanged.
                    final JSONObject item = list.optJSONObject(i);
                    final LevelDescription dataPoint = LevelDescription.fromJson(item);
                    data.add(dataPoint);
                }
            }
        }
    }
}
