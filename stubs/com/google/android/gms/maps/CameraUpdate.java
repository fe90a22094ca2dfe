/*
 * Stand-in for Google Play services maps' camera update (see MapView): a new target and/or zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        // Google maps zoom from 2 to 21.
        float newZoom = zoom != null ? Math.max(2, Math.min(21, zoom)) : current.zoom;
        return new CameraPosition(target != null ? target : current.target, newZoom, current.tilt, current.bearing);
    }
}
