/*
 * Stores per-widget settings in a private SharedPreferences file and builds the list of entries a
 * widget can be set to show. Each key is a fixed prefix plus the widget id, and the instance
 * getters and the companion's static loaders read the same keys with the same defaults. The
 * constructor loads the database, the preferences and the widget's provider class name, and
 * buildItems relies on that class name to decide whether device entries appear. After release
 * clears the fields, any method that dereferences them with !! throws.
 */
package app.ads

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import app.db.AirDatabase
import app.db.Preferences
import app.util2.ViewUtils
import com.galrilor.airindex.AirQualityWidget1x1
import com.galrilor.airindex.AirQualityWidget2x1
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.DataBean
import kotlin.jvm.JvmStatic

/**
 * appWidgetId must belong to a bound widget, because loadProviderClass reads its provider info
 * during construction.
 */
class AirWidgetSettings(private var appContext: Context?,
                        private val appWidgetId: Int) {
    private var placeStore: AirDatabase? = null
    private var widgetClassName: String? = null
    private var prefs: SharedPreferences? = null
    init {
        placeStore = AirDatabase.getInstance(appContext)
        if(prefs == null) {
            prefs = appContext!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        loadProviderClass()
    }

    private fun loadProviderClass() {
        val widgetManager = AppWidgetManager.getInstance(appContext)
        val widgetInfo = widgetManager.getAppWidgetInfo(appWidgetId)
        // getAppWidgetInfo returns null for an unknown id, so an unbound id makes the constructor
        // throw here.
        widgetClassName = widgetInfo.provider.className
    }

    /**
     * A null class name never matches, so the result is then false.
     */
    private fun isAirQualityWidget(): Boolean {
        return TextUtils.equals(widgetClassName, AirQualityWidget1x1::class.java.name)
            || TextUtils.equals(widgetClassName, AirQualityWidget2x1::class.java.name)
    }

    private fun currentCityItem(): DataBean {
        val item = DataBean()
        // This fixed token is what saveWidgetConfig stores as the widget's key when the
        // current-city entry is chosen.
        item.value = "CurrentCity"
        item.unit = appContext!!.getString(R.string.current_city)
        // Choosable entries use count 2, while headerItem uses 1.
        item.count = 2
        return item
    }

    private fun nearbyItem(): DataBean {
        val item = DataBean()
        item.value = "NearestStation"
        item.unit = appContext!!.getString(R.string.Dashboard_Nearby)
        item.count = 2
        return item
    }

    /**
     * Headers carry only a label and count 1, and they have no value.
     */
    private fun headerItem(resId: Int): DataBean {
        val item = DataBean()
        item.unit = appContext!!.getString(resId)
        item.count = 1
        return item
    }

    fun getProviderClassName(): String? {
        return widgetClassName
    }

    fun getIndex(widgetId: Int): String? {
        // Falls back to "pollution" when nothing is stored, which is the same default loadIndex
        // uses.
        return prefs!!.getString(PREF_PREFIX_INDEX + widgetId, "pollution")
    }

    fun getTheme(widgetId: Int): Int {
        // Defaults to theme 1, the same as loadTheme.
        return prefs!!.getInt(PREF_PREFIX_KEY_THEME + widgetId, 1)
    }

    /**
     * `get original data items for widget choice`
     */
    fun buildItems(): ArrayList<DataBean> {
        // Sections are added in a fixed order: devices, then nearby, then saved places. For
        // example, an air-quality widget with 2 devices, nearby enabled and 1 saved place gets 8
        // rows: a header and 2 devices, a header and 2 nearby entries, and a header and 1 place.
        // Empty sections add no header.
        val list = ArrayList<DataBean>()
        // all devices
        if(isAirQualityWidget()) {
            val devices = placeStore!!.deviceItems
            if(!ViewUtils.isEmpty(devices)) {
                list.add(headerItem(R.string.Dashboard_Devices))
                list.addAll(devices)
            }
        }

        // This section does not depend on the widget type and is not checked against any data.
        if(Preferences.getInstance().isDisplayNearby) {
            list.add(headerItem(R.string.Dashboard_Nearby))
            list.add(currentCityItem())
            list.add(nearbyItem())
        }

        val places = placeStore!!.placeItems
        if(!ViewUtils.isEmpty(places)) {
            list.add(headerItem(R.string.Dashboard_SavedPlaces))
            list.addAll(places)
        }

        return list
    }

    /**
     * Clears every field. Call it last, because later calls to buildItems, getIndex or getTheme
     * throw.
     */
    fun release() {
        appContext = null
        placeStore = null
        widgetClassName = null
        prefs = null
    }

    fun saveWidgetConfig(widgetId: Int,
                         item: DataBean,
                         categoryName: String?,
                         theme: Int) {
        if(prefs == null) {
            prefs = appContext!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        val editor = prefs!!.edit()
        editor.putString(PREF_PREFIX_KEY + widgetId, item.value)
        editor.putString(PREF_PREFIX_TYPE + widgetId, item.label)
        // A null category leaves any index already stored for this widget unchanged.
        if(categoryName != null) {
            editor.putString(PREF_PREFIX_INDEX + widgetId, categoryName)
        }
        editor.putInt(PREF_PREFIX_KEY_THEME + widgetId, theme)
        // apply writes asynchronously, so a reader in the same process still sees the new values
        // through the shared preferences instance.
        editor.apply()
    }

    /**
     * Keys join a prefix and the widget id. For widget 42, the theme is stored under "theme_42"
     * and the name under "appwidget_42".
     */
    companion object WidgetPrefsStore {
        private const val PREFS_NAME = "com.galrilor.airindex.AppWidget"
        private const val PREF_PREFIX_KEY = "appwidget_"
        private const val PREF_PREFIX_KEY_THEME = "theme_"
        private const val PREF_PREFIX_TYPE = "type_"
        private const val PREF_PREFIX_INDEX = "index_"

        @JvmStatic
        fun clearWidgetPrefs(context: Context, appWidgetIds: IntArray) {
            val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            for (appWidgetId in appWidgetIds) {
                editor.remove(PREF_PREFIX_KEY + appWidgetId)
            }
            editor.apply()
        }

        @JvmStatic
        fun loadType(context: Context, widgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Defaults to "place" when no type has been saved.
            return prefs.getString(PREF_PREFIX_TYPE + widgetId, "place")
        }

        @JvmStatic
        fun loadWidgetName(context: Context, widgetId: Int, defaultValue: String?): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString(PREF_PREFIX_KEY + widgetId, defaultValue)
        }

        @JvmStatic
        fun loadIndex(context: Context, widgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString(PREF_PREFIX_INDEX + widgetId, "pollution")
        }

        @JvmStatic
        fun loadTheme(context: Context, widgetId: Int): Int {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getInt(PREF_PREFIX_KEY_THEME + widgetId, 1)
        }
    }
}
