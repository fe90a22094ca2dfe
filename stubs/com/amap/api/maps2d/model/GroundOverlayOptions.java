/*
 * Stand-in for the AMap 2D SDK's ground overlay options (see com.amap.api.maps2d.MapView).
 */
package com.amap.api.maps2d.model;

public final class GroundOverlayOptions {
    LatLngBounds bounds;
    BitmapDescriptor image;

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }
}
