package com.galrilor.airindex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

/**
 * The card list screen hears that cards were added (it shows the kept list again) and the head
 * unit's orientation codes.
 */
class CityListReceiver extends BroadcastReceiver {
    private final AIModifyCityActivity activity;

    CityListReceiver(AIModifyCityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.galrilor.airindex.action_card_list_change".equals(intent.getAction())) {
            activity.cities = activity.cityStore.getPlaceEntries();
            activity.adapter.setData(activity.cities);
        } else {
            int code = intent.getIntExtra("code", 0);
            if (code == 1021) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if (code == 1020) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
