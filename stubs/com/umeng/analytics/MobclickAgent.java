package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Umeng analytics SDK (an analytics service, not rebuilt here): the events and page
 * views the app reports go nowhere.
 */
public class MobclickAgent {
    public enum EScenarioType { E_UM_NORMAL }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onKillProcess(Context context) {
    }

    public static void setCheckDevice(boolean check) {
    }

    public static void setScenarioType(Context context, EScenarioType type) {
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
    }

    public static void openActivityDurationTrack(boolean enabled) {
    }

    public static void updateOnlineConfig(Context context) {
    }

    /** The online parameters come from Umeng's servers; none are reachable here, so none is set. */
    public static String getConfigParams(Context context, String key) {
        return null;
    }
}
