package com.umeng.commonsdk.statistics;

/**
 * Stand-in for the Umeng common SDK's analytics switches (an analytics service, not rebuilt here).
 */
public class AnalyticsConstants {
    public static boolean CHECK_DEVICE = true;
}
