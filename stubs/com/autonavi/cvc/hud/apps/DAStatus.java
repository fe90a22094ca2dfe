package com.autonavi.cvc.hud.apps;

import android.content.Context;

/**
 * Stand-in for the car head-unit (HUD) SDK's connection status: no car head unit is attached to this
 * host, so the phone reports no car connection and the normal screen orientation.
 */
public class DAStatus {
    private static final DAStatus INSTANCE = new DAStatus();
    private Context context;

    public static DAStatus getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    /** 1 means a car head unit is connected; none is here. */
    public int getCarConnection() {
        return 0;
    }

    /** 1 means the head unit asks for landscape; none is here. */
    public int getScreenOrientation() {
        return 0;
    }
}
