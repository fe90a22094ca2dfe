/*
 * Stand-in for Google Play services maps' map controls (see MapView): the stand-in draws no
 * controls, so the switches have nothing to show or hide.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
