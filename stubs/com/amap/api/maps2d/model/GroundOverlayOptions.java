/*
 * Stand-in for the AMap 2D SDK's ground overlay options (see com.amap.api.maps2d.MapView): nothing is
 * drawn, so bounds and image are not kept.
 */
package com.amap.api.maps2d.model;

public final class GroundOverlayOptions {
    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        return this;
    }
}
