package com.galrilor.airindex.data;

import android.content.Context;

import com.galrilor.airindex.App;
import com.galrilor.airindex.model.City;
import com.galrilor.airindex.model.CityData;

import app.api.BravoTiaApiClient;

/**
 * The older weather screen's source: a city's weather by its pinyin name.
 */
public class WeatherRepository {
    private final Context context;

    private WeatherRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static WeatherRepository getInstance(Context context) {
        return new WeatherRepository(context);
    }

    /** The city of that (lower-case) pinyin in the city list; a name the list lacks asks for that id. */
    public WeatherResult loadWeather(String pinyin) {
        String id = pinyin;
        CityData cities = App.getInstance().getCityData();
        if (cities != null) {
            for (Object province : cities.provinces) {
                for (Object city : ((City) province).children) {
                    if (((City) city).getPinyin().toLowerCase().equals(pinyin)) id = ((City) city).id;
                }
            }
        }
        return BravoTiaApiClient.getInstance(context).fetchWeather(id, true, new WeatherResult());
    }
}
