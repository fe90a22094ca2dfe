/*
 * Sends app analytics through one gate. Each public track method builds an event name and an
 * optional parameter map, then hands them to one of four private loggers, which return at once
 * unless trackingEnabled is true. Those loggers write to EventTracker, and all but logParamEvent
 * also write to MobclickAgent. initAnalytics copies the app's data-agreement flag into
 * trackingEnabled and configures Crashlytics and the Umeng SDK once, guarded by initialized.
 * setEnabled flips the gate, and when turning it on it goes through initAnalytics; the report
 * methods forward lifecycle and page timing to MobclickAgent only.
 */
package ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.galrilor.airindex.App;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.AnalyticsConstants;

import java.util.HashMap;

import app.util2.ViewUtils;

public class AppEvents {
    /**
     * Checked first by every logger and report method. initAnalytics overwrites it with the app's
     * data-agreement flag on each call, so it ends up false whenever that flag is false, even
     * straight after setEnabled(true).
     */
    private static boolean trackingEnabled;
    /**
     * Set once the SDKs have been configured, so repeated initAnalytics calls skip the setup.
     * Nothing resets it, so turning tracking off and on again does not repeat the configuration.
     */
    private static boolean initialized;

    /**
     * Sends a parameterless event to both sinks: EventTracker gets the source tag and a null
     * parameter map, while MobclickAgent gets only the event name.
     */
    private static final void logSimpleEvent(String from, String event) {
        if (!trackingEnabled) return;
        App app = App.Companion.getInstance();
        EventTracker.getInstance(app).track(from, event, null);
        MobclickAgent.onEvent(app, event);
    }

    // only recorded by the own tracker, not sent to Umeng
    private static final void logParamEvent(String from, String event, HashMap param) {
        // Takes a raw HashMap so callers can pass Integer, Float or Long values, as the fennobex
        // methods do. A null map goes to EventTracker unchanged.
        if (!trackingEnabled) return;
        EventTracker.getInstance(App.Companion.getInstance()).track(from, event, param);
    }

    private static final void logMapEvent(String from, String event, HashMap<String, String> map) {
        if (!trackingEnabled) return;
        App app = App.Companion.getInstance();
        EventTracker.getInstance(app).track(from, event, map);
        // Picks the MobclickAgent overload by whether ViewUtils.isEmpty reports the map as empty.
        // trackLogout and trackLoginSignUp pass a null map when their argument is missing, and
        // this check decides which overload those calls reach.
        if(ViewUtils.isEmpty(map)) {
            MobclickAgent.onEvent(app, event);
        } else {
            MobclickAgent.onEvent(app, event, map);
        }
    }

    /**
     * Records the event under two names: EventTracker sees event while MobclickAgent sees name.
     * For example, trackMonitorSetupDone lands as monitor_setup_done locally and as
     * connect_monitor in the SDK.
     */
    private static final void logMapEventWithName(String from, String event, String name, HashMap<String, String> map) {
        if (!trackingEnabled) return;
        App app = App.Companion.getInstance();
        EventTracker.getInstance(app).track(from, event, map);
        if (ViewUtils.isEmpty(map)) {
            MobclickAgent.onEvent(app, name);
        } else {
            MobclickAgent.onEvent(app, name, map);
        }
    }

    @SuppressLint("MissingPermission")
    public static final void initAnalytics() {
        App app = App.Companion.getInstance();
        // Consent is re-read on every call, so calling this after the agreement flag has been
        // cleared also closes the gate for all loggers.
        trackingEnabled = app.isDataAgreed();
        // Returns before touching any SDK when consent is missing or setup already ran; in both
        // cases trackingEnabled has already been updated above.
        if (!trackingEnabled || initialized) {
            return;
        }

        // Flagged before the SDK calls, so if one of them throws, later calls still treat setup as
        // done and do not retry it.
        initialized = true;

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        UMConfigure.setLogEnabled(false);

        // Device checking is switched off twice: once through the static constant and once through
        // MobclickAgent.
        AnalyticsConstants.CHECK_DEVICE = false;
        MobclickAgent.setCheckDevice(false);
        MobclickAgent.setScenarioType(app, MobclickAgent.EScenarioType.E_UM_NORMAL);
        // Uncaught exceptions are left to Crashlytics, enabled above, instead of also being
        // captured by MobclickAgent.
        MobclickAgent.setCatchUncaughtExceptions(false);
        // With automatic activity duration tracking off, page durations depend on callers invoking
        // reportPageStart and reportPageEnd themselves.
        MobclickAgent.openActivityDurationTrack(false);

        // Logging, device checks, scenario and encryption are all set before UMConfigure.init
        // below, so the SDK starts with them already applied.
        UMConfigure.setEncryptEnabled(true);

        // 参数：Context、设备类型（1 表示手机）、推送秘钥（未使用推送传 null）
        UMConfigure.init(app, UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    /**
     * Turning tracking on routes through initAnalytics, which replaces the value with the
     * agreement flag. Turning it off only closes the gate and leaves the SDKs configured.
     */
    public static void setEnabled(boolean enabled) {
        trackingEnabled = enabled;
        if (trackingEnabled) {
            initAnalytics();
        }
    }

    /**
     * The five report methods go to MobclickAgent only, never to EventTracker, and they respect
     * the same gate as the loggers.
     */
    public static void reportPause(Context context) {
        if (!trackingEnabled) return;
        MobclickAgent.onPause(context);
    }

    public static void reportResume(Context context) {
        if (!trackingEnabled) return;
        MobclickAgent.onResume(context);
    }

    public static void reportProcessKill(Context context) {
        if (!trackingEnabled) return;
        MobclickAgent.onKillProcess(context);
    }

    public static void reportPageStart(String page) {
        if (!trackingEnabled) return;
        MobclickAgent.onPageStart(page);
    }

    public static void reportPageEnd(String page) {
        if (!trackingEnabled) return;
        MobclickAgent.onPageEnd(page);
    }

    /**
     * Accepts a reason and discards it; nothing is recorded anywhere.
     */
    public static void noOp(String reason) {}

    public static void trackAppLaunch() {
        logSimpleEvent("app", "app_launch");
    }

    public static void trackMonitorSetupDone(String brand) {
        // A null brand drops the event entirely rather than sending a null-valued parameter.
        if (brand == null) return;
        HashMap<String, String> param = new HashMap<>();
        param.put("brand", brand);
        logMapEventWithName("app", "monitor_setup_done", "connect_monitor", param);
    }

    public static void trackMonitorDetail(String brand) {
        HashMap<String, String> param = new HashMap<>();
        param.put("brand", brand);
        logMapEventWithName("app", "monitor_detail", "appliance_detail", param);
    }

    public static void trackNotificationWake() {
        logSimpleEvent("app", "notification_wake");
    }

    public static void trackSavedWidgetWake() {
        logSimpleEvent("widget", "widget_saved_wake");
    }

    public static void trackNearbyWidgetWake() {
        logSimpleEvent("widget", "widget_nearby_wake");
    }

    public static void trackApplianceWidgetWake() {
        logSimpleEvent("widget", "widget_appliance_wake");
    }

    public static void trackLogin(String platform, String brand) {
        HashMap<String, String> param = new HashMap<>();
        param.put("platform", platform);
        // The platform key is always present, even when platform is null; brand is added only when
        // it is given.
        if (brand != null) param.put("brand", brand);
        logMapEvent("app", "login", param);
    }

    public static void trackLogout(String platform) {
        // Starts as null so that a missing platform yields an event with no parameter map rather
        // than one holding a null value.
        HashMap<String, String> param = null;
        if (platform != null) {
            param = new HashMap<>();
            param.put("platform", platform);
        }
        logMapEvent("app", "logout", param);
    }

    public static void trackCreateAccount() {
        logSimpleEvent("app", "create_account");
    }

    public static void trackChangePassword() {
        logSimpleEvent("app", "change_password");
    }

    public static void trackResetPassword() {
        logSimpleEvent("app", "reset_password");
    }

    public static void trackLoginSignUp(String brand) {
        HashMap<String, String> param = null;
        if (brand != null) {
            param = new HashMap<>();
            param.put("brand", brand);
        }
        logMapEvent("app", "login_sign_up", param);
    }

    public static void trackLoginPhilips() {
        logSimpleEvent("app", "login_philips");
    }

    public static void trackLogoutPhilips() {
        logSimpleEvent("app", "logout_philips");
    }

    public static void trackSync(String platform) {
        // Unlike trackPhilipsSync, a null platform drops the event here. The value is stored under
        // the key type, not platform.
        if (platform == null) return;
        HashMap<String, String> param = new HashMap<>();
        param.put("type", platform);
        logMapEvent("app", "sync", param);
    }



    public static void trackFennobexLaunch(final int speed, float filterLife) {
        // Uses an Object-valued map and logParamEvent, so these numeric parameters reach
        // EventTracker only.
        HashMap<String, Object> param = new HashMap<>();
        param.put("fw", speed);
        // filter_use is filterLife divided by 350, with no clamping: 175 becomes 0.5 and 700
        // becomes 2.0.
        filterLife /= 350.0f;
        param.put("filter_use", filterLife);
        logParamEvent("app", "fennobex_launch", param);
    }

    public static void trackFennobexShared() {
        // With a null map, this event reaches EventTracker with no parameters and never reaches
        // MobclickAgent, unlike trackFennobexFaq and trackFennobexManual, which use
        // logSimpleEvent.
        logParamEvent("app", "fennobex_shared", null);
    }

    public static void trackFennobexFilterBuy() {
        logParamEvent("app", "fennobex_filter_buy", null);
    }

    public static void trackFennobexFilterReset() {
        logParamEvent("app", "fennobex_filter_reset", null);
    }

    public static void trackFennobexDetail() {
        logParamEvent("app", "fennobex_detail", null);
    }

    public static void trackFennobexFaq() {
        logSimpleEvent("app", "fennobex_faq");
    }

    public static void trackFennobexManual() {
        logSimpleEvent("app", "fennobex_manual");
    }

    public static void trackFennobexMode(int mode) {
        HashMap<String, Object> param = new HashMap<>();
        // Only codes 0, 2, 3, 4 and 5 get a label. Any other code, such as 1, still logs the event
        // but with an empty map.
        if (mode == 0) {
            param.put("mode", "Off");
        } else if (mode == 2) {
            param.put("mode", "Schedule");
        } else if (mode == 3) {
            param.put("mode", "Pollution");
        } else if (mode == 5) {
            param.put("mode", "Allergy");
        } else if (mode == 4) {
            param.put("mode", "New Car");
        }
        logParamEvent("app", "fennobex_mode", param);
    }

    public static void trackFennobexSetupDone() {
        logSimpleEvent("app", "fennobex_setup_done");
    }

    public static void trackFennobexSession(long secondsConnected) {
        HashMap<String, Object> param = new HashMap<>();
        // Stored as a Long count of seconds; a 90-second connection logs duration 90.
        param.put("duration", secondsConnected);
        logParamEvent("app", "fennobex_session", param);
    }

    public static void trackFennobexControl(String type) {
        HashMap<String, String> param = new HashMap<>();
        param.put("control", type);
        logMapEvent("app", "fennobex_control", param);
    }

    public static void trackDetailBrand(String address) {
        HashMap<String, String> param = new HashMap<>();
        param.put("url", address);
        logMapEvent("app", "detail_brand", param);
    }

    public static void trackDetailReadings(String kind, String address) {
        HashMap<String, String> param = new HashMap<>();
        param.put("kind", kind);
        param.put("url", address);
        logMapEvent("app", "detail_readings", param);
    }

    public static void trackDetailDataSource(String address) {
        HashMap<String, String> param = new HashMap<>();
        param.put("url", address);
        logMapEvent("app", "detail_dataSource", param);
    }

    public static void trackDetailAdvice(String icon, String address) {
        HashMap<String, String> param = new HashMap<>();
        if (icon != null) param.put("icon", icon);
        param.put("url", address);
        logMapEvent("app", "detail_advice", param);
    }

    public static void trackDetailSubordinate(String name) {
        HashMap<String, String> param = new HashMap<>();
        param.put("name", name);
        logMapEvent("app", "detail_subordinate", param);
    }

    public static void trackShare(String source, String activity, boolean isImage) {
        // Checks the gate before building the map so a disabled tracker skips the allocation;
        // logMapEvent checks the gate again.
        if (!trackingEnabled) return;
        // The boolean becomes one of two content labels, image or default.
        final String content = (isImage)?"image":"default";
        HashMap<String, String> param = new HashMap<>();
        param.put("source", source);
        param.put("activity", activity);
        param.put("content", content);
        logMapEvent("app", "share", param);
    }

    public static void trackMapDetail(String placeId, String name) {
        HashMap<String, String> param = new HashMap<>();
        param.put("place_id", placeId);
        param.put("name", name);
        logMapEvent("app", "map_detail", param);
    }

    public static void trackMapExpand() {
        logSimpleEvent("app", "map_expand");
    }

    public static void trackMapPause() {
        logSimpleEvent("app", "map_pause");
    }

    public static void trackMapReplay() {
        logSimpleEvent("app", "map_replay");
    }

    public static void trackMapReadings(String kind) {
        HashMap<String, String> param = new HashMap<>();
        param.put("kind", kind);
        logMapEvent("app", "map_readings", param);
    }

    public static void trackRankOrder(String kind) {
        HashMap<String, String> param = new HashMap<>();
        param.put("order", kind);
        logMapEvent("app", "rank_order", param);
    }

    public static void trackRankRange(String range) {
        HashMap<String, String> param = new HashMap<>();
        param.put("range", range);
        logMapEvent("app", "rank_range", param);
    }

    public static void trackRankReadings(String kind) {
        HashMap<String, String> param = new HashMap<>();
        param.put("kind", kind);
        logMapEvent("app", "rank_readings", param);
    }

    public static void trackRankPlace(String place) {
        if (place == null) {
            // Replacing null with the dash placeholder keeps the place key holding a non-null
            // value.
            place = "-";
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("place", place);
        logMapEvent("app", "rank_place", param);
    }

    public static void trackRankDetail(String placeName) {
        HashMap<String, String> param = new HashMap<>();
        param.put("name", placeName);
        logMapEvent("app", "rank_detail", param);
    }

    public static void trackDashboardMove(String place) {
        HashMap<String, String> param = new HashMap<>();
        param.put("name", place);
        logMapEvent("app", "dashboard_move", param);
    }

    public static void trackDashboardDelete(String place) {
        // TextUtils.isEmpty covers both null and empty names, and either one drops the event.
        if (TextUtils.isEmpty(place)) return;

        HashMap<String, String> param = new HashMap<>();
        param.put("name", place);
        logMapEvent("app", "dashboard_delete", param);
    }

    /**
     * The two private ad helpers differ only in their key: crid here, ads_id in trackAdsId.
     */
    private static void trackAdEvent(String action, String crid) {
        HashMap<String, String> param = new HashMap<>();
        param.put("crid", crid);
        logMapEvent("app", action, param);
    }

    private static void trackAdsId(String action, String adsId) {
        HashMap<String, String> param = new HashMap<>();
        param.put("ads_id", adsId);
        logMapEvent("app", action, param);
    }

    public static void trackPurchaseBegin() {
        logSimpleEvent("app", "purchase_begin");
    }

    public static void trackPurchaseDone() {
        logSimpleEvent("app", "purchase_done");
    }

    public static void trackPurchaseRestoreBegin() {
        logSimpleEvent("app", "purchase_restore_begin");
    }

    public static void trackBannerAdmob() {
        logSimpleEvent("app", "banner_admob");
    }

    public static void trackBannerDomob() {
        logSimpleEvent("app", "banner_domob");
    }

    public static void trackDeleteAccount(String platform) {
        if(platform == null) return;
        HashMap<String, String> param = new HashMap<>();
        param.put("platform", platform);
        logMapEvent("app", "delete_account", param);
    }

    public static void trackBannerCustom() {
        logSimpleEvent("app", "banner_custom");
    }

    public static void trackDomobPmpBanner(String crid) {
        trackAdEvent("domob_pmp_banner", crid);
    }

    public static void trackDomobPmpBannerAction(String crid) {
        trackAdEvent("domob_pmp_banner_action", crid);
    }

    public static void trackDomobPmpSplash(String crid) {
        trackAdEvent("domob_pmp_splash", crid);
    }

    public static void trackDomobPmpSplashAction(String crid) {
        trackAdEvent("domob_pmp_splash_action", crid);
    }

    /**
     * These four wrappers take an argument named crid but pass it to trackAdsId, so the value is
     * stored under ads_id.
     */
    public static void trackBlueFocusBanner(String crid) {
        trackAdsId("blue_focus_banner", crid);
    }

    public static void trackBlueFocusBannerAction(String crid) {
        trackAdsId("blue_focus_banner_action", crid);
    }

    public static void trackBlueFocusSplash(String crid) {
        trackAdsId("blue_focus_splash", crid);
    }

    public static void trackBlueFocusSplashAction(String crid) {
        trackAdsId("blue_focus_splash_action", crid);
    }

    public static void trackAppliancePurchase(String url) {
        HashMap<String, String> param = new HashMap<>();
        param.put("url", url);
        logMapEvent("app", "appliance_purchase", param);
    }

    public static void trackApplianceWebsite(String url) {
        HashMap<String, String> param = new HashMap<>();
        param.put("url", url);
        logMapEvent("app", "appliance_website", param);
    }

    public static void trackApplianceViewSample(String brand) {
        HashMap<String, String> param = new HashMap<>();
        param.put("brand", brand);
        logMapEvent("app", "appliance_view_sample", param);
    }

    public static void trackApplianceConnect(String brand) {
        HashMap<String, String> param = new HashMap<>();
        param.put("brand", brand);
        logMapEvent("app", "appliance_connect", param);
    }

    public static void trackApplianceLoginSkip(String brand) {
        if(brand == null) return;
        HashMap<String, String> param = new HashMap<>();
        param.put("brand", brand);
        logMapEvent("app", "appliance_login_skip", param);
    }

    public static void trackApplianceLoginCancel(String brand) {
        if(brand == null) return;
        HashMap<String, String> param = new HashMap<>();
        param.put("brand", brand);
        logMapEvent("app", "appliance_login_cancel", param);
    }

    public static void trackSplashCampaignAction(String from, String name) {
        if(from == null) return;
        // The source is folded into the event name, so each distinct source becomes its own event:
        // from home gives splashCampaignAction_home, with name stored under button.
        from = String.format("splashCampaignAction_%s", from);
        HashMap<String, String> param = new HashMap<>();
        param.put("button", name);
        logMapEvent("app", from, param);
    }

    public static void trackPromoteCardShow(String from) {
        // The promote-card and campaign methods share one pattern. A null source drops the event;
        // otherwise the source is appended to a fixed prefix and sent as a parameterless event, so
        // promoteCardFold_ plus banner gives promoteCardFold_banner.
        if(from == null) return;
        from = String.format("promoteCardShow_%s", from);
        logSimpleEvent("app", from);
    }

    public static void trackPromoteCardFold(String from) {
        if(from == null) return;
        from = String.format("promoteCardFold_%s", from);
        logSimpleEvent("app", from);
    }

    public static void trackPromoteCardUnfold(String from) {
        if(from == null) return;
        from = String.format("promoteCardUnfold_%s", from);
        logSimpleEvent("app", from);
    }

    public static void trackPromoteCardNotInterested(String from) {
        if(from == null) return;
        from = String.format("promoteCardNotInterested_%s", from);
        logSimpleEvent("app", from);
    }

    public static void trackPromoteCardAction(String from) {
        if(from == null) return;
        from = String.format("promoteCardAction_%s", from);
        logSimpleEvent("app", from);
    }

    public static void trackCampaign(String from) {
        if(from == null) return;
        from = String.format("campaign_%s", from);
        logSimpleEvent("app", from);
    }

    public static void trackCampaignAction(String from) {
        if(from == null) return;
        from = String.format("campaignAction_%s", from);
        logSimpleEvent("app", from);
    }

    /////////////////////////////////////////////////////////////////////////
    //
    //              Philips events
    //
    /////////////////////////////////////////////////////////////////////////

    public static final void trackPhilipsPromotionsYes() {
        logSimpleEvent("app", "philips_promotions_yes");
    }

    public static final void trackPhilipsPromotionsNo() {
        logSimpleEvent("app", "philips_promotions_no");
    }

    public static final void trackPhilipsPromotionsLink() {
        logSimpleEvent("app", "philips_promotions_link");
    }

    public static final void trackPhilipsTerms() {
        logSimpleEvent("app", "philips_terms");
    }

    public static final void trackPhilipsPrivacy() {
        logSimpleEvent("app", "philips_privacy");
    }

    public static final void trackPhilipsHomelab() {
        logSimpleEvent("app", "philips_homelab");
    }

    public static final void trackPhilipsFixRemote() {
        logSimpleEvent("app", "philips_fix_remote");
    }

    public static final void trackPhilipsAqiExplained() {
        logSimpleEvent("app", "philips_aqiExplained");
    }

    public static final void trackPhilipsManual() {
        logSimpleEvent("app", "philips_manual");
    }

    public static final void trackPhilipsNotifications(boolean enable) {
        HashMap<String, String> param = new HashMap<>();
        // The boolean is sent as on or off under the notifications key.
        param.put("notifications", (enable)?"on":"off");
        logMapEvent("app", "philips_notifications", param);
    }

    public static final void trackPhilipsBuyFilter(String url) {
        HashMap<String, String> param = new HashMap<>();
        param.put("url", url);
        // As in trackMonitorDetail, the EventTracker name and the MobclickAgent name differ, here
        // only by underscore versus camel case in the last word.
        logMapEventWithName("app", "philips_buy_filter", "philips_buyFilter", param);
    }

    public static final void trackPhilipsAddDiscovered(String model) {
        // Null models drop the event here and in the connect method below; the disconnect method
        // has no such check.
        if(model == null) return;
        HashMap<String, String> param = new HashMap<>();
        param.put("model", model);
        logMapEvent("app", "philips_add_discovered", param);
    }

    public static final void trackPhilipsConnect(String model) {
        if(model == null) return;
        HashMap<String, String> param = new HashMap<>();
        param.put("model", model);
        // The event name puts connect first, unlike the other names in this group.
        logMapEvent("app", "connect_philips", param);
    }

    public static final void trackPhilipsDisconnect(String model) {
        HashMap<String, String> param = new HashMap<>();
        param.put("model", model);
        logMapEvent("app", "philips_disconnect", param);
    }

    public static final void trackPhilipsControl(String action) {
        HashMap<String, String> param = new HashMap<>();
        // All controls share one event name. The six no-argument wrappers below differ only in the
        // control value they pass; the power wrapper, for example, logs control=power.
        param.put("control", action);
        logMapEvent("app", "philips_control", param);
    }

    public static final void trackPhilipsLock() {
        trackPhilipsControl("lock");
    }

    public static final void trackPhilipsPower() {
        trackPhilipsControl("power");
    }

    public static final void trackPhilipsUiLight() {
        trackPhilipsControl("uiLight");
    }

    public static final void trackPhilipsOperationMode() {
        trackPhilipsControl("operationMode");
    }

    public static final void trackPhilipsSpeedControl() {
        trackPhilipsControl("speed");
    }

    public static final void trackPhilipsTimer() {
        trackPhilipsControl("timer");
    }

    public static final void trackPhilipsAppWake() {
        logSimpleEvent("app", "philips_appWake");
    }

    public static final void trackPhilipsStartEws() {
        logSimpleEvent("app", "philips_start_ews");
    }

    public static final void trackPhilipsSync(String platform) {
        HashMap<String, String> param = new HashMap<>();
        // Uses the same type key as trackSync, but here a null platform is still logged.
        param.put("type", platform);
        logMapEvent("app", "sync_philips", param);
    }

    public static void trackPhilipsCompleteEws(String model) {
        HashMap<String, String> param = new HashMap<>();
        param.put("model", model);
        logMapEvent("app", "philips_complete_ews", param);
    }

    public static final void trackPhilipsAgreementAccept() {
        logSimpleEvent("app", "philips_agreement_accept");
    }

    public static final void trackPhilipsAgreementDecline() {
        logSimpleEvent("app", "philips_agreement_decline");
    }
}
