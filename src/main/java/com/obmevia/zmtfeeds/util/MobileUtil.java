package com.obmevia.zmtfeeds.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The mobile operator and the kind of connection, as the feed requests send them.
 */
public class MobileUtil {

    /**
     * The SIM's operator: 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 another or none.
     */
    public static int getMobileName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getSimOperator();
        if (operator == null) return 0;
        switch (operator) {
            case "46000": case "46002": case "46004": case "46007": case "46008": return 1;
            case "46001": case "46006": case "46009": return 2;
            case "46003": case "46005": case "46011": return 3;
            default: return 0;
        }
    }

    /**
     * The connection: 0 none or unknown, 1 ethernet, 2 Wi-Fi, 3 mobile of an unknown generation,
     * 4 2G, 5 3G, 6 4G or newer.
     */
    public static int GetNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return 0;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET: return 1;
            case ConnectivityManager.TYPE_WIFI: return 2;
            case ConnectivityManager.TYPE_MOBILE: break;
            default: return 0;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return 4;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return 5;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 6;
            default:
                return 3;
        }
    }
}
