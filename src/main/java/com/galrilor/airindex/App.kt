/*
 * Application subclass that holds process-wide settings and session state, which screens, widgets
 * and services reach through the static instance. attachBaseContext runs first: it opens
 * Preferences, resolves the locale and wraps the base context with it. onCreate then publishes the
 * instance and copies the stored settings into fields. Most setters write both the field and
 * Preferences, so the value outlives the process. Some getters, such as the fonts and the channel,
 * are filled on first read and cached in their backing field.
 */
package com.galrilor.airindex

import app.db.AirDatabase
import com.galrilor.airindex.bean.DeviceBean
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.location.Location
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import cn.jpush.android.api.JPushInterface
import com.galrilor.airindex.bean.AccountBean
import com.galrilor.airindex.bean.AirLevelPalette
import com.galrilor.airindex.bean.AppConfig
import com.galrilor.airindex.bean.BrandBean
import com.galrilor.airindex.bean.PlaceBean
import com.galrilor.airindex.card.PlaceEntry
import com.galrilor.airindex.data.AppDataStore
import com.galrilor.airindex.model.CityData
import com.galrilor.airindex.model.WeatherRecord
import app.db.Preferences
import io.bravotia.philips.model.BackendConfig
import app.util2.ViewUtils
import org.json.JSONArray
import java.util.Locale

class App: Application() {

    /**
     * Assigned in attachBaseContext before anything else reads it; any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: Preferences
    var deviceUuid: String? = null
    var languageTag: String? = null
        private set
    var appLocale: Locale? = null
        private set
    var version: String? = null
        private set
    /**
     * 6 means follow the system night setting; loadSettings replaces this with the stored mode.
     */
    var themeMode: Int = 6
        private set

    var apiToken: String? = null
    var channel: String? = null
        get() {
            // On first read, takes the UMENG_CHANNEL meta-data entry, or "Website" when it is
            // absent, and caches it in the field.
            if (field.isNullOrEmpty()) {
                val appInfo = packageManager.getApplicationInfo("com.galrilor.airindex", PackageManager.GET_META_DATA)
                val bundle = appInfo.metaData
                field = bundle.getString("UMENG_CHANNEL")?:"Website"
            }
            return field
        }
        private set
    var selectedId: String? = null
        private set
    @get:JvmName("isNotifyEnabled")
    var notifyEnabled: Boolean = false
        private set
    @get:JvmName("isAutoLocate")
    var autoLocate: Boolean = false
    @get:JvmName("isPushEnabled")
    var pushEnabled: Boolean = false
    @get:JvmName("isDataAgreed")
    var dataAgreed: Boolean = false
        private set

    private var kpsConfig: String? = null
    var cityName: String? = null
    var backendUrl: String? = null
        private set
    var indexConfig: AccountBean? = null
    var secondaryConfig: AccountBean? = null
    var lastLocation: Location? = null
    var currentPlace: PlaceBean? = null
    var defaultPlace: PlaceBean? = null
    /** Set while a MainActivity exists; TrampolineActivity reads it. */
    var mainActivityAlive = false
    fun isMainActivityAlive() = mainActivityAlive
    /** The home pane's layout from HomeConfig; HomePresenter2 sets it. */
    var homeLayout: String? = null
        private set
    fun setHomeLayout(layout: String?) { homeLayout = layout }
    /** No ads are shown while set; the older main screen sets it from its serial number sign-in. */
    @get:JvmName("isAdFree")
    var adFree: Boolean = false
    /** The older screens' number font. */
    fun getTypeface(): Typeface? = regularTypeface
    /** The weather the older weather screen opens with; whoever starts it sets it. */
    var currentWeather: WeatherRecord? = null
    /** The older main screen's keys ("city|source code|station") of the located city's card and of its nearest station's. */
    @JvmField var locationCardKey: String? = null
    @JvmField var nearestCardKey: String? = null
    /** One of the user's devices, by its id. */
    fun getDeviceById(id: String?): DeviceBean? = AirDatabase.getInstance(this).devices.firstOrNull { it.deviceId == id }
    /** The older screens' city list, once loaded from the backend. */
    var cityData: CityData? = null
    /** The older main screen's place cards, as kept on the device. */
    @Suppress("UNCHECKED_CAST")
    val cards: ArrayList<PlaceEntry> by lazy { AppDataStore.getInstance(this).placeEntries as ArrayList<PlaceEntry> }

    var brandMap: LinkedHashMap<String, AirLevelPalette>? = null
    var brandRegistry: AppConfig? = null
        private set
    var thinTypeface: Typeface? = null
        get() {
            if (field==null) {
                field = Typeface.createFromAsset(assets, "fonts/Roboto-Thin.ttf")
            }
            return field
        }
        private set
    var lightTypeface: Typeface? = null
        get() {
            if (field==null) {
                field = Typeface.createFromAsset(assets, "fonts/Roboto-Light.ttf")
            }
            return field
        }
        private set
    var regularTypeface: Typeface? = null
        get() {
            if (field==null) {
                field = Typeface.createFromAsset(assets, "fonts/Roboto-Regular.ttf")
            }
            return field
        }
        private set

    // Theme mode 6 follows the system setting, 3 and 4 are dark
    val isDarkMode: Boolean get() {
        // Example: themeMode 6 with the system in night mode gives true; themeMode 1 gives false
        // whatever the system does.
        return if (6 == themeMode) {
            val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            Configuration.UI_MODE_NIGHT_YES == uiMode
        } else {
            3 == themeMode || 4 == themeMode
        }
    }

    val isLocationStale: Boolean get() {
        val last = lastLocation?:return true
        val now = System.currentTimeMillis()
        // 600000 ms is ten minutes, and a missing fix counts as stale. Example: a fix 599999 ms
        // old is fresh, one 600000 ms old is stale. AirAppWidget uses this to decide whether to
        // request a new location.
        return now-last.time >= 600000L
    }

    /**
     * For Huawei Build,
     * when Brand Registry loaded
     */
    fun isHuaweiSupported(context: Context?): Boolean {
        // Both the "huawei" channel and a loaded registry are required; otherwise the answer is
        // false.
        if ("huawei" != channel) return false

        val registry = brandRegistry?:return false
        return registry.isHuaweiUpdate(94)
    }

    /**
     * reset a location
     */
    fun resetLocation() {
        // With no last location, isLocationStale returns true, so the next widget update for the
        // current place asks for a new fix.
        lastLocation = null
        version = "4.7.4"
    }

    fun setDataAgreed(dataAgreed: Boolean) {
        this.dataAgreed = dataAgreed
        // The field and the stored preference are kept in step, so the choice survives a restart.
        preferences.dataAgreed = dataAgreed
    }

    fun setSelectedId(standardId: String?) {
        selectedId = standardId
        preferences.selectedId = standardId
    }

    fun setThemeMode(mode: Int) {
        preferences.themeMode = mode
        // The requested mode is stored as given, but in memory 6 becomes 3 or 1 depending on the
        // current system night state. Example: mode 6 while night is on stores 6 and holds 3. From
        // then on isDarkMode uses the explicit branch until applyNightMode reloads 6.
        themeMode = if (6 == mode) {
            val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (Configuration.UI_MODE_NIGHT_YES==uiMode) 3
            else 1
        } else mode
    }

    fun setNotifyEnabled(enabled: Boolean) {
        preferences.notifyEnabled = enabled
        notifyEnabled = enabled
    }

    fun setKpsConfig(kpsConfig: String) {
        this.kpsConfig = kpsConfig
        preferences.kpsConfig = kpsConfig
    }

    fun setBrandRegistry(config: AppConfig?) {
        brandRegistry = config

        // When there is no selection yet, the registry's defaultStandard is adopted and persisted.
        // In that case config must not be null or the !! throws. A null config with a selection
        // present is accepted and just clears the registry.
        if (selectedId.isNullOrEmpty()) {
            selectedId = config!!.defaultStandard
            preferences.selectedId = selectedId
        }
    }

    fun setLocale(languageCode: String, countryCode: String) {
        // Example: ("zh", "TW") gives languageTag "zh-Hant" and stores "zh-TW". initAppLocale
        // reads that stored tag on the next start, unless a languageSetting is present.
        languageTag = buildLanguageTag(languageCode, countryCode)
        appLocale = Locale(languageCode, countryCode)
        preferences.localeTag = "$languageCode-$countryCode"
    }

    fun setBackend(backend: BackendConfig) {
        kpsConfig = backend.kpsConfig
        backendUrl = backend.backendUrl
        preferences.saveBackend(backend)
    }

    fun getBrand(id: String?): BrandBean? {
        return brandRegistry?.findBrand(id)
    }

    fun getSelectedBrand(): AirLevelPalette? {
        // Returns null when nothing is selected or brandMap has not been filled.
        val id = selectedId?:return null
        return brandMap?.get(id)
    }

    fun getUserAgent(): String {
        // Reading channel here may trigger the meta-data lookup in its getter.
        return "BravoTia/4.7.4 (Android; Android ${Build.VERSION.RELEASE}; ${Build.BRAND} ${Build.MODEL}) App $channel"
    }

    fun getRegionCode(): String {
        // The first call without a stored value picks "UK", or "CN" when deviceUuid equals "CN",
        // and persists the choice so later calls return it directly.
        if (kpsConfig==null) {
            kpsConfig = "UK"
            if("CN"==deviceUuid) {
                kpsConfig = "CN"
            }
            preferences.kpsConfig = kpsConfig
        }
        return kpsConfig!!
    }

    /** The name languages.json gives the app's language ("English" when it lists none). */
    fun getLanguage(): String {
        // Parses the asset again on every call and matches entries by the same derived tag.
        // Example: an entry with zh/HK matches languageTag "zh-Hant".
        val languages = JSONArray(assets.open("languages.json").bufferedReader().use { it.readText() })
        for (i in 0 until languages.length()) {
            val language = languages.getJSONObject(i)
            if (buildLanguageTag(language.getString("lang_code"), language.getString("country_code")) == languageTag)
                return language.getString("lang_name")
        }
        return "English"
    }

    fun getPlatform(): String {
        return "android"
    }

    fun getPushRegistrationId(): String? {
        return JPushInterface.getRegistrationID(this)
    }

    //private
    private fun initAppLocale() {
        val p = preferences

        //App Customed
        val custom = p.languageSetting
        // Precedence is an explicit languageSetting (split locally), then the stored localeTag,
        // then the system default.
        appLocale = if (custom==null) {
            val tag = p.localeTag
            if (tag == null) Locale.getDefault() else ViewUtils.parseLocale(tag)
        } else {
            parseLocale(custom)
        }

        val language = appLocale!!.language
        val country = appLocale!!.country
        languageTag = buildLanguageTag(language, country)
    }

    /**
     * Called from onCreate once preferences already exists. version falls back to "4.7.4" when
     * none is stored.
     */
    private fun loadSettings() {
        val p = preferences

        apiToken = p.apiToken
        notifyEnabled = p.notifyEnabled
        selectedId = p.selectedId
        autoLocate = p.autoLocate
        kpsConfig = p.kpsConfig
        backendUrl = p.backendUrl
        dataAgreed = p.dataAgreed
        version = p.getVersion("4.7.4")
        deviceUuid = ViewUtils.loadDeviceUuid()

        applyNightMode()
    }

    private fun applyNightMode() {
        // Loads the raw stored mode, so 6 can appear here even though setThemeMode never keeps 6
        // in memory. Other modes leave the AppCompat default night mode unchanged here.
        this.themeMode = preferences.themeMode

        //Set theme
        if (6 == themeMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    private fun buildLanguageTag(language: String, country: String): String {
        // Examples: ("zh", "CN") gives "zh-Hans", ("zh", "HK") gives "zh-Hant", ("in", "ID") gives
        // "id", and ("en", "GB") gives "en". "in" is the code Java Locale has long reported for
        // Indonesian.
        if ("zh" == language) {
            if ("TW"==country || "HK"==country) {
                return "zh-Hant"
            } else {
                return "zh-Hans"
            }
        } else if ("in" == language) {
            return "id"
        } else {
            return language
        }
    }

    private fun parseLocale(tag: String): Locale {
        // Splits at the first hyphen only. Example: "pt-BR" gives Locale("pt", "BR"), "fr" gives
        // Locale("fr"), and "zh-Hant-TW" puts "Hant-TW" in the country.
        val i = tag.indexOf("-")
        return if (i>-1) {
            val language = tag.substring(0, i)
            val country = tag.substring(i+1)
            Locale(language, country)
        } else {
            Locale(tag)
        }
    }

    //override
    override fun onCreate() {
        super.onCreate()
        // The instance is published before loadSettings, so code reached from there can already
        // use getInstance.
        instance = this

        loadSettings()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val p = preferences
        // The system locale is followed only when the user has not picked a language. From API 24
        // the first entry of the locale list is used.
        if (p.languageSetting==null) {
            appLocale = if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                newConfig.locales[0]
            } else {
                newConfig.locale
            }

            val language = appLocale!!.language
            val country = appLocale!!.country
            languageTag = buildLanguageTag(language, country)
        }

        //Night mode
        val contextApp = applicationContext //getApplicationContext  -> Application
        // Copies the new night bits into the application's resources, so isDarkMode and
        // setThemeMode read the current system state.
        contextApp.resources.configuration.uiMode = newConfig.uiMode

        super.onConfigurationChanged(newConfig)
    }

    override fun attachBaseContext(base: Context) {
        // preferences must exist before initAppLocale reads it. The wrapped context makes app
        // resources resolve in appLocale, and MultiDex.install needs the base context to be
        // attached first.
        preferences = Preferences.from(base)
        initAppLocale()
        super.attachBaseContext(ViewUtils.wrapContext(base, appLocale))
        MultiDex.install(this)
    }

    companion object {
        @get:JvmName("instance")
        lateinit var instance: App
            private set
        @JvmStatic
        fun getInstance(): App {
            return instance
        }
        /** The older main screen's campaign switches, from the analytics service's online settings. */
        @JvmField var nikeCampaignEnabled = false
        @JvmField var dysonCampaignEnabled = false
    }
}
