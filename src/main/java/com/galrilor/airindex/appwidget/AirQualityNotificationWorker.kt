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
import com.galrilor.airindex.bean.PlaceResult
import config.AppConfig
import data.AirRepository
import helper.LocationHelper
import helper.NotificationHelper
import util.Logger
import widget.WidgetUpdater

class AirQualityNotificationWorker(private val context: Context,
                                   private val workerParams: WorkerParameters)
    : CoroutineWorker(context, workerParams) {

    private val logTag: String = "AirAppNotificationWorker"
    /**
     * Every run reuses this fixed id, so the same foreground notification is used each time.
     */
    private val notificationId= 1010101011
    private val app = App.getInstance()
    private val service: AirRepository = AirRepository.getInstance(applicationContext)
    private val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(app)
    private val widgetUpdater = WidgetUpdater(context, appWidgetManager)

    init {
        log("init - $this")
    }

    /**
     * Loads the saved city from the server when the app has none yet.
     */
    private fun loadSavedStation() {
        // This runs only when no city is saved. A failed request leaves it empty, so a later run
        // tries again.
        if (TextUtils.isEmpty(this.app.getSavedCity())) {
            this.service.requestDefaultCity("widget", null).also {
                if (it.isSuccess()) {
                    app.setSavedCity(it.cityId)
                }
            }
        }
    }

    private fun log(str: String) {
        Logger.log(logTag, str + ",   id = " + id)
        App.getInstance().getFileLogger(logTag).write(str)
    }

    /**
     * Requests the current location and stores it in the app.
     */
    private fun updateLocationWidgets() {
        log("Start updateLocationAppWidgets")
        LocationHelper.getInstance().also { helper ->
            helper.setListener {
                log("Location result = $it")
                // A null location is logged but not stored, so the previous location stays.
                if (it != null) {
                    app.setLocation(it)
                }
            }
            log("Start Location")
            helper.start(context)
        }
    }

    private inner class StationLoadTask constructor(private val placeId: String)
        : AsyncTask<Void, Void, PlaceResult>() {

        override fun doInBackground(vararg args: Void?): PlaceResult {
            log("AppWidgetService - requestSavedStation - $placeId")
            loadSavedStation()

            val result = service.requestPlace(placeId)
            // On failure the result is returned without a detail request.
            if (!result.isSuccess()) return result
            // The detail request uses the id from the returned place, not placeId. It assumes a
            // successful result has a non-null place.
            result.detail = service.requestPlaceDetail(result.place!!.id, true).detail
            log("AppWidgetService - requestSavedStation - End")
            return result
        }

        override fun onPostExecute(result: PlaceResult) {

        }
    }

    override suspend fun doWork(): Result {
        log("do work - start - $this")
        val placeId = AppConfig.getInstance().getPlaceId()
        // An empty id, "NearestStation" and "CurrentCity" are resolved from the device location.
        // Any other value is treated as a place id.
        if (TextUtils.isEmpty(placeId) || "NearestStation" == placeId || "CurrentCity" == placeId) {
            updateLocationWidgets()
        } else {
            StationLoadTask(placeId!!).execute()
        }
        // doWork does not wait for the listener or the task. This 60 000 ms pause (1000 * 60) is
        // all the time they get before success is returned.
        Thread.sleep(1000L * 60)
        log("do work - end - $this")
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = NotificationHelper.createNotification(context, "Nearby Weather data updating")
        // The location type must also be declared for the foreground service in the manifest.
        return ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    }
}
