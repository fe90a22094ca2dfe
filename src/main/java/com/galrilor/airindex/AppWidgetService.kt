/*
 * Refreshes home-screen widgets from a foreground IntentService. Callers use the companion start
 * methods, which pack an action naming the widget size, a data id and the widget id into an
 * intent. On the worker thread, onHandleIntent dispatches on that action; each path reads the
 * widget's saved type, index and theme from AirWidgetSettings, then loads either a stored device's
 * latest readings or a place's air-quality detail. The chosen update method picks a themed
 * RemoteViews layout, fills in text, draws the meter and value badges into bitmaps, attaches click
 * intents and pushes the result through AppWidgetManager. The badge bitmaps come from one shared
 * off-screen TextView and one GradientDrawable that are reconfigured before each capture, so they
 * must be used one badge at a time. onStartCommand runs before each job, moving the service to the
 * foreground and creating the API client that every fetch dereferences.
 */
package com.galrilor.airindex

import android.app.IntentService
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.TextView

import app.api.BravoTiaApiClient
import app.api.DeviceInfoResponse

import com.galrilor.airindex.activity.AppWidgetSettingActivity
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.bean.AirQualityDetail
import com.galrilor.airindex.bean.AppConfig
import com.galrilor.airindex.bean.ChartData
import com.galrilor.airindex.bean.LatestBean
import com.galrilor.airindex.bean.PlaceBean
import com.galrilor.airindex.bean.LevelDescription
import com.galrilor.airindex.bean.ReadingBean
import com.galrilor.airindex.bean.WeatherBean

import app.ads.AirWidgetSettings

import drawable.MeterDrawable

import java.lang.ref.SoftReference
import java.util.ArrayList
import java.util.Date

import ads.DisplayUtils
import ads.NotificationHelper

import app.db.AirDatabase
import app.util2.BitmapUtils
import app.util2.ViewUtils

/**
 * Each intent is handled on the IntentService worker thread, so the network and database calls
 * below block only that thread; jobs run one after another, which keeps the shared view fields
 * free of concurrent use.
 */
class AppWidgetService : IntentService("AppWidgetService") {

    /**
     * Set in attachBaseContext and again in onStartCommand if still null; every update path
     * dereferences it with !!, so it must be set before onHandleIntent runs.
     */
    private var app: App? = null
    /**
     * Created only in onStartCommand; every fetch uses it with !!, so a job that did not pass
     * through onStartCommand would throw.
     */
    private var httpClient: BravoTiaApiClient? = null
    /**
     * Off-screen TextView reused to render every value badge; it is created by
     * createForecastValueBitmap or createReadingBitmap, and the helpers they call assume it
     * already exists.
     */
    private var valueTextView: TextView? = null
    /**
     * Soft reference, so the rendered "--" badge can be reclaimed under memory pressure and is
     * then re-rendered on the next request.
     */
    private var cachedEmptyBitmap: SoftReference<Bitmap?>? = null
    /**
     * Frame background loaded once and recolored per badge in createValueBitmap.
     */
    private var frameDrawable: GradientDrawable? = null

    /**
     * Wraps the base context with the app's chosen locale, so getString and resources in this
     * service resolve in that language rather than the system one.
     */
    override fun attachBaseContext(newBase: Context) {
        app = App.getInstance()
        super.attachBaseContext(ViewUtils.wrapContext(newBase, app!!.appLocale))
    }

    /**
     * From API 26 up, the service was started with startForegroundService and promoted in
     * onStartCommand, so it leaves the foreground state here; older versions never entered it.
     */
    override fun onDestroy() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            stopForeground(true)
        }
        super.onDestroy()
    }

    /**
     * Unknown actions fall through the when and do nothing. The id extra is required for every
     * action, including MonitorWidgetMaxX2, which reads its own id from the settings; the !!
     * throws when the extra is absent.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        val action = intent.action
        val id = intent.getStringExtra("id")!!
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        when (action) {
            "Widget1X1" -> updateWidget1x1(appWidgetId, id)
            "Widget3X1" -> updateWidget3x1(appWidgetId, id)
            "Widget3X3" -> updateWidget3x3(appWidgetId, id)
            "WidgetMaxX1" -> updateWidgetMax1(appWidgetId, id)
            "WidgetMaxX2" -> updateWidgetMax2(appWidgetId, id)
            "MonitorWidgetMaxX2" -> updateMonitorWidget(appWidgetId)
        }
    }

    /**
     * On API 26 and above, a service started through startForegroundService must call
     * startForeground soon after starting, so the call is made before handing the intent to
     * IntentService. API 29 and above use the overload with a service type, passing 0. The startId
     * doubles as the notification id.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt > Build.VERSION_CODES.P) {
            startForeground(startId, NotificationHelper.buildNotification(applicationContext, "Notification data updating"), 0)
        } else if (sdkInt > Build.VERSION_CODES.N_MR1) {
            startForeground(startId, NotificationHelper.buildNotification(applicationContext, "Notification data updating"))
        }
        // The clients are prepared here, before super enqueues the intent, so they exist by the
        // time onHandleIntent runs on the worker thread.
        if (app == null) app = App.getInstance()
        if (httpClient == null) httpClient = BravoTiaApiClient.getInstance(applicationContext)
        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        /**
         * A null context or an invalid widget id returns without starting anything. A null id
         * leaves the id extra unset, and onHandleIntent requires that extra. API 26 and above use
         * startForegroundService, matching the startForeground call in onStartCommand.
         */
        private fun startWidgetService(context: Context?, action: String?, id: String?, appWidgetId: Int) {
            if (context == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
            val intent = Intent(context, AppWidgetService::class.java)
            intent.action = action
            if (id != null) intent.putExtra("id", id)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Each public starter only selects the action string; the type argument travels as the id
         * extra that onHandleIntent reads back as the data id.
         */
        fun startWidget1x1(context: Context?, type: String?, appWidgetId: Int) = startWidgetService(context, "Widget1X1", type, appWidgetId)
        fun startWidget3x1(context: Context?, type: String?, appWidgetId: Int) = startWidgetService(context, "Widget3X1", type, appWidgetId)
        fun startWidget3x3(context: Context?, type: String?, appWidgetId: Int) = startWidgetService(context, "Widget3X3", type, appWidgetId)
        fun startWidgetMax1(context: Context?, type: String?, appWidgetId: Int) = startWidgetService(context, "WidgetMaxX1", type, appWidgetId)
        fun startWidgetMax2(context: Context?, type: String?, appWidgetId: Int) = startWidgetService(context, "WidgetMaxX2", type, appWidgetId)
        fun startMonitorWidget(context: Context?, type: String?, appWidgetId: Int) = startWidgetService(context, "MonitorWidgetMaxX2", type, appWidgetId)
    }

    /**
     * A widget configured as "device" shows one stored device's reading; any other type shows a
     * place, using the allergy reading when the saved index is "allergy" and the index reading
     * otherwise.
     */
    private fun updateWidget1x1(widgetId: Int, dataId: String) {
        val configType = AirWidgetSettings.loadType(app!!, widgetId)
        if ("device" == configType) {
            val content = loadDeviceData(applicationContext, dataId)
            if (content != null) updateDeviceWidget1x1(content.device, content.latest, widgetId)
        } else {
            val isAllergy = "allergy" == AirWidgetSettings.loadIndex(app!!, widgetId)
            val aqBean: AirQualityDetail? = resolvePlaceDetail(dataId, isAllergy, false, false)
            if (isAllergy) updateAllergyWidget1x1(aqBean, widgetId)
            else updateAirQualityWidget1x1Basic(aqBean, widgetId)
        }
    }

    /**
     * The "Widget3X1" action renders the 2x1 layouts, adding up to three secondary readings to the
     * meter; place data is requested with includePollen set.
     */
    private fun updateWidget3x1(widgetId: Int, dataId: String) {
        val configType = AirWidgetSettings.loadType(app!!, widgetId)
        if ("device" == configType) {
            val content = loadDeviceData(applicationContext, dataId)
            if (content != null) updateDeviceWidget2x1(content.device, content.latest, widgetId)
        } else {
            val isAllergy = "allergy" == AirWidgetSettings.loadIndex(app!!, widgetId)
            val aqBean: AirQualityDetail? = resolvePlaceDetail(dataId, isAllergy, true, false)
            if (isAllergy) updatePollenWidget2x1(aqBean, widgetId)
            else updateAirQualityWidget2x1(aqBean, widgetId)
        }
    }

    /**
     * The "Widget3X3" action renders the 2x2 layouts; there is no device variant, so every
     * configuration goes through the place lookup.
     */
    private fun updateWidget3x3(widgetId: Int, dataId: String) {
        val isAllergy = "allergy" == AirWidgetSettings.loadIndex(app!!, widgetId)
        val aqBean: AirQualityDetail? = resolvePlaceDetail(dataId, isAllergy, true, false)
        if (isAllergy) updatePollenWidget2x2(aqBean, widgetId)
        else updateAirQualityWidget2x2(aqBean, widgetId)
    }

    /**
     * Neither pollen detail nor forecast is requested here, so a dashboard id yields a detail
     * copied straight from the dashboard place.
     */
    private fun updateWidgetMax1(widgetId: Int, dataId: String) {
        val isAllergy = "allergy" == AirWidgetSettings.loadIndex(app!!, widgetId)
        val aqBean: AirQualityDetail? = resolvePlaceDetail(dataId, isAllergy, false, false)
        if (isAllergy) updatePollenWidget4x1(aqBean, widgetId)
        else updateAirQualityWidget4x1(aqBean, widgetId)
    }

    /**
     * Only this path asks for the daily weather forecast, which the 4x2 layouts show next to the
     * next three days.
     */
    private fun updateWidgetMax2(widgetId: Int, dataId: String) {
        val isAllergy = "allergy" == AirWidgetSettings.loadIndex(app!!, widgetId)
        val aqBean: AirQualityDetail? = resolvePlaceDetail(dataId, isAllergy, false, true)
        if (isAllergy) updatePollenWidget4x2(aqBean, widgetId)
        else updateAirQualityWidget4x2(aqBean, widgetId)
    }

    /**
     * An empty id and the two special ids "NearestStation" and "CurrentCity" resolve through the
     * location-based dashboard; any other id is fetched directly as a place. Forecast data is
     * attached only on the direct path, so a dashboard-based 4x2 widget gets no weather list.
     */
    private fun resolvePlaceDetail(dataId: String, allowFallback: Boolean, includePollen: Boolean, includeForecast: Boolean): AirQualityDetail? {
        if (TextUtils.isEmpty(dataId) || "NearestStation" == dataId || "CurrentCity" == dataId) {
            return getDashboardPlaceDetail(dataId, allowFallback, includePollen)
        }
        return fetchPlaceDetail(dataId, includeForecast)
    }

    /**
     * Needs a known last location; otherwise it returns null and the caller leaves the widget
     * unchanged. For "NearestStation", allowFallback true picks getPreferredPlace and false picks
     * getFallbackPlace. The empty id and "CurrentCity" both use localityPlace. With includePollen,
     * a second request fetches the full detail for the chosen place id; without it, the dashboard
     * place is copied into a fresh AirQualityDetail.
     */
    private fun getDashboardPlaceDetail(dataId: String, allowFallback: Boolean, includePollen: Boolean): AirQualityDetail? {
        if (app!!.lastLocation == null) return null
        // Ensures a selected standard exists before the dashboard request.
        restoreCurrentCity()
        val dashboard = httpClient!!.fetchNearbyWidget()
        if (!dashboard.isSuccess) return null
        val target = if ("NearestStation" == dataId) {
            if (allowFallback) dashboard.getPreferredPlace() else dashboard.getFallbackPlace()
        } else {
            dashboard.localityPlace
        }
        if (target == null) return null
        val aqBean: AirQualityDetail?
        if (includePollen) {
            aqBean = httpClient!!.fetchWidgetDetail(target.place!!.placeId)
        } else {
            aqBean = AirQualityDetail().also { it.copyFrom(target) }
        }
        return aqBean
    }

    /**
     * Returns without touching the widget when the detail, its latest readings or its place is
     * missing, so the home screen keeps showing the previous content.
     */
    private fun updateAirQualityWidget1x1Basic(aqBean: AirQualityDetail?, widgetId: Int) {
        if (aqBean == null || aqBean.latest == null || aqBean.place == null) return
        val context = applicationContext
        val reading = aqBean.latest!!.findIndexReading()
        val configuredTheme = AirWidgetSettings.loadTheme(app!!, widgetId)
        val views = createLayout1x1(configuredTheme)
        // The place name is wrapped in underline markup and parsed with Html.fromHtml, so the
        // title appears underlined as a tappable settings link.
        val title = String.format("<u>%s</u>", aqBean.place!!.name)
        views.setTextViewText(R.id.appwidget_title_id, Html.fromHtml(title))
        drawAqiMeter(views, reading, configuredTheme)
        setSettingsClickIntent(views, widgetId, context)
        setPlaceClickIntent(views, widgetId, context, aqBean.place!!)
        val widgetManager = AppWidgetManager.getInstance(context)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * Same 1x1 layout as the basic variant; only the reading passed to the meter differs.
     */
    private fun updateAllergyWidget1x1(aqBean: AirQualityDetail?, widgetId: Int) {
        if (aqBean == null || aqBean.latest == null || aqBean.place == null) return
        val context = applicationContext
        val reading = aqBean.latest!!.findAllergyReading()
        val configuredTheme = AirWidgetSettings.loadTheme(app!!, widgetId)
        val views = createLayout1x1(configuredTheme)
        val title = String.format("<u>%s</u>", aqBean.place!!.name)
        views.setTextViewText(R.id.appwidget_title_id, Html.fromHtml(title))
        drawAqiMeter(views, reading, configuredTheme)
        setSettingsClickIntent(views, widgetId, context)
        setPlaceClickIntent(views, widgetId, context, aqBean.place!!)
        val widgetManager = AppWidgetManager.getInstance(context)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * The 2x2 air-quality view pairs the meter with today's weather and six secondary readings.
     */
    private fun updateAirQualityWidget2x2(aqBean: AirQualityDetail?, widgetId: Int) {
        if (aqBean == null || aqBean.latest == null || aqBean.place == null) return
        val context = applicationContext
        val reading = aqBean.latest!!.findIndexReading()
        val configuredTheme = AirWidgetSettings.loadTheme(app!!, widgetId)
        val views = createLayout2x2(configuredTheme)
        bindPlaceHeader(views, R.string.air_quality, aqBean)
        drawAqiMeter(views, reading, configuredTheme)
        bindWeatherSummary(views, aqBean.latest!!.weather)
        // Secondary readings fill the six badge slots for air quality, while the pollen variant
        // uses the primary readings.
        bindReadingValues6(views, aqBean.secondaryReadings, false)
        setSettingsClickIntent(views, widgetId, context)
        setPlaceClickIntent(views, widgetId, context, aqBean.place!!)
        val widgetManager = AppWidgetManager.getInstance(context)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * Pollen variant of the 2x2 view; the header shows the same update time and place name as the
     * air-quality variant.
     */
    private fun updatePollenWidget2x2(aqBean: AirQualityDetail?, widgetId: Int) {
        if (aqBean == null || aqBean.latest == null || aqBean.place == null) return
        val context = applicationContext
        val reading = aqBean.latest!!.findAllergyReading()
        val configuredTheme = AirWidgetSettings.loadTheme(app!!, widgetId)
        val views = createLayout2x2(configuredTheme)
        bindPlaceHeader(views, R.string.pollen, aqBean)
        drawAqiMeter(views, reading, configuredTheme)
        bindWeatherSummary(views, aqBean.latest!!.weather)
        bindReadingValues6(views, aqBean.primaryReadings, true)
        setSettingsClickIntent(views, widgetId, context)
        setPlaceClickIntent(views, widgetId, context, aqBean.place!!)
        val widgetManager = AppWidgetManager.getInstance(context)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * The six badges come from aqBean.index points, one per time step, rather than from current
     * readings.
     */
    private fun updateAirQualityWidget4x1(aqBean: AirQualityDetail?, widgetId: Int) {
        if (aqBean == null || aqBean.place == null || aqBean.latest == null) return
        val context = applicationContext
        val widgetManager = AppWidgetManager.getInstance(context)
        val configuredTheme = AirWidgetSettings.loadTheme(app!!, widgetId)
        val views = createLayout4x1(configuredTheme)
        bindPlaceHeader(views, R.string.air_quality, aqBean)
        drawAqiMeter(views, aqBean.latest!!.findIndexReading(), configuredTheme)
        setSettingsClickIntent(views, widgetId, context)
        setPlaceClickIntent(views, widgetId, context, aqBean.place!!)
        bindForecastValues6(views, aqBean.index)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * Pollen variant of the 4x1 view; its six badges come from aqBean.pollen instead of
     * aqBean.index.
     */
    private fun updatePollenWidget4x1(aqBean: AirQualityDetail?, widgetId: Int) {
        if (aqBean == null || aqBean.place == null || aqBean.latest == null) return
        val context = applicationContext
        val configuredTheme = AirWidgetSettings.loadTheme(app!!, widgetId)
        val widgetManager = AppWidgetManager.getInstance(context)
        val views = createLayout4x1(configuredTheme)
        setSettingsClickIntent(views, widgetId, context)
        setPlaceClickIntent(views, widgetId, context, aqBean.place!!)
        bindPlaceHeader(views, R.string.pollen, aqBean)
        drawAqiMeter(views, aqBean.latest!!.findAllergyReading(), configuredTheme)
        bindForecastValues6(views, aqBean.pollen)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * The 4x2 air-quality view shows the next three days, pairing each index forecast badge with
     * the matching daily weather.
     */
    private fun updateAirQualityWidget4x2(aqBean: AirQualityDetail?, widgetId: Int) {
        if (aqBean == null || aqBean.place == null || aqBean.latest == null) return
        val context = applicationContext
        val widgetManager = AppWidgetManager.getInstance(context)
        val configuredTheme = AirWidgetSettings.loadTheme(app!!, widgetId)
        val views = createLayout4x2(configuredTheme)
        bindPlaceHeader(views, R.string.air_quality, aqBean)
        drawAqiMeter(views, aqBean.latest!!.findIndexReading(), configuredTheme)
        setSettingsClickIntent(views, widgetId, context)
        setPlaceClickIntent(views, widgetId, context, aqBean.place!!)
        // bindForecastWithWeather can drop today's first entry from these lists, which changes the
        // objects held by aqBean as well.
        bindForecastWithWeather(views, aqBean.index, aqBean.forecast)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * Pollen variant of the 4x2 view; the badges come from the pollen chart data, while the
     * weather row is the same.
     */
    private fun updatePollenWidget4x2(aqBean: AirQualityDetail?, widgetId: Int) {
        if (aqBean == null || aqBean.place == null || aqBean.latest == null) return
        val context = applicationContext
        val configuredTheme = AirWidgetSettings.loadTheme(app!!, widgetId)
        val widgetManager = AppWidgetManager.getInstance(context)
        val views = createLayout4x2(configuredTheme)
        setSettingsClickIntent(views, widgetId, context)
        setPlaceClickIntent(views, widgetId, context, aqBean.place!!)
        bindPlaceHeader(views, R.string.pollen, aqBean)
        drawAqiMeter(views, aqBean.latest!!.findAllergyReading(), configuredTheme)
        bindForecastWithWeather(views, aqBean.pollen, aqBean.forecast)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * Device widgets take the title from the device name, and tapping the widget opens the device
     * rather than a place.
     */
    private fun updateDeviceWidget1x1(deviceBean: DeviceBean?, dataBean: LatestBean?, widgetId: Int) {
        if (deviceBean == null || dataBean == null) return
        val context = applicationContext
        val reading = dataBean.findIndexReading()
        val configuredTheme = AirWidgetSettings.loadTheme(app!!, widgetId)
        val views = createLayout1x1(configuredTheme)
        val title = String.format("<u>%s</u>", deviceBean.name)
        views.setTextViewText(R.id.appwidget_title_id, Html.fromHtml(title))
        drawAqiMeter(views, reading, configuredTheme)
        setSettingsClickIntent(views, widgetId, context)
        setDeviceClickIntent(views, widgetId, context, deviceBean)
        val widgetManager = AppWidgetManager.getInstance(context)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * The time line shows the latest update time of the device data, formatted through the
     * detail_updated_time string.
     */
    private fun updateDeviceWidget2x1(deviceBean: DeviceBean?, dataBean: LatestBean?, widgetId: Int) {
        if (deviceBean == null || dataBean == null) return
        val context = applicationContext
        val reading = dataBean.findIndexReading()
        val configuredTheme = AirWidgetSettings.loadTheme(app!!, widgetId)
        val views = createLayout2x1(configuredTheme)
        views.setTextViewText(R.id.appwidget_time_id, getString(R.string.detail_updated_time, dataBean.updateTime))
        val title = String.format("<u>%s</u>", deviceBean.name)
        views.setTextViewText(R.id.appwidget_title_id, Html.fromHtml(title))
        drawAqiMeter(views, reading, configuredTheme)
        bindReadingValues3(views, dataBean.readings, false)
        setSettingsClickIntent(views, widgetId, context)
        setDeviceClickIntent(views, widgetId, context, deviceBean)
        val widgetManager = AppWidgetManager.getInstance(context)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * Pollen variant of the 2x1 view; the three small badges show primaryReadings entries 1 to 3.
     */
    private fun updatePollenWidget2x1(aqBean: AirQualityDetail?, widgetId: Int) {
        if (aqBean == null || aqBean.latest == null || aqBean.place == null) return
        val context = applicationContext
        val reading = aqBean.latest!!.findAllergyReading()
        val configuredTheme = AirWidgetSettings.loadTheme(app!!, widgetId)
        val widgetManager = AppWidgetManager.getInstance(context)
        val views = createLayout2x1(configuredTheme)
        setSettingsClickIntent(views, widgetId, context)
        setPlaceClickIntent(views, widgetId, context, aqBean.place!!)
        bindPlaceHeader(views, R.string.pollen, aqBean)
        drawAqiMeter(views, reading, configuredTheme)
        bindReadingValues3(views, aqBean.primaryReadings, true)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * Air-quality variant of the 2x1 view; the three small badges show secondaryReadings entries 1
     * to 3.
     */
    private fun updateAirQualityWidget2x1(aqBean: AirQualityDetail?, widgetId: Int) {
        if (aqBean == null || aqBean.latest == null || aqBean.place == null) return
        val context = applicationContext
        val reading = aqBean.latest!!.findIndexReading()
        val configuredTheme = AirWidgetSettings.loadTheme(app!!, widgetId)
        val views = createLayout2x1(configuredTheme)
        bindPlaceHeader(views, R.string.air_quality, aqBean)
        drawAqiMeter(views, reading, configuredTheme)
        bindReadingValues3(views, aqBean.secondaryReadings, false)
        setSettingsClickIntent(views, widgetId, context)
        setPlaceClickIntent(views, widgetId, context, aqBean.place!!)
        val widgetManager = AppWidgetManager.getInstance(context)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * The device id comes from the widget's saved name, defaulting to "CurrentCity". If no device
     * is stored under that id, loadDeviceData returns null and the widget stays unchanged. The
     * layout is the 4x2 one, filled with four coloured summary readings instead of a meter.
     */
    private fun updateMonitorWidget(widgetId: Int) {
        val context = applicationContext
        val dataId = AirWidgetSettings.loadWidgetName(context, widgetId, "CurrentCity")!!
        val contentBean = loadDeviceData(applicationContext, dataId)
        if (contentBean == null) return
        val theme = AirWidgetSettings.loadTheme(app!!, widgetId)
        val views = createLayout4x2(theme)
        val title = String.format("<u>%s</u>", contentBean.device.name)
        views.setTextViewText(R.id.appwidget_title_id, Html.fromHtml(title))
        bindSummaryReadings(contentBean.latest.readings, views)
        views.setTextViewText(R.id.appwidget_time_id, getString(R.string.detail_updated_time, contentBean.latest.updateTime))
        setDeviceClickIntent(views, widgetId, context, contentBean.device)
        setSettingsClickIntent(views, widgetId, context)
        val widgetManager = AppWidgetManager.getInstance(context)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * Slot 0 is the main reading and is the only one that shows a level description. Slots 1 to 3
     * show the next entries. For example, with two readings, slots 2 and 3 repeat entry 1.
     */
    private fun bindSummaryReadings(readingBeans: ArrayList<ReadingBean?>?, views: RemoteViews) {
        var name: String
        var value: String
        var color: Int
        var level: String
        // A missing entry keeps the previous reading
        var readingBean: ReadingBean? = null
        for (i in 0..3) {
            if (readingBeans != null && readingBeans.size > i) readingBean = readingBeans[i]
            if (i == 0) {
                if (readingBean != null) {
                    name = readingBean.name
                    value = readingBean.value
                    color = readingBean.color
                    level = readingBean.level
                    views.setTextViewText(R.id.appwidget_reading_name, name)
                    views.setTextViewText(R.id.appwidget_reading_value, value)
                    views.setTextViewText(R.id.appwidget_level_description, level)
                    views.setInt(R.id.appwidget_reading_color, "setBackgroundColor", color)
                }
            } else if (i == 1) {
                if (readingBean != null) {
                    name = readingBean.name
                    value = readingBean.value
                    color = readingBean.color
                    views.setTextViewText(R.id.appwidget_reading1_name, name)
                    views.setTextViewText(R.id.appwidget_reading1_value, value)
                    views.setInt(R.id.appwidget_reading1_color, "setBackgroundColor", color)
                }
            } else if (i == 2) {
                if (readingBean != null) {
                    name = readingBean.name
                    value = readingBean.value
                    color = readingBean.color
                    views.setTextViewText(R.id.appwidget_reading2_name, name)
                    views.setTextViewText(R.id.appwidget_reading2_value, value)
                    views.setInt(R.id.appwidget_reading2_color, "setBackgroundColor", color)
                }
            } else if (i == 3) {
                if (readingBean != null) {
                    name = readingBean.name
                    value = readingBean.value
                    color = readingBean.color
                    views.setTextViewText(R.id.appwidget_reading3_name, name)
                    views.setTextViewText(R.id.appwidget_reading3_value, value)
                    views.setInt(R.id.appwidget_reading3_color, "setBackgroundColor", color)
                }
            }
        }
    }

    /**
     * The badge height is dip_20 and the width comes from the caller's dimension resource: dip_45
     * for the six-slot forecast and dip_60 for the three-day view. A null point yields the cached
     * "--" badge.
     */
    private fun createForecastValueBitmap(
        bean: LevelDescription?,
        defaultTextSp: Int,
        dimenRes: Int
    ): Bitmap? {
        // Lazily creates the shared single-line, centred, white-text view on the first badge of a
        // run; later calls only change its size, text and background.
        if (valueTextView == null) {
            valueTextView = TextView(app)
            valueTextView!!.maxLines = 1
            valueTextView!!.gravity = Gravity.CENTER
            valueTextView!!.setTextColor(Color.WHITE)
            valueTextView!!.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        valueTextView!!.height = resources.getDimensionPixelSize(R.dimen.dip_20)
        valueTextView!!.width = resources.getDimensionPixelSize(dimenRes)
        var bitmap: Bitmap? = null
        if (bean == null) {
            valueTextView!!.textSize = 14f
            bitmap = createEmptyValueBitmap()
        } else {
            // Long values get a smaller font so they fit the frame
            valueTextView!!.textSize = if(bean.valueStr.length > 5) 8f else defaultTextSp.toFloat()
            // For example, "123.45" has six characters and is drawn at 8sp, while "42" uses
            // defaultTextSp, which is 10 or 12 from the callers. TextView.textSize is in scaled
            // pixels.
            bitmap = createValueBitmap(bean.valueStr, bean.color)
        }
        return bitmap
    }

    /**
     * Precondition: valueTextView is non-null, which both badge creators ensure. While the soft
     * reference still holds, the same bitmap is returned for every empty slot.
     */
    private fun createEmptyValueBitmap(): Bitmap? {
        var bitmap = (if(cachedEmptyBitmap == null) null else cachedEmptyBitmap!!.get())
        if (bitmap != null) return bitmap
        // These settings remain on the shared view after capture; createValueBitmap replaces the
        // text and background before the next capture.
        valueTextView!!.width = resources.getDimensionPixelSize(R.dimen.dip_40)
        valueTextView!!.text = "--"
        valueTextView!!.setBackgroundResource(R.drawable.map_not_value_frame)
        bitmap = BitmapUtils.captureView(valueTextView!!)
        cachedEmptyBitmap = SoftReference(bitmap)
        return bitmap
    }

    /**
     * Current-reading badges have a fixed dip_40 width and use 12sp text, or 14sp when the slot is
     * empty.
     */
    private fun createReadingBitmap(readingBean: ReadingBean?): Bitmap? {
        if (valueTextView == null) {
            valueTextView = TextView(app)
            valueTextView!!.maxLines = 1
            valueTextView!!.gravity = Gravity.CENTER
            valueTextView!!.setTextColor(Color.WHITE)
            valueTextView!!.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        valueTextView!!.width = resources.getDimensionPixelSize(R.dimen.dip_40)
        var bitmap: Bitmap? = null
        if (readingBean == null) {
            valueTextView!!.textSize = 14f
            bitmap = createEmptyValueBitmap()
        } else {
            valueTextView!!.textSize = 12f
            bitmap = createValueBitmap(readingBean.value, readingBean.color)
        }
        return bitmap
    }

    /**
     * One GradientDrawable is recolored and reused for every value. This works because
     * BitmapUtils.captureView renders it into a bitmap before the next call changes the color.
     * Callers pass the reading's color as ratio.
     */
    private fun createValueBitmap(text: String, ratio: Int): Bitmap? {
        // Cast to GradientDrawable so setColor can tint the frame; this requires map_empty_frame
        // to be defined as a shape drawable.
        if (frameDrawable == null) {
            frameDrawable =
                (resources.getDrawable(R.drawable.map_empty_frame) as GradientDrawable)
        }
        valueTextView!!.text = text
        frameDrawable!!.setColor(ratio)
        valueTextView!!.setBackgroundDrawable(frameDrawable)
        return BitmapUtils.captureView(valueTextView!!)
    }

    /**
     * Theme 1 picks the white layout, theme 5 the black layout with a translucent frame, and every
     * other value the black layout.
     */
    private fun createLayout1x1(theme: Int): RemoteViews {
        val layout: RemoteViews
        when (theme) {
            1 -> layout =
                RemoteViews("com.galrilor.airindex", R.layout.app_widget_1x1_white)

            // Translucent theme: dark layout on a see-through frame
            5 -> {
                layout = RemoteViews("com.galrilor.airindex", R.layout.app_widget_1x1_black)
                layout.setInt(R.id.appwidget_id, "setBackgroundResource", R.drawable.new_appwidget_frame_translucent)
            }

            else -> layout = RemoteViews("com.galrilor.airindex", R.layout.app_widget_1x1_black)
        }
        return layout
    }

    /**
     * For theme 5, the update-time text is also set to white so it stays readable on the
     * translucent frame.
     */
    private fun createLayout2x1(theme: Int): RemoteViews {
        val layout: RemoteViews
        when (theme) {
            1 -> layout = RemoteViews("com.galrilor.airindex", R.layout.app_widget_2x1_white)
            5 -> {
                layout = RemoteViews("com.galrilor.airindex", R.layout.app_widget_2x1_black)
                layout.setInt(R.id.appwidget_id, "setBackgroundResource", R.drawable.new_appwidget_frame_translucent)
                layout.setTextColor(R.id.appwidget_time_id, Color.WHITE)
            }
            else -> layout = RemoteViews("com.galrilor.airindex", R.layout.app_widget_2x1_black)
        }
        return layout
    }

    /**
     * Same theme rules as the 2x1 layout, with the 2x2 layout resources.
     */
    private fun createLayout2x2(theme: Int): RemoteViews {
        val layout: RemoteViews
        when (theme) {
            1 -> layout = RemoteViews("com.galrilor.airindex", R.layout.app_widget_2x2_white)
            5 -> {
                layout = RemoteViews("com.galrilor.airindex", R.layout.app_widget_2x2_black)
                layout.setInt(R.id.appwidget_id, "setBackgroundResource", R.drawable.new_appwidget_frame_translucent)
                layout.setTextColor(R.id.appwidget_time_id, Color.WHITE)
            }
            else -> layout = RemoteViews("com.galrilor.airindex", R.layout.app_widget_2x2_black)
        }
        return layout
    }

    /**
     * Same theme rules, with the 4x1 layout resources.
     */
    private fun createLayout4x1(theme: Int): RemoteViews {
        val layout: RemoteViews
        when (theme) {
            1 -> layout = RemoteViews("com.galrilor.airindex", R.layout.app_widget_4x1_white)
            5 -> {
                layout =
                    RemoteViews("com.galrilor.airindex", R.layout.app_widget_4x1_black)
                layout.setInt(R.id.appwidget_id, "setBackgroundResource", R.drawable.new_appwidget_frame_translucent)
                layout.setTextColor(R.id.appwidget_time_id, Color.WHITE)
            }
            else -> layout = RemoteViews("com.galrilor.airindex", R.layout.app_widget_4x1_black)
        }
        return layout
    }

    /**
     * Shared by the 4x2 place widgets and the monitor widget, so both must use the same view ids
     * for the title, time and root.
     */
    private fun createLayout4x2(theme: Int): RemoteViews {
        val layout: RemoteViews
        when (theme) {
            1 -> layout =
                RemoteViews("com.galrilor.airindex", R.layout.app_widget_4x2_white)

            5 -> {
                layout =
                    RemoteViews("com.galrilor.airindex", R.layout.app_widget_4x2_black)
                layout.setInt(
                    R.id.appwidget_id,
                    "setBackgroundResource",
                    R.drawable.new_appwidget_frame_translucent
                )
                layout.setTextColor(R.id.appwidget_time_id, Color.WHITE)
            }

            else -> layout =
                RemoteViews("com.galrilor.airindex", R.layout.app_widget_4x2_black)
        }
        return layout
    }

    /**
     * Only when no selected id is stored does it fetch the "widget" configuration and store its
     * default standard. A failed fetch leaves the id empty, so the next refresh tries again.
     */
    private fun restoreCurrentCity() {
        val result: AppConfig
        if (TextUtils.isEmpty(app!!.selectedId)) {
            result = httpClient!!.fetchConf("widget", null)
            if (result.isSuccess) {
                val bean = result.defaultStandard
                app!!.setSelectedId(bean)
            }
        }
    }

    /**
     * Null when the id has no stored device, when the appliance request fails or when the response
     * has no latest data; callers then skip the update.
     */
    private fun loadDeviceData(appContext: Context, dataId: String): DeviceInfoResponse? {
        val dbHelper = AirDatabase.getInstance(appContext)
        val device = dbHelper.getDevice(dataId) ?: return null
        val result = httpClient!!.fetchApplianceLatest(device)
        return if (!result.isSuccess || result.latest == null) null else result
    }

    /**
     * Returns null when the detail request fails. With includeForecast, a second request for the
     * place's weather supplies the daily list shown by the 4x2 layouts.
     */
    private fun fetchPlaceDetail(id: String?, includeForecast: Boolean): AirQualityDetail? {
        restoreCurrentCity()
        val aqBean = httpClient!!.fetchWidgetDetail(id)
        if (!aqBean.isSuccess) return null
        if (includeForecast) {
            aqBean.forecast = httpClient!!.fetchWeather(aqBean.place.placeId, true).daily
        }
        return aqBean
    }

    /**
     * Bound to the title view only, so tapping the title opens the widget's configuration screen.
     * The widget id serves as the request code, so each widget gets its own PendingIntent, and
     * FLAG_UPDATE_CURRENT replaces the extras of an earlier one.
     */
    private fun setSettingsClickIntent(views: RemoteViews, widgetId: Int, appContext: Context?) {
        val settingsIntent = Intent(appContext, AppWidgetSettingActivity::class.java)
        settingsIntent.action = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
        settingsIntent.setPackage("com.galrilor.airindex")
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val pendingIntent = PendingIntent.getActivity(
            appContext, widgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.appwidget_title_id, pendingIntent)
    }

    /**
     * Sends the APPWIDGET_OPEN broadcast to FIBroadcastReceiver with type "device_id" and the
     * device's id and name. It is bound to the root view, while the title keeps its own settings
     * click handler.
     */
    private fun setDeviceClickIntent(
        views: RemoteViews,
        widgetId: Int,
        appContext: Context?,
        deviceBean: DeviceBean?
    ) {
        val clickIntent = Intent(appContext, FIBroadcastReceiver::class.java)
        clickIntent.action = "com.galrilor.airindex.APPWIDGET_OPEN"
        clickIntent.addCategory("com.galrilor.airindex")
        clickIntent.setPackage("com.galrilor.airindex")
        clickIntent.putExtra("type", "device_id")
        clickIntent.putExtra("id", deviceBean!!.deviceId)
        clickIntent.putExtra("name", deviceBean.name)
        val pendingIntent = PendingIntent.getBroadcast(
            appContext, widgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.appwidget_id, pendingIntent)
    }

    /**
     * Same broadcast as the device click, with type "place_id" plus the widget id. Both use the
     * widget id as request code with the same action, so the later call replaces the earlier
     * PendingIntent for that widget.
     */
    private fun setPlaceClickIntent(views: RemoteViews, widgetId: Int, appContext: Context?, placeBean: PlaceBean?) {
        val clickIntent = Intent(appContext, FIBroadcastReceiver::class.java)
        clickIntent.action = "com.galrilor.airindex.APPWIDGET_OPEN"
        clickIntent.addCategory("com.galrilor.airindex")
        clickIntent.setPackage("com.galrilor.airindex")
        clickIntent.putExtra("type", "place_id")
        clickIntent.putExtra("id", placeBean!!.placeId)
        clickIntent.putExtra("name", placeBean.name)
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val pendingIntent = PendingIntent.getBroadcast(
            appContext, widgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.appwidget_id, pendingIntent)
    }

    /**
     * With no weather data, the weather views keep whatever the layout defines.
     */
    private fun bindWeatherSummary(views: RemoteViews, bean: WeatherBean?) {
        if (bean == null) return
        val res = resources
        views.setImageViewResource(R.id.appwidget_weather_icon, DisplayUtils.weatherIconId(res, bean.icon))
        views.setTextViewText(R.id.appwidget_temp, bean.getTemperature(res))
        views.setImageViewResource(R.id.appwidget_wind_icon, R.drawable.weather_summary_wind)
        views.setTextViewText(R.id.appwidget_wind_speed, bean.getWindSpeed(res))
    }

    /**
     * Returns as soon as the list runs out: with three readings, slots 1 and 2 are filled and slot
     * 3 keeps its layout default.
     */
    private fun bindReadingValues3(views: RemoteViews, readingBeans: ArrayList<ReadingBean>?, useDoseValue: Boolean) {
        if (readingBeans == null) return
        var readingBean: ReadingBean
        // Index 0 is the main reading; slots 1..3 show the following ones
        for (i in 1..3) {
            if (readingBeans.size <= i) return
            readingBean = readingBeans[i]
            if (i == 1) {
                views.setTextViewText(R.id.appwidget_reading_name1_id, readingBean.name)
                views.setImageViewBitmap(R.id.appwidget_reading_value1_id, createReadingBitmap(readingBean))
            } else if (i == 2) {
                views.setTextViewText(R.id.appwidget_reading_name2_id, readingBean.name)
                views.setImageViewBitmap(R.id.appwidget_reading_value2_id, createReadingBitmap(readingBean))
            } else if (i == 3) {
                views.setTextViewText(R.id.appwidget_reading_name3_id, readingBean.name)
                views.setImageViewBitmap(R.id.appwidget_reading_value3_id, createReadingBitmap(readingBean))
            }
        }
    }

    /**
     * A missing entry keeps the previous reading, so short lists repeat their last entry. For
     * example, with three readings, slots 1 and 2 show entries 1 and 2, and slots 3 to 6 repeat
     * entry 2. A null list or one with a single entry leaves every slot on the "--" badge without
     * a name.
     */
    private fun bindReadingValues6(views: RemoteViews, readingBeans: ArrayList<ReadingBean?>?, useDoseValue: Boolean) {
        var readingBean: ReadingBean? = null
        for (i in 1..6) {
            if (readingBeans != null && readingBeans.size > i) {
                readingBean = readingBeans[i]
            }
            when (i) {
                1 -> {
                    if (readingBean != null) views.setTextViewText(R.id.appwidget_reading_name1_id, readingBean.name)
                    views.setImageViewBitmap(R.id.appwidget_reading_value1_id, createReadingBitmap(readingBean))
                }

                2 -> {
                    if (readingBean != null) views.setTextViewText(R.id.appwidget_reading_name2_id, readingBean.name)
                    views.setImageViewBitmap(R.id.appwidget_reading_value2_id, createReadingBitmap(readingBean))
                }

                3 -> {
                    if (readingBean != null) views.setTextViewText(R.id.appwidget_reading_name3_id, readingBean.name)
                    views.setImageViewBitmap(R.id.appwidget_reading_value3_id, createReadingBitmap(readingBean))
                }

                4 -> {
                    if (readingBean != null) views.setTextViewText(R.id.appwidget_reading_name4_id, readingBean.name)
                    views.setImageViewBitmap(R.id.appwidget_reading_value4_id, createReadingBitmap(readingBean))
                }

                5 -> {
                    if (readingBean != null) views.setTextViewText(R.id.appwidget_reading_name5_id, readingBean.name)
                    views.setImageViewBitmap(R.id.appwidget_reading_value5_id, createReadingBitmap(readingBean))
                }

                6 -> {
                    if (readingBean != null) views.setTextViewText(R.id.appwidget_reading_name6_id, readingBean.name)
                    views.setImageViewBitmap(R.id.appwidget_reading_value6_id, createReadingBitmap(readingBean))
                }
            }
        }
    }

    /**
     * Six time steps from index 0, labelled with the abbreviated weekday of each point's time via
     * %ta. As in bindReadingValues6, slots past the end of the list repeat the last point, and a
     * null chart shows "--" in all six slots.
     */
    private fun bindForecastValues6(views: RemoteViews, timeliness: ChartData?) {
        val readingBeans = timeliness?.points
        var readingBean: LevelDescription? = null
        var timeStr: String
        for (i in 0..5) {
            if (readingBeans != null && readingBeans.size > i) {
                readingBean = readingBeans[i]
            }
            when (i) {
                0 -> {
                    if (readingBean != null) {
                        timeStr = String.format("%ta", readingBean.time)
                        views.setTextViewText(R.id.appwidget_reading_time1_id, timeStr)
                    }
                    views.setImageViewBitmap(
                        R.id.appwidget_reading_value1_id,
                        createForecastValueBitmap(readingBean, 10, R.dimen.dip_45)
                    )
                }

                1 -> {
                    if (readingBean != null) {
                        timeStr = String.format("%ta", readingBean.time)
                        views.setTextViewText(R.id.appwidget_reading_time2_id, timeStr)
                    }
                    views.setImageViewBitmap(
                        R.id.appwidget_reading_value2_id,
                        createForecastValueBitmap(readingBean, 10, R.dimen.dip_45)
                    )
                }

                2 -> {
                    if (readingBean != null) {
                        timeStr = String.format("%ta", readingBean.time)
                        views.setTextViewText(R.id.appwidget_reading_time3_id, timeStr)
                    }
                    views.setImageViewBitmap(
                        R.id.appwidget_reading_value3_id,
                        createForecastValueBitmap(readingBean, 10, R.dimen.dip_45)
                    )
                }

                3 -> {
                    if (readingBean != null) {
                        timeStr = String.format("%ta", readingBean.time)
                        views.setTextViewText(R.id.appwidget_reading_time4_id, timeStr)
                    }
                    views.setImageViewBitmap(
                        R.id.appwidget_reading_value4_id,
                        createForecastValueBitmap(readingBean, 10, R.dimen.dip_45)
                    )
                }

                4 -> {
                    if (readingBean != null) {
                        timeStr = String.format("%ta", readingBean.time)
                        views.setTextViewText(R.id.appwidget_reading_time5_id, timeStr)
                    }
                    views.setImageViewBitmap(
                        R.id.appwidget_reading_value5_id,
                        createForecastValueBitmap(readingBean, 10, R.dimen.dip_45)
                    )
                }

                5 -> {
                    if (readingBean != null) {
                        timeStr = String.format("%ta", readingBean.time)
                        views.setTextViewText(R.id.appwidget_reading_time6_id, timeStr)
                    }
                    views.setImageViewBitmap(
                        R.id.appwidget_reading_value6_id,
                        createForecastValueBitmap(readingBean, 10, R.dimen.dip_45)
                    )
                }
            }
        }
    }

    /**
     * Slots show the three days after today. Labels come from the device clock, not from the data:
     * on a Monday they read Tue, Wed and Thu. Each slot pairs a forecast badge with that day's
     * weather icon and high and low temperatures.
     */
    private fun bindForecastWithWeather(
        views: RemoteViews,
        timeliness: ChartData?,
        weatherBeans: ArrayList<WeatherBean?>?
    ) {
        var timeStamp = System.currentTimeMillis()
        val today = Date(timeStamp)
        val isEmptyWeather = ViewUtils.isEmpty(weatherBeans)
        var weather: WeatherBean? = null
        // Drop today's entries so the widget shows the next days
        if (!isEmptyWeather) {
            weather = weatherBeans!![0]!!
            if (DateUtils.isToday(weather.time.time)) weatherBeans.removeAt(0)
        }
        var forecast: LevelDescription? = null
        val readingBeans = timeliness?.points
        if (!ViewUtils.isEmpty(readingBeans)) {
            forecast = readingBeans!![0]!!
            if (DateUtils.isToday(forecast.time.time)) readingBeans.removeAt(0)
        }
        var time: String? = null
        val res = resources
        for (i in 0..2) {
            // The time is advanced before formatting, so the first label is already tomorrow.
            timeStamp += DateUtils.DAY_IN_MILLIS
            today.time = timeStamp
            // When either list is shorter than three entries, later slots reuse the last entry
            // that was assigned.
            if (readingBeans != null && readingBeans.size > i) {
                forecast = readingBeans[i]
            }
            if (weatherBeans != null && weatherBeans.size > i) {
                weather = weatherBeans[i]
            }

            when (i) {
                0 -> {
                    time = String.format("%ta", today)
                    views.setTextViewText(R.id.appwidget_reading_time1_id, time)
                    views.setImageViewBitmap(
                        R.id.appwidget_reading_value1_id,
                        createForecastValueBitmap(forecast, 12, R.dimen.dip_60)
                    )
                    // continue skips only this slot's weather views; the loop goes on to the next
                    // day.
                    if (weather == null) continue
                    views.setImageViewResource(
                        R.id.appwidget_weather_icon1,
                        DisplayUtils.weatherIconId(res, weather.icon)
                    )
                    views.setTextViewText(R.id.appwidget_temp_high1, weather.getHigh(res))
                    views.setTextViewText(R.id.appwidget_temp_low1, weather.getLow(res))
                }

                1 -> {
                    time = String.format("%ta", today)
                    views.setTextViewText(R.id.appwidget_reading_time2_id, time)
                    views.setImageViewBitmap(
                        R.id.appwidget_reading_value2_id,
                        createForecastValueBitmap(forecast, 12, R.dimen.dip_60)
                    )
                    if (weather == null) continue
                    views.setImageViewResource(
                        R.id.appwidget_weather_icon2,
                        DisplayUtils.weatherIconId(res, weather.icon)
                    )
                    views.setTextViewText(R.id.appwidget_temp_high2, weather.getHigh(res))
                    views.setTextViewText(R.id.appwidget_temp_low2, weather.getLow(res))
                }

                2 -> {
                    time = String.format("%ta", today)
                    views.setTextViewText(R.id.appwidget_reading_time3_id, time)
                    views.setImageViewBitmap(
                        R.id.appwidget_reading_value3_id,
                        createForecastValueBitmap(forecast, 12, R.dimen.dip_60)
                    )
                    if (weather == null) continue
                    views.setImageViewResource(
                        R.id.appwidget_weather_icon3,
                        DisplayUtils.weatherIconId(res, weather.icon)
                    )
                    views.setTextViewText(R.id.appwidget_temp_high3, weather.getHigh(res))
                    views.setTextViewText(R.id.appwidget_temp_low3, weather.getLow(res))
                }
                else -> {}
            }
        }
    }

    /**
     * Draws a fresh square bitmap each call, sized by appwidget_nx1_meter. Theme 1 uses the light
     * track colour and all others the dark one. A null reading shows "--" with a zero fill and
     * colour 0; otherwise the fill is the reading's ratio in its colour.
     */
    private fun drawAqiMeter(views: RemoteViews, readingBean: ReadingBean?, theme: Int) {
        val res = resources
        val meterSize = res.getDimensionPixelSize(R.dimen.appwidget_nx1_meter)
        val widgetBitmap = Bitmap.createBitmap(meterSize, meterSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(widgetBitmap)
        val emptyArcColor = if (1 == theme) MeterDrawable.TRACK_COLOR_LIGHT else MeterDrawable.TRACK_COLOR_DARK
        val meter: MeterDrawable
        if (readingBean == null) {
            views.setTextViewText(R.id.appwidget_value_id, "--")
            meter = MeterDrawable(
                res.getDimensionPixelSize(R.dimen.appwidget_nx1_radius),
                res.getDimensionPixelSize(R.dimen.appwidget_nx1_track),
                0f, emptyArcColor, 0
            )
        } else {
            views.setTextViewText(R.id.appwidget_value_id, readingBean.value)
            meter = MeterDrawable(
                res.getDimensionPixelSize(R.dimen.appwidget_nx1_radius),
                res.getDimensionPixelSize(R.dimen.appwidget_nx1_track),
                readingBean.ratio, emptyArcColor, readingBean.color
            )
        }
        meter.draw(canvas)
        views.setImageViewBitmap(R.id.appwidget_meter_id, widgetBitmap)
    }

    /**
     * Precondition: aqBean, its latest data and its place are non-null, which every caller checks
     * before calling. Only the update time and the underlined place name are set here.
     */
    private fun bindPlaceHeader(views: RemoteViews, typeResId: Int, aqBean: AirQualityDetail?) {
        val timeStr = getString(R.string.detail_updated_time, aqBean!!.latest!!.updateTime)
        views.setTextViewText(R.id.appwidget_time_id, timeStr)
        val title = String.format("<u>%s</u>", aqBean.place!!.name)
        views.setTextViewText(R.id.appwidget_title_id, Html.fromHtml(title))
    }
}
