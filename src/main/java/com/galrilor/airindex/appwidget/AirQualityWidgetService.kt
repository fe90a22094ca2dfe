/*
 * Refreshes home-screen air-quality widgets from a foreground service. Each start request first
 * posts a notification, then either goes straight to one background HandlerThread or, for
 * "NearestStation" and "CurrentCity" IDs, waits for a location fix whose callback queues it on
 * that same thread. On the thread, handleIntent picks an update method by the intent action. That
 * method loads place or device data through the API client and hands it to WidgetUpdater. The
 * looper, handler and lazily filled app, repository and widgetUpdater are shared by all requests,
 * and the single thread runs queued requests one at a time in order.
 */
package com.galrilor.airindex.appwidget

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import app.ads.AirWidgetSettings
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.AirQualityDetail
import widget.WidgetUpdater
import app.util2.ViewUtils
import app.util2.Log2
import ads.LocationHelper
import ads.NotificationHelper
import app.db.AirDatabase
import app.api.BravoTiaApiClient
import app.api.DeviceInfoResponse

// 针对小部件更新的服务
class AirQualityWidgetService : Service() {

    /**
     * Filled lazily in onStartCommand before any message is queued, so the worker thread can use
     * it with !!.
     */
    private var repository: BravoTiaApiClient? = null
    /**
     * Set in attachBaseContext, which runs before onCreate; onStartCommand only refills it if it
     * is still null.
     */
    private var app: App? = null
    private var widgetUpdater: WidgetUpdater? = null
    private var looper: Looper? = null
    private var handler: ServiceHandler? = null

    /**
     * 业务线程（子线程中运行）
     */
    private inner class ServiceHandler(looper: Looper) : Handler(looper) {
        /**
         * Runs on the worker thread. msg.obj is the original intent and arg1 its startId.
         * stopSelf(startId) stops the service only when that id is the latest start received, so
         * finishing an older request does not end one that came later.
         */
        override fun handleMessage(msg: Message) {
            handleIntent(msg.obj as Intent)
            stopSelf(msg.arg1)
        }
    } // end ServiceHandler

    /**
     * Wrapping the base context with the app locale lets strings resolved by the service, such as
     * the widget error text, follow the app's language instead of the system's.
     */
    override fun attachBaseContext(newBase: Context) {
        app = App.getInstance()
        super.attachBaseContext(ViewUtils.wrapContext(newBase, app!!.appLocale))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * One HandlerThread for the whole service lifetime means widget requests never run in
     * parallel.
     */
    override fun onCreate() {
        super.onCreate()
    // 开启子线程处理业务
        val thread = HandlerThread("IntentService[AppWidgetService]")
        thread.start()
        looper = thread.looper
        handler = ServiceHandler(looper!!)
    }

    /**
     * stopForeground(true) also removes the notification. Quitting the looper ends the worker
     * thread and drops any messages still queued.
     */
    override fun onDestroy() {
        stopForeground(true) // 去掉提醒
        looper!!.quit()
        super.onDestroy()
    }

    /**
     * Every start calls startForeground before any other work, with startId as the notification
     * id, because the companion launches the service through startForegroundService.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val context = applicationContext
        // 以前台服务运行，并显示提醒
        val TAG = "Location Widget data updating"
        // SDK above P means API 29 and later, where the data-sync foreground type is passed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // Android 10及以上需指定前台服务类型
            startForeground(startId, NotificationHelper.buildNotification(context, TAG),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(startId, NotificationHelper.buildNotification(context, TAG))
        }
        // 初始化
        if (app == null) app = App.getInstance()
        if (widgetUpdater == null) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            widgetUpdater = WidgetUpdater(context, appWidgetManager)
        }
        if (repository == null)
            repository = BravoTiaApiClient.getInstance(context)
        // 点（最近）检测，需要定位，否则直接处理业务
        val ID = intent.getStringExtra("ID")!!
        if ("NearestStation" == ID || "CurrentCity" == ID) {
            // 定位新位置
            val helper = LocationHelper.getInstance()
            // The callback removes itself on its first result, so later location updates do not
            // run this request again.
            helper.addCallback(object : LocationHelper.LocationCallback {
                override fun onLocation(location: Location?) {
                    helper.removeCallback(this)
                    onLocationResult(intent, startId, location)
                }
            })
            helper.requestLocation(context)
        } else {
            // 交给子线程处理
            val msg = handler!!.obtainMessage()
            msg.arg1 = startId
            msg.obj = intent
            handler!!.sendMessage(msg)
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated just to redo
        // these updates.
        return START_NOT_STICKY
    }

    private fun onLocationResult(intent: Intent, startId: Int, location: Location?) {
        logMessage("Location result = $location")
        // A null location shows the "unable to locate" error on the requesting widget and ends
        // this start without queuing any work.
        if (location == null) {
            // 错误处理
            val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            widgetUpdater!!.showError(widgetId, R.string.AppWidget_UnableLocation)
            stopSelf(startId)
        } else {
            // 如同点（最近）一样
            app!!.lastLocation = location
            val msg = handler!!.obtainMessage()
            msg.arg1 = startId
            msg.obj = intent
            handler!!.sendMessage(msg)
        }
    }

    private fun logMessage(msg: String?) {
        Log2.logVerbose("AppWidgetService", msg.toString())
    }

    // 尝试恢复App内存里的地方
    private fun restoreWidgetPlace() {
        // Only an empty in-memory selectedId is replaced. A value already held by app wins over
        // the stored "widget" config.
        if (TextUtils.isEmpty(app!!.selectedId)) {
            // Blocking fetch on the worker thread; on failure selectedId stays empty.
            val place = repository!!.fetchConf("widget", null)
            if (place.isSuccess)
                app!!.setSelectedId(place.defaultStandard)
        }
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val action = intent.action
        val placeId = intent.getStringExtra("ID")!!
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // An unknown action updates nothing; the handler still calls stopSelf for it.
        when (action) {
            "Widget1X1" ->
                updateWidget1X1(widgetId, placeId)
            "Widget3X1" ->
                    updateWidget3X1(widgetId, placeId)
            "Widget3X3" ->
                    updateWidget3X3(widgetId, placeId)
            "WidgetMaxX1" ->
                    updateWidgetMaxX1(widgetId, placeId)
            "WidgetMaxX2" ->
                    updateWidgetMaxX2(widgetId, placeId)
            "MonitorWidgetMaxX2" ->
                    updateMonitorWidget(widgetId)
        }
    }

    /**
     * Returns null when app has no current place, when the nearby fetch fails, or when the chosen
     * entry is missing. The entry is picked as follows: "NearestStation" with hasWorstAQI uses
     * getPreferredPlace, "NearestStation" without it uses getFallbackPlace, and any other ID
     * ("CurrentCity" or empty) uses localityPlace.
     */
    private fun resolveNearestData(ID: String, hasWorstAQI: Boolean,
                                   hasForecast: Boolean, isLaunchWebsite: Boolean): AirQualityDetail? {
        if (app!!.currentPlace == null) return null
        // 恢复之前存储的小部件地点
        restoreWidgetPlace()
        // 并取出数据
        val data = repository!!.fetchNearbyWidget()
        if (!data.isSuccess) return null
        // 找数据
        val dash = if ("NearestStation" == ID)
                        if(hasWorstAQI) data.getPreferredPlace() else data.getFallbackPlace()
                    else data.localityPlace
        if (dash == null) return null

        val place: AirQualityDetail
        // The full detail's forecast falls back to the nearby entry's daily forecasts. The
        // separate weather fetch happens only if that is still null and isLaunchWebsite is set.
        if (hasForecast) { // 载入完整地点数据
            place = repository!!.fetchWidgetDetail(dash.place!!.placeId)
            if (place.forecast == null) {
                place.forecast = dash.dailyForecasts
                if (place.forecast == null && isLaunchWebsite) {
                    val detail = repository!!.fetchWeather(place.place.placeId, true)
                    place.forecast = detail.daily
                }
            }
        } else {
            // Without hasForecast, no further request is made; the result is a copy of the nearby
            // entry.
            place = AirQualityDetail()
            place.copyFrom(dash)
        }
        return place
    }

    private fun resolveData(ID: String, hasWorstAQI: Boolean, hasForecast: Boolean,
                            isLaunchWebsite: Boolean): AirQualityDetail? {
        // An empty ID counts as nearest. Because it is not "NearestStation", it then resolves to
        // localityPlace, the same as "CurrentCity".
        val isNearest = TextUtils.isEmpty(ID) ||
                "NearestStation" == ID || "CurrentCity" == ID
        val result: AirQualityDetail?
        if (isNearest) result = resolveNearestData(ID,
                hasWorstAQI, hasForecast, isLaunchWebsite)
        else result = loadCityData(ID, isLaunchWebsite)
        return result
    }

    // 载入城市数据
    private fun loadCityData(ID: String, isLaunchWebsite: Boolean): AirQualityDetail? {
        // 恢复之前存储的小部件地点
        restoreWidgetPlace()
        // 并取出数据
        val place = repository!!.fetchWidgetDetail(ID)
        // A failed detail fetch returns null, so the caller leaves the widget unchanged.
        if (!place.isSuccess) return null
        // With isLaunchWebsite, the weather fetch replaces any forecast the detail already had.
        if (isLaunchWebsite) {
            // 补充详细信息
            val detail = repository!!.fetchWeather(place.place.placeId, true)
            place.forecast = detail.daily
        }
        return place
    }

    /**
     * Flags per size (hasForecast, isLaunchWebsite): 1X1 and MaxX1 use (false, false), 3X1 and 3X3
     * use (true, false), and MaxX2 uses (false, true).
     */
    private fun updateWidget1X1(widgetId: Int, ID: String) {
        val widgetType = AirWidgetSettings.loadType(app!!, widgetId)
        // For a "device" widget, ID is read as a device ID in AirDatabase and no place data is
        // loaded; missing device data leaves the widget unchanged.
        if ("device" == widgetType) {
            val data = findDeviceData(applicationContext, ID)
            if (data != null)
                widgetUpdater!!.updateDevice1X1(data.device, widgetId)
        } else {
            val indexType = AirWidgetSettings.loadIndex(app!!, widgetId)
            // The "allergy" index setting is what turns on hasWorstAQI.
            val isAllergy = "allergy" == indexType
            val result = resolveData(ID, isAllergy,
                                    false, false)
            ?: return
            widgetUpdater!!.update1X1(widgetId, result)

        }
    }

    private fun updateWidget3X1(widgetId: Int, ID: String) {
        val widgetType = AirWidgetSettings.loadType(app!!, widgetId)
        if ("device" == widgetType) {
            val data = findDeviceData(applicationContext, ID)
            if (data != null)
                widgetUpdater!!.updateDevice3X1(data.device, widgetId)
        } else {
            val indexType = AirWidgetSettings.loadIndex(app!!, widgetId)
            val isAllergy = "allergy" == indexType
            val result = resolveData(ID, isAllergy,
                                    true, false)
            ?: return
            widgetUpdater!!.update3X1(widgetId, result)
        }
    }

    private fun updateWidget3X3(widgetId: Int, ID: String) {
        val indexType = AirWidgetSettings.loadIndex(app!!, widgetId)
        val isAllergy = "allergy" == indexType
        val result = resolveData(ID, isAllergy,
                true, false)
        ?: return
        widgetUpdater!!.update3X3(widgetId, result)
    }

    private fun updateWidgetMaxX1(widgetId: Int, ID: String) {
        val indexType = AirWidgetSettings.loadIndex(app!!, widgetId)
        val isAllergy = "allergy" == indexType
        val result = resolveData(ID, isAllergy,
                false, false)
        ?: return
        widgetUpdater!!.updateMaxX1(widgetId, result)
    }

    private fun updateWidgetMaxX2(widgetId: Int, ID: String) {
        val indexType = AirWidgetSettings.loadIndex(app!!, widgetId)
        val isAllergy = "allergy" == indexType
        // MaxX2 passes hasForecast false, so a nearest ID gets no forecast, because
        // isLaunchWebsite only takes effect inside the forecast branch. A city ID still gets the
        // weather fetch in loadCityData.
        val result = resolveData(ID, isAllergy,
                false, true)
        ?: return
        widgetUpdater!!.updateMaxX2(widgetId, result)
    }

    private fun updateMonitorWidget(widgetId: Int) {
        val context = applicationContext
        // The stored widget name, "CurrentCity" by default, is used as the device ID to look up.
        val device = AirWidgetSettings.loadWidgetName(context, widgetId, "CurrentCity")!!
        val deviceData = findDeviceData(context, device)
        if (deviceData != null) { // 显示设备实时数据
            widgetUpdater!!.updateMonitor(deviceData.device, widgetId)
        }
    }

    private fun findDeviceData(context: Context, ID: String): DeviceInfoResponse? {
        // Returns null if the device is not in the local database.
        val device = AirDatabase.getInstance(context).getDevice(ID) ?: return null
        // 找出设备数据
        val deviceData = repository!!.fetchApplianceLatest(device)
        // Both isSuccess and a non-null latest are required; otherwise the widget is not updated.
        return if (deviceData.isSuccess && deviceData.latest != null) deviceData else null
    }

    companion object {
        /**
         * 尝试启动一个服务，由Service来更新此widget
         * @param context object
         * @param ID    place ID
         * @param widgetId widgetId
         * @param action action
         */
        private fun startWidgetService(context: Context?, action: String,
                                       ID: String?, widgetId: Int) {
            // A null context or widgetId 0 (the value of AppWidgetManager.INVALID_APPWIDGET_ID)
            // returns without starting anything.
            if (context == null || widgetId == 0) return
            val service = Intent(context, AirQualityWidgetService::class.java)
            service.action = action
            if (ID != null) service.putExtra("ID", ID)
            service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            try {
                // Any exception from the system while starting is swallowed, so the caller goes on
                // and that widget is simply not refreshed this time.
                context.startForegroundService(service)
            } catch (e: Exception) { // ignore error from system
            }
        }

        /**
         * Each public starter only sets the action string that handleIntent uses to choose the
         * update method.
         */
        fun startWidget1X1(context: Context?, ID: String?, widgetId: Int) {
            startWidgetService(context, "Widget1X1", ID, widgetId)
        }

        fun startWidget3X1(context: Context?, ID: String?, widgetId: Int) {
            startWidgetService(context, "Widget3X1", ID, widgetId)
        }

        fun startWidget3X3(context: Context?, ID: String?, widgetId: Int) {
            startWidgetService(context, "Widget3X3", ID, widgetId)
        }

        fun startWidgetMaxX1(context: Context?, ID: String?, widgetId: Int) {
            startWidgetService(context, "WidgetMaxX1", ID, widgetId)
        }

        fun startWidgetMaxX2(context: Context?, ID: String?, widgetId: Int) {
            startWidgetService(context, "WidgetMaxX2", ID, widgetId)
        }
    }
}
