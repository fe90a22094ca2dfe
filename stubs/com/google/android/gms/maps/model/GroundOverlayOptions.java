/*
 * Stand-in for Google Play services maps' ground overlay options (see
 * com.google.android.gms.maps.MapView): nothing is drawn, so bounds and image are not kept.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        return this;
    }
}
