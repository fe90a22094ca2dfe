/*
 * Refreshes widget data as a started service, loading on a private HandlerThread instead of the
 * main thread. onStartCommand enters the foreground on newer API levels, creates a WidgetNotifier
 * and reads the saved station. When a location-based station needs a fresh fix, it waits for
 * LocationHelper before queueing a message. The handler loads and updates the data, completes the
 * wake lock taken by FIAlarmReceiver and calls stopSelf with that start's id. onDestroy drops
 * pending messages and ends the thread.
 */
package com.galrilor.airindex.scheduler;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.galrilor.airindex.App;
import com.galrilor.airindex.bean.AirQualityDetail;

import app.db.Preferences;
import app.util2.Log2;
import app.util2.ViewUtils;

import ads.LocationHelper;
import ads.NotificationHelper;

public class JobAlarmService extends Service {
    /**
     * Volatile so values set in onCreate on the main thread are seen from other threads.
     */
    private volatile Looper looper;
    private volatile ServiceHandler serviceHandler;
    /**
     * This and stationName are overwritten by every onStartCommand, and handleStart reads them
     * when its message runs, so a queued start uses the latest values.
     */
    private WidgetNotifier dataLoader;
    private String stationName;

    @Override
    protected void attachBaseContext(Context base) {
        App app = App.Companion.getInstance();
        super.attachBaseContext(ViewUtils.wrapContext(base, app.getAppLocale()));
    }

@Override
public void onCreate() {
    super.onCreate();
    // Start up the thread running the service. 
    HandlerThread thread = new HandlerThread("JobAlarmService");
    thread.start();

    looper = thread.getLooper();
    serviceHandler = new ServiceHandler(looper);

}

@Override
public void onDestroy() {
    // Matches the API range in which onStartCommand calls startForeground.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
        stopForeground(true);
    }
    if(dataLoader != null) dataLoader.release();
    // What 1 is the only code sendJobMessage uses, so this drops queued loads before the looper
    // quits.
    if(serviceHandler != null) serviceHandler.removeMessages(1);
    if (looper != null) looper.quit();
    super.onDestroy();
    Log.i("JobAlarmService", "Service destroyed");
}

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Above N_MR1, startAlarmService uses startForegroundService, which obliges this call;
        // startId is at least 1, so it is a valid nonzero notification id.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            startForeground(startId, NotificationHelper.buildNotification(getApplicationContext(), "App widget data updating"), 0);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            startForeground(startId, NotificationHelper.buildNotification(getApplicationContext(), "App widget data updating"));
        }
        dataLoader = new WidgetNotifier(JobAlarmService.this);

        stationName = Preferences.getInstance().getStationName();
        // 判断是否用定位
        boolean autoLocate = (TextUtils.isEmpty(stationName))
                || ("NearestStation".equals(stationName))
                || ("CurrentCity".equals(stationName));

        // 没有定位权限时，取出本地站点，直接获取数据
        if(autoLocate && !ViewUtils.hasLocationPermission(this)) { // 没有定位权限时取最新数据
            serviceHandler.sendJobMessage(intent, startId);
            return super.onStartCommand(intent, flags, startId);
        }
        // 有定位权限、或手机上选择的站点是本地站点，判断是否定位
        App app = App.Companion.getInstance();
        if(autoLocate && app.isLocationStale()) {
            // 定位完成取
            LocationHelper locationHelper = LocationHelper.getInstance();
            locationHelper.addCallback(new LocationHelper.LocationCallback() {
                @Override
                public void onLocation(Location location) {
                    // Removing itself first keeps this callback from serving later requests.
                    locationHelper.removeCallback(this);
                    // A null fix keeps the previous location, and the load is still queued.
                    if(location != null) app.setLastLocation(location);
                    serviceHandler.sendJobMessage(intent, startId);
                }
            });
            locationHelper.requestLocation(app);
            return super.onStartCommand(intent, flags, startId);
        }
        // 直接取数据
        serviceHandler.sendJobMessage(intent, startId);
        // The default START_STICKY lets the system restart the service with a null intent, which
        // handleStart accepts.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            if(intent == null) handleStart(null);
            else handleStart(intent);

            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
        }

        private void sendJobMessage(Intent intent, int startId) {
            Message msg = serviceHandler.obtainMessage(1);
            msg.arg1 = startId;
            msg.obj = intent;
            serviceHandler.sendMessage(msg);
        }
    }

    private void handleStart(Intent intent) {
        Log2.logVerbose("JobAlarmService", "on start job");
        Log2.logVerbose("EventLog", "on start job");
        // Load and update run on the handler thread, so a slow load does not block the main
        // thread.
        AirQualityDetail data = dataLoader.load(stationName);
        dataLoader.update(data);

        // Releases the wake lock held for the intent started by FIAlarmReceiver. A missing
        // extra defaults to true; only startAlarmService passes false.
        if(intent == null || !intent.getBooleanExtra("action", true)) return;
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    protected static void startAlarmService(Context context) {
        Intent intent = new Intent(context, JobAlarmService.class);
        // False skips completeWakefulIntent, since this start does not go through
        // startWakefulService.
        intent.putExtra("action", false);
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
