package com.galrilor.airindex.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrilor.airindex.App;
import com.galrilor.airindex.model.CityData;

import app.api.BravoTiaApiClient;
import app.api.UnlockResponse;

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

    /** The rank page's month and year rankings of the cities of the city list. */
    public RankResult requestRanks(CityData cities) {
        return BravoTiaApiClient.getInstance(context).fetchCityRank();
    }

    /** Asks the backend to unlock the app for the serial number on this device. */
    public UnlockResponse verifySerialNumber(String serialNumber, String deviceId) {
        return BravoTiaApiClient.getInstance(context).unlockPayment(serialNumber, deviceId);
    }

    /** Counts how often the user did each tracked thing. */
    public void saveBehaviour(String action) {
        SharedPreferences behaviours = context.getSharedPreferences("behaviours", Context.MODE_PRIVATE);
        behaviours.edit().putInt(action, behaviours.getInt(action, 0) + 1).apply();
    }
}
