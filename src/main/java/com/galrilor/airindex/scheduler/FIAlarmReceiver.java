/*
 * Starts JobAlarmService through startWakefulService, which holds a wake lock until
 * JobAlarmService passes this intent to completeWakefulIntent.
 */
package com.galrilor.airindex.scheduler;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class FIAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent explicitIntent) {
        // 需申请WAKE_LOCK权限
        Intent service = new Intent(context, JobAlarmService.class);
        startWakefulService(context, service);
    }
}
