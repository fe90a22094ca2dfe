package com.galrilor.airindex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galrilor.airindex.views.ToastHelper;

/**
 * The older main screen's broadcasts: the latest readings loaded (or not), ads removed, the user
 * signed in or out, the car head unit's mode codes.
 */
class MainReceiver extends BroadcastReceiver {
    private final AIMainActivity activity;

    MainReceiver(AIMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case "com.galrilor.airindex.LATEST_UPDATE":
                activity.mainReady = true;
                activity.onLocationReady();
                break;
            case "com.galrilor.airindex.LATEST_FAIL":
                activity.dismissLoading();
                if (activity.homeFragment != null) activity.homeFragment.refreshCards();
                ToastHelper.show(R.string.obtain_data_fail, Toast.LENGTH_SHORT);
                break;
            case "com.galrilor.airindex.UNLOCK":
                activity.app.setAdFree(true);
                activity.removeBannerAd();
                break;
            case "com.galrilor.airindex.login":
            case "com.galrilor.airindex.logout":
                activity.user = activity.app.getIndexConfig();
                activity.refreshDrawerHeader();
                break;
            default:
                activity.handleActionCode(action, intent);
                break;
        }
    }
}
