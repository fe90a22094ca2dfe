package com.galrilor.airindex.widget;

/**
 * The toasts of ToastHelper under the names its Java callers use.
 */
public class ToastUtils {

    public static void show(int resId) {
        ToastHelper.show(resId);
    }

    public static void show(int resId, int duration) {
        ToastHelper.show(resId, duration);
    }

    public static void show(CharSequence text, int duration) {
        ToastHelper.show(text, duration);
    }

    public static void showMessage(int resId) {
        ToastHelper.show(resId);
    }

    public static void showWarning(int resId) {
        ToastHelper.show(resId);
    }
}
