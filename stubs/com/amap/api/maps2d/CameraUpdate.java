/*
 * Stand-in for the AMap 2D SDK's camera update (see MapView): a new target and/or zoom.
 */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        // The 2D map zooms from 3 to 19.
        float newZoom = Math.max(3, Math.min(19, zoom));
        return new CameraPosition(target, newZoom, current.tilt, current.bearing);
    }
}
