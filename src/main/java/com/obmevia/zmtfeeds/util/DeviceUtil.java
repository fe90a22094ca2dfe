package com.obmevia.zmtfeeds.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The device's screen.
 */
public class DeviceUtil {

    /** The screen's width and height in pixels, in that order. */
    public static int[] getWidthHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
