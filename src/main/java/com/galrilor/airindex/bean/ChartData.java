/*
 * Reads one chart series from JSON: its kind, its type and a list of points, each built by
 * LevelDescription.fromJson.
 */
package com.galrilor.airindex.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartData {
    public String kind;
    public String type;
    public ArrayList<LevelDescription> points;

    public ChartData() {
    }

    public ChartData(JSONObject json) {
        String unit = json.optString("unit");
        String interval = json.optString("interval");
        this.type = json.optString("type");
        this.kind = json.optString("kind");
        String name = json.optString("name");

        JSONArray data = json.optJSONArray("data");
        // points stays null when data is missing or empty, so callers get null rather than an
        // empty list.
        if (data == null) {
            return;
        }

        int length = data.length();
        if (length <= 0) {
            return;
        }

        this.points = new ArrayList<LevelDescription>();
        for (int i = 0; i < length; i++) {
            // optJSONObject gives null for an entry that is not an object, and fromJson then
            // returns a blank point. The list therefore keeps the same length as data.
            JSONObject item = data.optJSONObject(i);
            points.add(LevelDescription.fromJson(item));
        }
    }
}
