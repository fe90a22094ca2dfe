/*
 * Stand-in for Google Play services maps' projection (see MapView): a flat projection around the
 * camera target, 256 pixels for 360 degrees at zoom 0, over the view's size.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double degrees = 360 / (256 * Math.pow(2, camera.zoom));
        LatLng target = camera.target;
        LatLng southwest = new LatLng(target.latitude - height / 2.0 * degrees, target.longitude - width / 2.0 * degrees);
        LatLng northeast = new LatLng(target.latitude + height / 2.0 * degrees, target.longitude + width / 2.0 * degrees);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    public Point toScreenLocation(LatLng location) {
        double degrees = 360 / (256 * Math.pow(2, camera.zoom));
        return new Point((int) Math.round(width / 2.0 + (location.longitude - camera.target.longitude) / degrees),
                (int) Math.round(height / 2.0 - (location.latitude - camera.target.latitude) / degrees));
    }
}
