package com.obmevia.zmtfeeds.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The device's IMEI, where the app may read it.
 */
public class ImeiUtil {

    /** "" without a phone or without the permission to read its id. */
    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }
}
