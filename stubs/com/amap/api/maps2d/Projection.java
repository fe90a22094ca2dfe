/*
 * Stand-in for the AMap 2D SDK's projection (see MapView): a flat projection around the camera
 * target, 256 pixels for 360 degrees at zoom 0, over the view's size.
 */
package com.amap.api.maps2d;

import android.graphics.Point;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.VisibleRegion;

public class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, camera.zoom));
    }

    public VisibleRegion getVisibleRegion() {
        double degrees = degreesPerPixel();
        LatLng target = camera.target;
        LatLng southwest = new LatLng(target.latitude - height / 2.0 * degrees, target.longitude - width / 2.0 * degrees);
        LatLng northeast = new LatLng(target.latitude + height / 2.0 * degrees, target.longitude + width / 2.0 * degrees);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    public Point toScreenLocation(LatLng latLng) {
        double degrees = degreesPerPixel();
        return new Point((int) Math.round(width / 2.0 + (latLng.longitude - camera.target.longitude) / degrees),
                (int) Math.round(height / 2.0 - (latLng.latitude - camera.target.latitude) / degrees));
    }
}
