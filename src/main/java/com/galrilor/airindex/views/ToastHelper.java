package com.galrilor.airindex.views;

/**
 * The toasts of com.galrilor.airindex.widget.ToastHelper under this package's name.
 */
public class ToastHelper {

    public static void show(int resId) {
        com.galrilor.airindex.widget.ToastHelper.show(resId);
    }

    public static void show(int resId, int duration) {
        com.galrilor.airindex.widget.ToastHelper.show(resId, duration);
    }

    public static void cancel() {
        com.galrilor.airindex.widget.ToastHelper.cancel();
    }
}
