/*
 * Stand-in for the AMap 2D SDK's map controls (see MapView): the stand-in draws no controls, so
 * the switches have nothing to show or hide.
 */
package com.amap.api.maps2d;

public class UiSettings {
    public void setScaleControlsEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
