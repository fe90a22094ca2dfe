/*
 * Stand-in for Google Play services maps' coordinate (see com.google.android.gms.maps.MapView):
 * latitude is held to [-90, 90] and longitude wrapped into [-180, 180), as the library does.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
