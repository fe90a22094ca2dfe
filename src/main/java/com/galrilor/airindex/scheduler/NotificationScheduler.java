package com.galrilor.airindex.scheduler;

import android.content.Context;

import androidx.startup.AppInitializer;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManagerInitializer;

import com.galrilor.airindex.appwidget.AirQualityNotificationWorker;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Schedules the daily air-quality notification: AirQualityNotificationWorker runs once a day,
 * first at the next occurrence of the hour the settings name (Preferences.getNotificationTime).
 */
public class NotificationScheduler {

    public static void schedule(Context context, int hourOfDay) {
        Calendar next = Calendar.getInstance();
        long now = next.getTimeInMillis();
        next.set(Calendar.HOUR_OF_DAY, hourOfDay);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= now) next.add(Calendar.DAY_OF_YEAR, 1);

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AirQualityNotificationWorker.class, 1, TimeUnit.DAYS)
                .setInitialDelay(next.getTimeInMillis() - now, TimeUnit.MILLISECONDS)
                .build();
        // WorkManager as its startup initializer makes it (once). Scheduling again replaces the
        // earlier schedule, so a new hour takes effect.
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class).enqueueUniquePeriodicWork("AirQualityNotification",
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request);
    }
}
