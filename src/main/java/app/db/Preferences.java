package app.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import io.bravotia.philips.model.BackendConfig;

/**
 * The app's settings, kept in one SharedPreferences file so that they outlive a restart. App makes
 * the instance first (from(base) in attachBaseContext); everything later reads getInstance().
 * Where callers name one setting in several ways, the names share one key.
 */
public class Preferences {

    private static Preferences instance;

    private final Context context;
    private final SharedPreferences prefs;

    private Preferences(Context context) {
        // In attachBaseContext the application context doesn't exist yet; the base context serves.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.prefs = this.context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static Preferences from(Context context) {
        instance = new Preferences(context);
        return instance;
    }

    public static Preferences getInstance(Context context) {
        if (instance == null) from(context);
        return instance;
    }

    public static Preferences getInstance() {
        return instance;
    }

    /** The application's context, for helpers that have no other. */
    public Context getContext() {
        return context;
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /** Writes what the setters have applied to disk now. */
    public void save() {
        prefs.edit().commit();
    }

    public void flush() {
        save();
    }

    // ---- app

    public boolean getDataAgreed() {
        return prefs.getBoolean("data_agreed", false);
    }

    public void setDataAgreed(boolean agreed) {
        put("data_agreed", agreed);
    }

    public String getSelectedId() {
        return getString("selected_id");
    }

    public void setSelectedId(String id) {
        put("selected_id", id);
    }

    public boolean getNotifyEnabled() {
        return prefs.getBoolean("notify_enabled", false);
    }

    public void setNotifyEnabled(boolean enabled) {
        put("notify_enabled", enabled);
    }

    /** The client id is the API token. */
    public String getClientId() {
        return getString("client_id");
    }

    public void setClientId(String id) {
        put("client_id", id);
    }

    public String getApiToken() {
        return getClientId();
    }

    public String getVersion() {
        return getString("version");
    }

    public String getVersion(String fallback) {
        return prefs.getString("version", fallback);
    }

    /** The UMENG_CHANNEL of the manifest, "Website" without one. */
    public String getChannel() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String channel = info.metaData == null ? null : info.metaData.getString("UMENG_CHANNEL");
            return channel != null ? channel : "Website";
        } catch (PackageManager.NameNotFoundException e) {
            return "Website";
        }
    }

    public String getSn() {
        return getString("sn");
    }

    /** The older main screen's serial number, kept once the backend took it. */
    public void saveSerialNumber(String sn) {
        put("sn", sn);
    }

    /** A serial number given for a while; none is handed out here. */
    public String getTempSerialNumber() {
        return getString("temp_sn");
    }

    /** When a temporary serial number ends (millis), 0 for none. */
    public long getExpireTime() {
        return prefs.getLong("sn_expire_time", 0);
    }

    public void clearExpireTime() {
        prefs.edit().remove("sn_expire_time").apply();
    }

    /** The day the older main screen last showed its splash poster. */
    public String getLastSplashDate() {
        return getString("last_splash_date");
    }

    public void setLastSplashDate(String date) {
        put("last_splash_date", date);
    }

    /** Whether the older main screen's cards were set up once (with the default cities). */
    public boolean isInitialized() {
        return prefs.getBoolean("cards_initialized", false);
    }

    public void setInitialized(boolean initialized) {
        put("cards_initialized", initialized);
    }

    public String getHashKey() {
        return getString("hash_key");
    }

    public void setHashKey(String key) {
        put("hash_key", key);
    }

    public String getUpdateStatus() {
        return getString("update_status");
    }

    public void setUpdateStatus(String status) {
        put("update_status", status);
    }

    public void setNoticeRead(String read) {
        put("notice_read", read);
    }

    public boolean isPermissionPrompted() {
        return prefs.getBoolean("permission_prompted", false);
    }

    // ---- region and backend

    public String getRegion() {
        return getString("region");
    }

    public void setRegion(String region) {
        put("region", region);
    }

    public String getKpsConfig() {
        return getString("kps_config");
    }

    public void setKpsConfig(String kps) {
        put("kps_config", kps);
    }

    public String getPhilipsKps() {
        return getKpsConfig();
    }

    public String getBackendUrl() {
        return getString("backend_url");
    }

    public void saveBackend(BackendConfig backend) {
        prefs.edit().putString("kps_config", backend.getKpsConfig()).putString("backend_url", backend.backendUrl).apply();
    }

    // ---- diagnostics (ContactDevActivity)

    public boolean isDiagnosticsOn() {
        return prefs.getBoolean("diagnostics_on", false);
    }

    public void setDiagnosticsOn(boolean on) {
        put("diagnostics_on", on);
    }

    // ---- language

    /** The language the user chose in the app, or null to follow the system. */
    public String getLanguageTag() {
        return getString("language_tag");
    }

    public void setLanguageTag(String tag) {
        put("language_tag", tag);
    }

    public String getLanguageSetting() {
        return getLanguageTag();
    }

    public boolean isLanguageChanged() {
        return prefs.getBoolean("language_changed", false);
    }

    public void setLanguageChanged(boolean changed) {
        put("language_changed", changed);
    }

    /** The locale last applied, as language-country. */
    public String getLocaleTag() {
        return getString("locale_tag");
    }

    public void setLocaleTag(String tag) {
        put("locale_tag", tag);
    }

    // ---- display

    /** 6 follows the system, 1 is light, 3 and 4 are dark. */
    public int getThemeMode() {
        return prefs.getInt("theme_mode", 6);
    }

    public void setThemeMode(int mode) {
        put("theme_mode", mode);
    }

    /** 1 default, 2 Dark, 3 Sky, 4 Mask. */
    public int getAppIcon() {
        return prefs.getInt("app_icon", 1);
    }

    public void setAppIcon(int icon) {
        put("app_icon", icon);
    }

    /** Notification icons follow the launcher icon. */
    public int getIconStyle() {
        return getAppIcon();
    }

    public boolean isDisplayNearby() {
        return prefs.getBoolean("display_nearby", true);
    }

    public void setDisplayNearby(boolean display) {
        put("display_nearby", display);
    }

    public boolean isDisplayAppliances() {
        return prefs.getBoolean("display_appliances", true);
    }

    public void setDisplayAppliances(boolean display) {
        put("display_appliances", display);
    }

    public void setShowDevices(boolean show) {
        setDisplayAppliances(show);
    }

    public boolean isDisplayTime() {
        return prefs.getBoolean("display_time", true);
    }

    public void setDisplayTime(boolean display) {
        put("display_time", display);
    }

    public boolean isDisplayAdvice() {
        return prefs.getBoolean("display_advice", true);
    }

    public void setDisplayAdvice(boolean display) {
        put("display_advice", display);
    }

    public String getMapProvider() {
        return getString("map_provider");
    }

    public void setMapProvider(String provider) {
        put("map_provider", provider);
    }

    /** "Metric" or anything else for imperial. */
    public String getUnitSystem() {
        return getString("unit_system");
    }

    public void setUnitSystem(String unitSystem) {
        put("unit_system", unitSystem);
    }

    /** The metric flag that App keeps as autoLocate. */
    public boolean getAutoLocate() {
        return "Metric".equals(getUnitSystem());
    }

    public boolean isAutoRefresh() {
        return prefs.getBoolean("auto_refresh", true);
    }

    public void setAutoRefresh(boolean autoRefresh) {
        put("auto_refresh", autoRefresh);
    }

    /** Whether the older main screen puts the located city's cards first. */
    public boolean isGpsEnabled() {
        return prefs.getBoolean("gps_enabled", true);
    }

    public void setGpsEnabled(boolean enabled) {
        put("gps_enabled", enabled);
    }

    public boolean isScreenCheckEnabled() {
        return prefs.getBoolean("screen_check", true);
    }

    // ---- notifications and push

    public boolean isSoundEnabled() {
        return prefs.getBoolean("sound_enabled", true);
    }

    public void setSoundEnabled(boolean enabled) {
        put("sound_enabled", enabled);
    }

    public boolean isPollutionAlertEnabled() {
        return prefs.getBoolean("pollution_alert", true);
    }

    public void setPollutionAlertEnabled(boolean enabled) {
        put("pollution_alert", enabled);
    }

    public boolean isAllergyAlertEnabled() {
        return prefs.getBoolean("allergy_alert", true);
    }

    public void setAllergyAlertEnabled(boolean enabled) {
        put("allergy_alert", enabled);
    }

    /** Push for the current (located) place. */
    public boolean isCurrentCitySubscribed() {
        return prefs.getBoolean("current_city_subscribed", true);
    }

    public void setCurrentCitySubscribed(boolean subscribed) {
        put("current_city_subscribed", subscribed);
    }

    public boolean isAutoLocateEnabled() {
        return isCurrentCitySubscribed();
    }

    /** Push for the default (nearby) place. */
    public boolean isNearbySubscribed() {
        return prefs.getBoolean("nearby_subscribed", false);
    }

    public void setNearbySubscribed(boolean subscribed) {
        put("nearby_subscribed", subscribed);
    }

    public boolean isDefaultPlaceEnabled() {
        return isNearbySubscribed();
    }

    /** Hour of day of the daily notification. */
    public int getNotificationTime() {
        return prefs.getInt("notification_time", 8);
    }

    /** The place of the ongoing notification: a place id, "NearestStation" or "CurrentCity". */
    public String getOngoingPlace() {
        return getString("ongoing_place");
    }

    public void setOngoingPlace(String place) {
        put("ongoing_place", place);
    }

    public void clearOngoingPlace() {
        prefs.edit().remove("ongoing_place").apply();
    }

    public String getStationName() {
        return getOngoingPlace();
    }

    /** The push token (FCM). */
    public String getFcmToken() {
        return getString("push_token");
    }

    public void setFcmToken(String token) {
        put("push_token", token);
    }

    public String getPushToken() {
        return getFcmToken();
    }

    public void setPushToken(String token) {
        setFcmToken(token);
    }

    public String getGcmToken() {
        return getFcmToken();
    }

    public boolean isPushConfigured() {
        return prefs.getBoolean("push_configured", false);
    }

    public void setPushConfigured(boolean configured) {
        put("push_configured", configured);
    }

    // ---- places, ads, purchases, devices

    /** Name, separator and id of the ranking's place. */
    public String getRankCountry() {
        return getString("rank_place");
    }

    public void setRankPlace(String place) {
        put("rank_place", place);
    }

    public void setAdType(String type) {
        put("ad_type", type);
    }

    public long getLastAdTime() {
        return prefs.getLong("last_ad_time", 0L);
    }

    public void setLastAdTime(long time) {
        put("last_ad_time", time);
    }

    public long getLastShownTime() {
        return prefs.getLong("last_shown_time", 0L);
    }

    public void setLastShownTime(long time) {
        put("last_shown_time", time);
    }

    public String getOrderNo() {
        return getString("order_no");
    }

    public String getPhoneNumber() {
        return getString("phone_number");
    }

    public void markAlipayBound() {
        put("alipay_bound", true);
    }

    public boolean isSubscriptionChecked() {
        return prefs.getBoolean("subscription_checked", false);
    }

    public void setSubscriptionChecked(boolean checked) {
        put("subscription_checked", checked);
    }

    public void markSubscriptionChecked() {
        setSubscriptionChecked(true);
    }

    public boolean isAgreementAccepted() {
        return prefs.getBoolean("philips_agreement", false);
    }

    public void setPhilipsAgreementAccepted(boolean accepted) {
        put("philips_agreement", accepted);
    }

    /** Whether the one-time reset of the Philips session is still due. */
    public boolean needsPhilipsReset() {
        return prefs.getBoolean("philips_reset", true);
    }

    public void setPhilipsReset(boolean reset) {
        put("philips_reset", reset);
    }

    /** Whether the one-time cloud registration check is still due. */
    public boolean needsCloudReset() {
        return prefs.getBoolean("cloud_reset", true);
    }

    public void setCloudReset(boolean reset) {
        put("cloud_reset", reset);
    }
}
