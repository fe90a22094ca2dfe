/*
 * Stand-in for the AMap 2D SDK's marker image factory (see com.amap.api.maps2d.MapView): the
 * default marker is a plain dot in the given hue.
 */
package com.amap.api.maps2d.model;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        Bitmap dot = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.HSVToColor(new float[]{hue, 1, 1}));
        return new BitmapDescriptor(dot);
    }
}
