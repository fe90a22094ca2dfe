/*
 * Refreshes home-screen widgets when the JobScheduler starts this job. For each of five widget
 * provider classes that has placed instances, it sends an explicit ACTION_APPWIDGET_UPDATE
 * broadcast carrying those ids. The work runs synchronously inside onStartJob, which then returns
 * false, so no jobFinished call is needed. Lifecycle events are logged through logEvent.
 */
package com.galrilor.airindex.scheduler;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.Arrays;

import app.util2.Log2;
import app.util2.ViewUtils;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("SpecifyJobSchedulerIdRange")
public class BootJobServer extends JobService {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

@Override
public void onDestroy() {
    super.onDestroy();
    logEvent("JobSchedulerService - Service destroyed");
}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only logs; start handling is left to JobService.
        logEvent(String.format("JobSchedulerService - onStartCommand(flags = %s, startId = %s)", flags, startId));
        return super.onStartCommand(intent, flags, startId);
    }

    private void logEvent(String msg) {
        // Each message goes to Logcat under tag JobSchedulerService with a prefix, and to Log2
        // under EventLog.
        Log.d("JobSchedulerService", "MAppWidget- "+msg);
        Log2.logVerbose("EventLog", msg);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        updateAppWidgets();
        logEvent("JobSchedulerService - on start job");
        // False tells JobScheduler the job is already complete, since every broadcast was sent
        // before returning.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False means a stopped job is not rescheduled.
        return false;
    }

    /**
     * Providers are addressed by class name inside the com.galrilor.airindex package, so
     * renaming a widget class requires changing its string here.
     */
    private void updateAppWidgets() {
        String pkg = "com.galrilor.airindex";
        // 1x1
        String sizeName = "com.galrilor.airindex.AirQualityWidget1x1";
        ComponentName widget1 = new ComponentName(pkg, sizeName);
        // 2x1
        sizeName = "com.galrilor.airindex.AirQualityWidget2x1";
        ComponentName widget2 = new ComponentName(pkg, sizeName);
        // 2x2
        sizeName = "com.galrilor.airindex.AirQualityWidget2x2";
        ComponentName widget3 = new ComponentName(pkg, sizeName);
        // 4x1
        sizeName = "com.galrilor.airindex.AirQualityWidget4x1";
        ComponentName widget4 = new ComponentName(pkg, sizeName);
        // 4x2
        sizeName = "com.galrilor.airindex.AirQualityWidget4x2";
        ComponentName widget5 = new ComponentName(pkg, sizeName);

        // getAppWidgetIds returns the ids of placed instances of one provider; a provider whose
        // check finds no ids gets no broadcast.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int[] appWidgetIds1 = appWidgetManager.getAppWidgetIds(widget1);
        if (!ViewUtils.isEmpty(appWidgetIds1)) sendWidgetUpdateBroadcast(widget1, appWidgetIds1);

        int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(widget2);
        if (!ViewUtils.isEmpty(appWidgetIds2)) sendWidgetUpdateBroadcast(widget2, appWidgetIds2);

        int[] appWidgetIds3 = appWidgetManager.getAppWidgetIds(widget3);
        if (!ViewUtils.isEmpty(appWidgetIds3)) sendWidgetUpdateBroadcast(widget3, appWidgetIds3);

        int[] appWidgetIds4 = appWidgetManager.getAppWidgetIds(widget4);
        if (!ViewUtils.isEmpty(appWidgetIds4)) sendWidgetUpdateBroadcast(widget4, appWidgetIds4);

        int[] appWidgetIds5 = appWidgetManager.getAppWidgetIds(widget5);
        if (!ViewUtils.isEmpty(appWidgetIds5)) sendWidgetUpdateBroadcast(widget5, appWidgetIds5);

        logEvent("updateAppWidgets()");
    }

    private void sendWidgetUpdateBroadcast(ComponentName component, int[] ids) {
        logEvent(String.format("sendAppWidgetUpdateBroadcast - %s", Arrays.toString(ids)));
        // Setting the component makes the broadcast explicit, so only that provider receives it;
        // an AppWidgetProvider hands the ids extra to its onUpdate.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(component);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        getApplicationContext().sendBroadcast(intent);
    }

}
