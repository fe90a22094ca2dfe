/*
 * Runs as a background worker that refreshes air-quality input for the widget. For a
 * location-based station it requests the device location; otherwise it loads the station's widget
 * detail plus the daily weather on an AsyncTask. doWork starts one of these paths, blocks its
 * thread for a minute and then reports success whatever the outcome. getForegroundInfo supplies a
 * location-type foreground notification.
 */
package com.galrilor.airindex.appwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.AsyncTask
import android.text.TextUtils
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.galrilor.airindex.App
import com.galrilor.airindex.bean.AirQualityDetail
import app.db.Preferences
import app.api.BravoTiaApiClient
import ads.LocationHelper
import ads.NotificationHelper
import app.util2.Log2
import android.location.Location
import widget.WidgetUpdater

class AirQualityNotificationWorker(private val context: Context,
                                   private val workerParams: WorkerParameters)
    : CoroutineWorker(context, workerParams) {

    private val logTag: String = "AirAppNotificationWorker"
    /**
     * Notification id passed to ForegroundInfo in getForegroundInfo.
     */
    private val notificationId= 1010101011
    private val app = App.getInstance()
    private val service: BravoTiaApiClient = BravoTiaApiClient.getInstance(applicationContext)
    private val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(app)
    private val widgetUpdater = WidgetUpdater(context, appWidgetManager)

    init {
        log("init - $this")
    }

    /**
     * Loads the saved city from the server when the app has none yet.
     */
    private fun loadSavedStation() {
        // Fetches only when no id is selected yet; the server's defaultStandard is stored only on
        // a successful response, so a failure leaves the selection empty.
        if (TextUtils.isEmpty(this.app.selectedId)) {
            this.service.fetchConf("widget", null).also {
                if (it.isSuccess()) {
                    app.setSelectedId(it.defaultStandard)
                }
            }
        }
    }

    private fun log(str: String) {
        // Each message is logged twice, once with this worker's id appended.
        Log2.logVerbose(logTag, str + ",   id = " + id)
        Log2.logVerbose(logTag, str)
    }

    /**
     * Requests the current location and stores it in the app.
     */
    private fun updateLocationWidgets() {
        log("Start updateLocationAppWidgets")
        LocationHelper.getInstance().also { helper ->
            helper.addCallback(object : LocationHelper.LocationCallback {
                override fun onLocation(it: Location?) {
                    // The callback removes itself on the first result, so each request handles
                    // exactly one location; a null location is logged but not stored.
                    helper.removeCallback(this)
                    log("Location result = $it")
                    if (it != null) {
                        app.lastLocation = it
                    }
                }
            })
            log("Start Location")
            // The callback is registered before this request so it is already in place when the
            // result arrives.
            helper.requestLocation(context)
        }
    }

    private inner class StationLoadTask constructor(private val placeId: String)
        : AsyncTask<Void, Void, AirQualityDetail>() {

        override fun doInBackground(vararg args: Void?): AirQualityDetail {
            log("AppWidgetService - requestSavedStation - $placeId")
            loadSavedStation()

            val result = service.fetchWidgetDetail(placeId)
            // A failed detail is returned as it is without a weather request, so result.place is
            // dereferenced only after success.
            if (!result.isSuccess()) return result
            result.forecast = service.fetchWeather(result.place!!.placeId, true).daily
            log("AppWidgetService - requestSavedStation - End")
            return result
        }

        override fun onPostExecute(result: AirQualityDetail) {

        }
    }

    override suspend fun doWork(): Result {
        log("do work - start - $this")
        val placeId = Preferences.getInstance().getStationName()
        // An empty name or either of these two markers means the station follows the device
        // location instead of a fixed place.
        if (TextUtils.isEmpty(placeId) || "NearestStation" == placeId || "CurrentCity" == placeId) {
            updateLocationWidgets()
        } else {
            StationLoadTask(placeId!!).execute()
        }
        // Blocks the worker thread for 1000 * 60 = 60000 ms; neither the location request nor the
        // task is awaited, and success is returned after this wait regardless of their results.
        Thread.sleep(1000L * 60)
        log("do work - end - $this")
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = NotificationHelper.buildNotification(context, "Nearby Weather data updating")
        // Declares the location foreground service type together with the fixed notification id.
        return ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    }
}
