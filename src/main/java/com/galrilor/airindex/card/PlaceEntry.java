package com.galrilor.airindex.card;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place card the user keeps on the older main screen: a city (or one of its stations) of one
 * data source ("gov", "embassy" or "hongkong").
 */
public class PlaceEntry {
    public String cityName;
    public String source;
    public String stationName;
    /** The card's place in the user's list; the store keeps the list in this order. */
    public int order;

    public PlaceEntry(String cityName, String source) {
        this.cityName = cityName;
        this.source = source;
    }

    public PlaceEntry(JSONObject json) {
        this(json.optString("city"), json.optString("source"));
        stationName = json.optString("station", null);
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("city", cityName).put("source", source).putOpt("station", stationName);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlaceEntry)) return false;
        PlaceEntry that = (PlaceEntry) o;
        return TextUtils.equals(cityName, that.cityName) && TextUtils.equals(source, that.source)
                && TextUtils.equals(stationName, that.stationName);
    }

    @Override
    public int hashCode() {
        return (cityName + "|" + source + "|" + stationName).hashCode();
    }
}
