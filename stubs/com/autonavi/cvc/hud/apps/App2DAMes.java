package com.autonavi.cvc.hud.apps;

import android.content.Context;

/**
 * Stand-in for the car head-unit (HUD) SDK's app-to-head-unit messenger. No head unit is attached here:
 * it records which app announced itself, and a quit clears that.
 */
public class App2DAMes {
    private static final App2DAMes INSTANCE = new App2DAMes();
    private Context context;
    private String startedPackage;

    public static App2DAMes getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void appStart(String packageName, String versionCode, String versionName) {
        startedPackage = packageName;
    }

    public void appQuit(String packageName) {
        if (packageName != null && packageName.equals(startedPackage)) startedPackage = null;
    }
}
