package com.galrilor.airindex.util;

import android.content.Context;
import android.location.Location;

import com.galrilor.airindex.App;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.model.City;
import com.galrilor.airindex.model.CityData;

/**
 * Locates the user once for the older main screen (through ads.LocationHelper) and answers the
 * city of the city list nearest to the fix, or null when there is no fix.
 */
public class LocationHelper implements ads.LocationHelper.LocationCallback {

    public interface LocationListener {
        void onResult(PlaceBean city);
    }

    private final Context context;
    private LocationListener listener;

    public LocationHelper(Context context, LocationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        ads.LocationHelper helper = ads.LocationHelper.getInstance();
        helper.addCallback(this);
        helper.requestLocation(context);
    }

    public void stop() {
        ads.LocationHelper.getInstance().removeCallback(this);
        listener = null;
    }

    @Override
    public void onLocation(Location location) {
        if (listener == null) return;
        PlaceBean place = null;
        if (location != null) {
            place = new PlaceBean();
            place.latitude = location.getLatitude();
            place.longitude = location.getLongitude();
            City city = findNearestCity(App.getInstance().getCityData(), place.latitude, place.longitude);
            if (city != null) place.name = city.name;
        }
        listener.onResult(place);
    }

    private static City findNearestCity(CityData cities, double latitude, double longitude) {
        City nearest = null;
        double min = Double.MAX_VALUE;
        if (cities == null) return null;
        for (Object city : cities.getCities().values()) {
            double distance = calculateDistance(latitude, longitude, ((City) city).latitude, ((City) city).longitude);
            if (distance < min) {
                min = distance;
                nearest = (City) city;
            }
        }
        return nearest;
    }

    /** Metres between two points. */
    public static double calculateDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        float[] results = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }
}
