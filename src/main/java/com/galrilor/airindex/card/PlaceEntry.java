package com.galrilor.airindex.card;

import android.text.TextUtils;

import com.galrilor.airindex.model.AirIndex;
import com.galrilor.airindex.model.City;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place card the user keeps on the older main screen: a city (or one of its stations) of one
 * data source ("gov", "embassy" or "hongkong").
 */
public class PlaceEntry extends CardItem2 {
    public String cityName;
    public String source;
    public String stationName;
    /** The card's place in the user's list; the store keeps the list in this order. */
    public int order;
    /** The English name; the city list's names are English. */
    public String cityNameEn;
    /** The index of the card's place in its source, -1 without a reading. */
    public int aqi = -1;
    /** The place the user is at (a located card). */
    public boolean located;
    /** Kilometres from the user to a nearest-station card. */
    public double distance;
    private boolean usEmbassy;

    public PlaceEntry(String cityName, String source) {
        super(0);
        this.cityName = cityName;
        this.cityNameEn = cityName;
        this.source = source;
    }

    public PlaceEntry(JSONObject json) {
        this(json.optString("city"), json.optString("source"));
        stationName = json.optString("station", null);
    }

    public PlaceEntry() {
        super(0);
    }

    public PlaceEntry(City city, String source, boolean located) {
        this(city.name, source);
        this.located = located;
        setCity(city);
    }

    public boolean isStation() {
        return stationName != null;
    }

    public boolean isUsEmbassy() {
        return usEmbassy;
    }

    /** Takes the city's readings in the card's source. */
    public void setCity(City city) {
        usEmbassy = city.isUsEmbassy();
        setReadings("embassy".equals(source) ? city.getNetData() : city.getGovData());
    }

    /** A card of the station (of its city's "gov" source) with its readings. */
    public void setStation(City station) {
        cityName = station.cityName;
        cityNameEn = station.cityName;
        stationName = station.name;
        if (source == null) source = station.type;
        setReadings(station.getGovData());
    }

    public void setStation(City station, double distance) {
        setStation(station);
        this.distance = distance;
    }

    private void setReadings(AirIndex readings) {
        aqi = readings == null ? -1 : readings.aqi;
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
