/*
 * Stand-in for the AMap 2D SDK's coordinate (see com.amap.api.maps2d.MapView): latitude is held
 * to [-90, 90] and longitude wrapped into [-180, 180), as the SDK does.
 */
package com.amap.api.maps2d.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
