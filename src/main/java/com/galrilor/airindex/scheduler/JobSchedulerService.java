/*
 * Refreshes widget data when the JobScheduler starts this job. onStartJob reads the saved station
 * and waits for LocationHelper when a location-based station has a stale fix. It then calls
 * loadData, which starts an AsyncTask. The load runs in the background, and onPostExecute updates
 * the widgets, calls jobFinished and releases the notifier. Every branch returns true, so the job
 * stays active until jobFinished.
 */
package com.galrilor.airindex.scheduler;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galrilor.airindex.App;
import com.galrilor.airindex.bean.AirQualityDetail;

import app.util2.Log2;
import app.util2.ViewUtils;

import app.db.Preferences;

import ads.LocationHelper;

// AQI小部件定时更新服务
@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("SpecifyJobSchedulerIdRange")
public class JobSchedulerService extends JobService {
    /**
     * Replaced by each loadData; the task reads this field when it runs.
     */
    private WidgetNotifier dataLoader;
    private String stationName;

    @Override
    protected void attachBaseContext(Context base) {
        App app = App.Companion.getInstance();
        super.attachBaseContext(ViewUtils.wrapContext(base, app.getAppLocale()));
    }

@Override
public void onDestroy() {
    super.onDestroy();
    Log.i("JobSchedulerService","Service destroyed");
}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log2.logVerbose("JobSchedulerService",String.format("onStartCommand(flags = %s, startId = %s)", flags, startId));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log2.logVerbose("JobSchedulerService", "on start job");
        Log2.logVerbose("EventLog", "on start job");

        stationName = Preferences.getInstance().getStationName();
        // 判断是否用定位
        boolean autoLocate = (TextUtils.isEmpty(stationName))
                || ("NearestStation".equals(stationName))
                || ("CurrentCity".equals(stationName));

        // 没有定位权限时，取出本地站点，直接获取数据
        if(autoLocate && !ViewUtils.hasLocationPermission(this)) { // 没有定位权限时取最新数据
            loadData(params);
            // True keeps the job active until onPostExecute calls jobFinished.
            return true;
        }
        // 有定位权限、或手机上选择的站点是本地站点，判断是否定位
        App app = App.Companion.getInstance();
        if(autoLocate && app.isLocationStale()) {
            // 定位完成取
            LocationHelper locationHelper = LocationHelper.getInstance();
            locationHelper.addCallback(new LocationHelper.LocationCallback() {
                @Override
                public void onLocation(Location location) {
                    locationHelper.removeCallback(this);
                    // A null fix keeps the previous location; data is loaded either way.
                    if(location != null) app.setLastLocation(location);
                    loadData(params);
                }
            });
            locationHelper.requestLocation(app);
            return true;
        }
        // 直接取数据
        loadData(params);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False means a stopped job is not rescheduled; nothing here cancels a running task.
        return false;
    }

    private class LoadStationTask extends AsyncTask<Void, Void, AirQualityDetail> {
        private JobParameters params;

        public LoadStationTask(JobParameters params) {
            this.params = params;
        }

        @Override
        protected AirQualityDetail doInBackground(Void... params) {
            // Runs on a background thread and reads the fields at that time.
            return dataLoader.load(stationName);
        }

        @Override
        protected void onPostExecute(AirQualityDetail station) {
            dataLoader.update(station);
            // Widgets are updated before the job is reported done, and false asks for no
            // reschedule; release comes last because update uses the notifier.
            jobFinished(params,false);
            dataLoader.release();
        }
    }

    private void loadData(JobParameters params) {
        dataLoader = new WidgetNotifier(this);
        // return false表示当前执行完成，否则需要手动调用jobFinished()来停止任务。
        stationName = Preferences.getInstance().getStationName();
        // execute runs tasks one at a time on AsyncTask's serial executor.
        new LoadStationTask(params).execute();
    }
}
