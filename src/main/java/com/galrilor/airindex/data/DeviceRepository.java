package com.galrilor.airindex.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrilor.airindex.App;
import com.galrilor.airindex.model.CityData;

import app.api.BravoTiaApiClient;

/**
 * The older screens' data source: what they ask of the backend and what they keep on the device.
 */
public class DeviceRepository {
    private final Context context;

    private DeviceRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A view on the store of the given app; it holds nothing of its own. */
    public static DeviceRepository getInstance(Context context) {
        return new DeviceRepository(context);
    }

    /** Loads the city list from the backend; the screens find it on the app once it loaded. */
    public CityData requestCities() {
        CityData cities = BravoTiaApiClient.getInstance(context).fetchCityList();
        if (cities.isSuccess()) App.getInstance().setCityData(cities);
        return cities;
    }

    /** Counts how often the user did each tracked thing. */
    public void saveBehaviour(String action) {
        SharedPreferences behaviours = context.getSharedPreferences("behaviours", Context.MODE_PRIVATE);
        behaviours.edit().putInt(action, behaviours.getInt(action, 0) + 1).apply();
    }
}
