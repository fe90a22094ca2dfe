package com.galrilor.airindex.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One entry of the older city list: a hot city, a province, a city or a station (its category).
 * A province's children are its cities, a city's children its stations.
 */
public class City {
    public String id;
    public String name;
    /** hot_city, province, city or station. */
    public String category;
    /** The data source a station belongs to ("gov"). */
    public String type = "gov";
    /** The city a station belongs to. */
    public String cityName;
    public String region;
    public ArrayList children = new ArrayList();
    public double latitude;
    public double longitude;
    private boolean embassy;
    /** The latest readings; the embassy's are those of a city with an embassy. */
    private AirIndex govData;

    City(String name, String category) {
        this.name = name;
        this.category = category;
    }

    /** A city of the backend's city list, with its stations. */
    City(JSONObject json, String category) throws JSONException {
        this(json.getString("name"), category);
        id = json.getString("place_id");
        region = json.optString("region", null);
        embassy = json.optBoolean("embassy");
        latitude = json.optDouble("lat");
        longitude = json.optDouble("lon");
        govData = AirIndex.from(json.optJSONObject("latest"));
        JSONArray stations = json.optJSONArray("stations");
        for (int i = 0; stations != null && i < stations.length(); i++) {
            SearchableCity station = new SearchableCity(stations.getJSONObject(i), "station");
            station.cityName = name;
            children.add(station);
        }
    }

    /** The names the data holds are already in Latin letters. */
    public String getPinyin() {
        return name;
    }

    public boolean hasEmbassy() {
        return embassy;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public AirIndex getGovData() {
        return govData;
    }

    public AirIndex getNetData() {
        return embassy ? govData : null;
    }

    public boolean isNetDataInvalid() {
        return getNetData() == null;
    }

    /** The embassy of the capital; other cities have consulates. */
    public boolean isUsEmbassy() {
        return embassy && isBeijing();
    }

    /** A station without readings is left out where the nearest one is looked for. */
    public boolean isDisabled() {
        return govData == null;
    }

    public ArrayList<City> getStations() {
        return children;
    }

    public City getStation(String stationName) {
        for (Object station : children) {
            if (((City) station).name.equals(stationName)) return (City) station;
        }
        return null;
    }

    public boolean isBeijing() {
        return "beijing".equals(id);
    }

    public boolean isHongKong() {
        return "hongkong".equalsIgnoreCase(region);
    }
}
