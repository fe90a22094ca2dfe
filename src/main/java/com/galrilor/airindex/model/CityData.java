package com.galrilor.airindex.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.api.BaseResponse;

/**
 * The older city list from the backend: the hot cities, and the provinces with their cities.
 */
public class CityData extends BaseResponse {
    public ArrayList hotCities = new ArrayList();
    public ArrayList provinces = new ArrayList();

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        JSONArray hot = json.getJSONArray("hot_cities");
        for (int i = 0; i < hot.length(); i++) hotCities.add(new City(hot.getJSONObject(i), "hot_city"));
        JSONArray list = json.getJSONArray("provinces");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            City province = new City(item.getString("name"), "province");
            JSONArray cities = item.getJSONArray("cities");
            for (int j = 0; j < cities.length(); j++) province.children.add(new City(cities.getJSONObject(j), "city"));
            provinces.add(province);
        }
        status = SUCCESS;
    }

    /** Every station of every province's cities. */
    public ArrayList getSearchableCities() {
        ArrayList stations = new ArrayList();
        for (Object province : provinces) {
            for (Object city : ((City) province).children) stations.addAll(((City) city).children);
        }
        return stations;
    }
}
