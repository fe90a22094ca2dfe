/*
 * Stand-in for Google Play services maps' marker image (see com.google.android.gms.maps.MapView):
 * markers are not drawn, so it holds no image.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
