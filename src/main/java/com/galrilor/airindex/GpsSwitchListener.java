package com.galrilor.airindex;

import android.content.Intent;

import com.galrilor.airindex.views.AISwitch;

/**
 * Keeps whether the located city's cards come first, and tells the main screen.
 */
class GpsSwitchListener implements AISwitch.OnSwitchStateChangeListener {
    private final AIModifyCityActivity activity;

    GpsSwitchListener(AIModifyCityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSwitchStateChange(AISwitch view, boolean on) {
        activity.settings.setGpsEnabled(on);
        activity.sendBroadcast(new Intent("com.galrilor.airindex.gpsChange"));
    }
}
