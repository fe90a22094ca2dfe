/*
 * Whatever broadcast arrives, restores alarms through NotificationAlarmCanceller.restore, but only
 * once a station name is saved in Preferences.
 */
package com.galrilor.airindex.scheduler;

import app.db.Preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import alarm.NotificationAlarmCanceller;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Preferences.getInstance().getStationName() == null) return;
        NotificationAlarmCanceller.restore(context);
    }
}
