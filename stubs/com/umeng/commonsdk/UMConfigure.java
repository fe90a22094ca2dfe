package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the Umeng common SDK's set-up (an analytics service, not rebuilt here).
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, int deviceType, String pushSecret) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setEncryptEnabled(boolean enabled) {
    }
}
