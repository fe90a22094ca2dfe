/*
 * Stand-in for the AMap 2D SDK's visible region (see com.amap.api.maps2d.MapView).
 */
package com.amap.api.maps2d.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
