package com.galrilor.airindex.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.api.BaseResponse;

/**
 * The older city list from the backend: the hot cities, and the provinces with their cities.
 */
public class CityData extends BaseResponse {
    public ArrayList hotCities = new ArrayList();
    public ArrayList provinces = new ArrayList();
    /** Each city of the provinces by its name, in the list's order. */
    private final LinkedHashMap<String, City> cities = new LinkedHashMap<>();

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
            for (int j = 0; j < cities.length(); j++) {
                City city = new City(cities.getJSONObject(j), "city");
                province.children.add(city);
                this.cities.put(city.name, city);
            }
            provinces.add(province);
        }
        status = SUCCESS;
    }

    public LinkedHashMap<String, City> getCities() {
        return cities;
    }

    /** A city by its name; null for none (or no name). */
    public City getCity(String name) {
        return name == null ? null : cities.get(name);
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
