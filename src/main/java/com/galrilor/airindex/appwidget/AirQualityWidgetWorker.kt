/*
 * Refreshes every widget from the five air quality widget providers as a WorkManager coroutine
 * worker. doWork first sorts each widget id into a size code (1 to 5) kept in uiTypes, and into
 * one of four id lists: device, nearest station, current city, or a named station. Nearest and
 * city widgets wait for a one-shot location callback before their requests start. Each widget then
 * gets its own AsyncTask that fetches data in the background and, on the main thread, either draws
 * the widget through WidgetUpdater by its size code or shows an error on it. The lists and uiTypes
 * are filled before any task starts and are only read afterwards.
 */
package com.galrilor.airindex.appwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.AsyncTask
import android.text.TextUtils
import android.util.ArrayMap
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.AirQualityDetail
import app.ads.AirWidgetSettings
import widget.WidgetUpdater
import app.util2.Log2
import ads.LocationHelper
import ads.NotificationHelper
import app.db.AirDatabase
import app.api.BravoTiaApiClient
import app.api.DeviceInfoResponse

/**
 * 刷新所有空气质量桌面小组件的后台任务。
 */
class AirQualityWidgetWorker(val mContext: Context, private val mParams: WorkerParameters) :
        CoroutineWorker(mContext, mParams)
{
    private val tag = "AirAppWidgetWorker"
    /**
     * Id of the notification that getForegroundInfo returns when this work runs in the foreground.
     */
    private val notificationId = 1010101010
    /**
     * Maps a widget id to its size code: 1 for 1x1, 2 for 2x1, 3 for 2x2, 4 for 4x1 and 5 for 4x2,
     * as assigned in doWork. The update methods use it to choose a layout.
     */
    private val uiTypes = ArrayMap<Int, Int>()
    private val nearestWidgetIds = arrayListOf<Int>()
    private val cityWidgetIds = arrayListOf<Int>()
    private val stationWidgetIds = arrayListOf<Int>()
    private val deviceWidgetIds = arrayListOf<Int>()
    /**
     * Holds the selected standard id (see loadStationSetting) and the last known location (see
     * onLocationResult).
     */
    private var app: App?

    private var dataManager: BravoTiaApiClient? = null
    private var widgetManager: AppWidgetManager?
    private var widgetUpdater: WidgetUpdater? = null

    /**
     * The widget manager must exist before collectWidgetIds runs, and widgetUpdater draws with
     * that same manager.
     */
    init {
        app = App.getInstance()
        this.dataManager = BravoTiaApiClient.getInstance(applicationContext)
        this.widgetManager = AppWidgetManager.getInstance(app)
        this.widgetUpdater = WidgetUpdater(mContext, widgetManager!!)
        log("init - $this")
    }

    override suspend fun doWork(): Result {
        log("do work - start - $this")
        //建立待更新小组件的UIType清单
        this.collectWidgetIds("com.galrilor.airindex.AirQualityWidget1x1", 1)
        this.collectWidgetIds("com.galrilor.airindex.AirQualityWidget2x1", 2)
        this.collectWidgetIds("com.galrilor.airindex.AirQualityWidget2x2", 3)
        this.collectWidgetIds("com.galrilor.airindex.AirQualityWidget4x1", 4)
        this.collectWidgetIds("com.galrilor.airindex.AirQualityWidget4x2", 5)

        // With no widgets installed, nothing is requested and the worker goes straight to the
        // pause below.
        if (uiTypes.isNotEmpty()) {
            // A location is requested only when at least one widget follows the nearest station or
            // the current city.
            if (nearestWidgetIds.isNotEmpty() || cityWidgetIds.isNotEmpty()) {
                this.requestLocationWidgets()
            }
            // Station and device requests start at once and do not wait for the location result.
            this.requestStationWidgets()
            this.requestDeviceWidgets()
        }
        // The tasks started above run on their own threads and report back later. doWork returns
        // success after this pause whatever their outcome.
        Thread.sleep(60000)//睡眠1分钟
        log("do work - end - $this")
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = NotificationHelper.buildNotification(mContext, "Nearby Weather data updating")
        return ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    }

    /**
     * Reads the saved settings for each widget of one provider class. A widget whose type is
     * "device" skips the name check. For the rest, the saved name picks the list: "NearestStation"
     * and "CurrentCity" are special values, and any other name is taken as a station id. A null
     * name puts the widget in no list, so it is not refreshed, though it stays in uiTypes.
     */
    private fun collectWidgetIds(widgetClassName: String, uiType: Int) {
        val widgetName = ComponentName("com.galrilor.airindex", widgetClassName)
        val widgetIds = widgetManager!!.getAppWidgetIds(widgetName)
        for (appWidgetId in widgetIds) {
            uiTypes[appWidgetId] = uiType
            val deviceId = AirWidgetSettings.loadType(this.mContext, appWidgetId)
            if ("device" == deviceId) {
                deviceWidgetIds.add(appWidgetId)
                continue
            }

            val stationId = AirWidgetSettings.loadWidgetName(this.mContext, appWidgetId, null)
            log("buildWidgetTypeList - appWidgetId = $appWidgetId, UIType = $uiType, stationId = $stationId")
            stationId?.let { query->
                when (query) {
                    "NearestStation" -> nearestWidgetIds.add(appWidgetId)
                    "CurrentCity" -> cityWidgetIds.add(appWidgetId)
                    else -> stationWidgetIds.add(appWidgetId)
                }
            }
        }//end for
    }

    /**
     * Finds the device in the local database by id. The result is null when the device is unknown,
     * or when the latest-data request fails or has no latest reading; onPostExecute then shows the
     * network error on the widget.
     */
    private inner class DeviceDataTask(private val deviceId: String, private val appWidgetId: Int): AsyncTask<Void, Void, DeviceInfoResponse?>() {
        override fun doInBackground(vararg params: Void): DeviceInfoResponse? {
            val device = AirDatabase.getInstance(this@AirQualityWidgetWorker.mContext).getDevice(deviceId)
            return if (device == null) {
                null
            } else  dataManager!!.fetchApplianceLatest(device).takeIf {
                it.isSuccess() && it.latest != null
            }
        }

        override fun onPostExecute(result: DeviceInfoResponse?) {
            if (result != null && result.isSuccess()) {
                updateDeviceWidget(result, appWidgetId)
            } else {
                widgetUpdater?.showError(arrayListOf(appWidgetId), R.string.network_request_invalid)
            }
        }
    }


    /**
     * placeId is one of the two special names, not a real station id. The nearby data decides the
     * station: for NearestStation, an allergy widget takes the preferred place and any other
     * widget takes the fallback place; CurrentCity takes the locality place. Details are then
     * fetched by that place's own id.
     */
    private inner class PlaceDataTask(private val placeId: String, private val appWidgetId: Int, private val allergy: Boolean): AsyncTask<Void, Void, AirQualityDetail?>() {
        override fun doInBackground(vararg params: Void): AirQualityDetail? {
            log("AppWidgetService - requestLocationPlaceData - $placeId")
            loadStationSetting()
            val parser = dataManager!!.fetchNearbyWidget()
            log("AppWidgetService - requestLocationPlaceData - dashboardParser - ${parser.isSuccess}")
            if (!parser.isSuccess) return null
            //找到测站的仪表盘
            val dashboard = if ("NearestStation" == placeId) {
                if (allergy) {
                    parser.getPreferredPlace()
                } else {
                    parser.getFallbackPlace()
                }
            } else {
                parser.localityPlace
            }
            log("AppWidgetService - requestLocationPlaceData - dashboard - ${dashboard == null}")
            if (dashboard == null) return null

            //根据ID提取测站数据
            val result = dataManager!!.fetchWidgetDetail(dashboard.place!!.placeId)
            // A missing forecast is filled from the station's daily weather first. A weather
            // request is made only if that is also null.
            if (result != null && result.forecast == null) {
                result.forecast = dashboard.dailyForecasts
                if (result.forecast == null) {
                    result.forecast = dataManager!!.fetchWeather(result.place.placeId, true).daily
                }
            }
            log("AppWidgetService - requestLocationPlaceData - End")
            return result
        }

        override fun onPostExecute(result: AirQualityDetail?) {
            if (result != null && result.isSuccess()) {
                updatePlaceWidget(result, appWidgetId)
            } else {
                widgetUpdater?.showError(arrayListOf(appWidgetId), R.string.network_request_invalid)
            }
        }
    } //End PlaceDataTask

    /**
     * Runs on a task's background thread. If no standard is selected yet, it fetches the "widget"
     * configuration and stores its default standard. On failure the id stays empty, and the next
     * task tries again.
     */
    private fun loadStationSetting() {
        if (TextUtils.isEmpty(app!!.selectedId)) {
            val result = this.dataManager!!.fetchConf("widget", null)
            if (result.isSuccess()) {
                app!!.setSelectedId(result.defaultStandard)
            }
        }
    }

    /**
     * Returns even a failed result, so onPostExecute can show the error. On success the forecast
     * is always replaced by the daily weather, unlike PlaceDataTask, which keeps a forecast that
     * is already present.
     */
    private inner class SavedStationTask(private val placeId: String, private val appWidgetId: Int): AsyncTask<Void, Void, AirQualityDetail>() {

        override fun doInBackground(vararg params: Void): AirQualityDetail {
            log("AppWidgetService - requestSavedStation - $placeId")
            loadStationSetting()
            val result = dataManager!!.fetchWidgetDetail(placeId)
            if (!result.isSuccess()) return result
            result.forecast = dataManager!!.fetchWeather(result.place.placeId, true).daily
            log("AppWidgetService - requestSavedStation - End")
            return result
        }

        override fun onPostExecute(parser: AirQualityDetail) {
            if (parser.isSuccess()) {
                updatePlaceWidget(parser, appWidgetId)
            } else {
                widgetUpdater?.showError(arrayListOf(appWidgetId), R.string.network_request_invalid)
            }
        }
    } //End SavedStationTask

    /**
     * Reads the saved name again for each widget. A null name is skipped, so that widget gets
     * neither an update nor an error.
     */
    private fun requestStationWidgets() {
        for (appWidgetId in stationWidgetIds) {
            val stationId = AirWidgetSettings.loadWidgetName(this.mContext, appWidgetId, null)
            stationId?.let {
                SavedStationTask(it, appWidgetId).execute()
            }
        }
    }

    /**
     * The device id comes from the same saved widget-name setting that station widgets use.
     */
    private fun requestDeviceWidgets() {
        for (appWidgetId in deviceWidgetIds) {
            val deviceId = AirWidgetSettings.loadWidgetName(this.mContext, appWidgetId, null)
            deviceId?.let {
                DeviceDataTask(it, appWidgetId).execute()
            }
        }
    }

    /**
     * The callback removes itself before it handles the result, so this worker acts on a single
     * location.
     */
    private fun requestLocationWidgets() {
        log("Start updateLocationAppWidgets")
        val locationHelper = LocationHelper.getInstance()
        locationHelper.addCallback(object : LocationHelper.LocationCallback {
            override fun onLocation(location: Location?) {
                locationHelper.removeCallback(this)
                onLocationResult(location)
            }
        })
        log("Start Location")
        locationHelper.requestLocation(this.mContext)
    }

    /**
     * Without a location, both the nearest and the city widgets show the unable-to-locate message.
     * Otherwise the location is stored on App before the place requests start.
     */
    private fun onLocationResult(location: Location?) {
        log("Location result = $location")
        if (location == null) {
            widgetUpdater?.showError(nearestWidgetIds, R.string.AppWidget_UnableLocation)
            widgetUpdater?.showError(cityWidgetIds, R.string.AppWidget_UnableLocation)
        } else {
            app?.lastLocation = location
            if (nearestWidgetIds.isNotEmpty()) {
                requestPlaceWidgets(nearestWidgetIds, "NearestStation")
            }
            if (cityWidgetIds.isNotEmpty()) {
                requestPlaceWidgets(cityWidgetIds, "CurrentCity")
            }
        }
    }

    /**
     * One task per widget. Example: a widget whose saved index is "allergy" asks for the preferred
     * nearest place, and any other index value asks for the fallback place.
     */
    private fun requestPlaceWidgets(list: ArrayList<Int>, placeId: String) {
        for (widgetId in list) {
            val allergy = "allergy" == AirWidgetSettings.loadIndex(app!!, widgetId)
            PlaceDataTask(placeId, widgetId, allergy).execute()
        }
    }

    /**
     * Only size codes 1, 2 and 5 have device layouts. A 2x1 device widget (code 2) is drawn by
     * updateDevice3X1. Device widgets of code 3 or 4 are left unchanged and get no error.
     */
    private fun updateDeviceWidget(deviceData: DeviceInfoResponse, appWidgetId: Int) {
        val type = uiTypes[appWidgetId]
        when (type) {
            1 -> {
                widgetUpdater!!.updateDevice1X1(deviceData.device, appWidgetId)
            }
            2 -> {
               widgetUpdater!!.updateDevice3X1(deviceData.device, appWidgetId)
            }
            5 -> {
               widgetUpdater!!.updateMonitor(deviceData.device, appWidgetId)
            }
        }//end when
    }

    /**
     * Example: a 4x2 widget has code 5 and is drawn by updateMaxX2. An id missing from uiTypes
     * gives null, matches no branch, and leaves the widget unchanged.
     */
    private fun updatePlaceWidget(placeResult: AirQualityDetail, appWidgetId: Int) {
        val type = uiTypes[appWidgetId]
        log("updatePlaceAppWidget, UIType = $type")
        when (type) {
            1 -> {
                widgetUpdater!!.update1X1(appWidgetId, placeResult)
            }
            2 -> {
                widgetUpdater!!.update3X1(appWidgetId, placeResult)
            }
            3 -> {
                widgetUpdater!!.update3X3(appWidgetId, placeResult)
            }
            4 -> {
                widgetUpdater!!.updateMaxX1(appWidgetId, placeResult)
            }
            5 -> {
                widgetUpdater!!.updateMaxX2(appWidgetId, placeResult)
            }
        }//end when
    }

    /**
     * Writes each message twice: under this worker's tag with the work request id added, so
     * messages from different runs can be told apart, and under the shared "AppWidget" tag without
     * it.
     */
    private fun log(msg: String) {
        val newMsg = "$msg,   id = $id"
        Log2.logVerbose(tag, newMsg)
        Log2.logVerbose("AppWidget", msg)
    }
}
