package com.galrilor.airindex.bean;

import org.json.JSONObject;

/**
 * A bulletin of a city's air: its time ("yyyy-MM-dd HH:mm:ss", as loadBulletin parses it) and text.
 */
public class Bulletin {
    public String date;
    public String text;

    public Bulletin(JSONObject json) {
        date = json.optString("date");
        text = json.optString("text");
    }
}
