/*
 * Builds the request bodies for the app's data, account, payment, push, feed, appliance and ad
 * endpoints, sends each through one of two HTTP clients, and returns the response object it handed
 * to that client. Most public methods follow the same path: assemble a JSONObject, usually with
 * the shared user_info block plus device_list and saved_places read from AirDatabase, serialize it
 * once, sign that exact string through buildHeaders, then post it. Device, locale and user-agent
 * values are read once when the singleton is built and reused for every request. The three keys
 * from KeyManager are each fetched on first use and then cached. JSON building errors are caught
 * and logged, so most calls still send whatever body was built instead of throwing.
 */
package app.api;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import app.ads.AdManager;
import app.ads.InterstitialAdController;
import app.appliance.DeviceDetail;
import app.db.AirDatabase;
import app.http.HttpClient;
import app.http.TimeZoneHttpClient;
import app.util2.DeviceIdProvider;
import app.util2.ViewUtils;

import com.galrilor.airindex.App;
import com.galrilor.airindex.model.CityData;
import com.galrilor.airindex.data.RankResult;
import com.galrilor.airindex.bulletin.BulletinItem;
import com.galrilor.airindex.bean.AirReport;
import com.galrilor.airindex.bean.AlipayOrder;
import com.galrilor.airindex.bean.AppConfig;
import com.galrilor.airindex.bean.BlockRules;
import com.galrilor.airindex.bean.ChartRequestBean;
import com.galrilor.airindex.bean.AccountBean;
import com.galrilor.airindex.bean.AirQualityDetail;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.LatestBean;
import com.galrilor.airindex.bean.PlaceSubscription;
import com.galrilor.airindex.bean.ReadingBean;
import com.galrilor.airindex.bean.SocialAccount;
import com.galrilor.airindex.bean.StandardConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.KeyManager;

public class BravoTiaApiClient {

    /**
     * Nearly every body is sent as JSON with this type; the form type below is used only by
     * setDeviceSetting, whose body is a url-encoded key=value string.
     */
    private final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
    private final MediaType formType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * Assigned only in the constructor and never again, so a language or user-agent change made in
     * App after this singleton exists is not seen by any later request.
     */
    private String language;
    private String userAgent;
    /**
     * Cached app key for the x-am-app header, filled by getAppToken on first use and then reused
     * for the life of the client.
     */
    private String token;
    /**
     * Keeps 1.0 only when the constructor returns early; otherwise it holds the display density
     * and sizes the banner ad requests.
     */
    private float density = 1.0f;

    /**
     * Copied from App.getApiToken and sent as idfv in user_info and as device_id in the login,
     * register and oauth bodies; channel goes into user_info.
     */
    private String deviceId;
    private String channel;

    private Context context;
    /**
     * httpClient carries every backend call; adClient carries the banner, interstitial, splash-bid
     * and device-setting posts, which get no signature headers.
     */
    private HttpClient httpClient;
    private TimeZoneHttpClient adClient;

    private KeyManager kManager;
    /**
     * authSecret is the signing key used by buildSignature; revisedAuthSecret is sent unchanged as
     * the Authorization header for the two feed calls. Both are fetched once and cached.
     */
    private String authSecret;
    private String revisedAuthSecret;
    /**
     * A single UTC calendar shared by buildApplianceRequest and buildDetailRequest, which
     * overwrite its time before use. Only the id of the default time zone is sent, as
     * time_zone_name.
     */
    private Calendar calendar;
    private TimeZone timeZone;
    private String timeZoneId;

    /**
     * Held for the process lifetime; set by getInstance on the first call.
     */
    private static BravoTiaApiClient instance;

    private BravoTiaApiClient(Context context) {
        // With a null context every field keeps its default, and the instance built this way is
        // still cached by getInstance.
        if (context == null) return;
        this.context = context;

        App app = App.Companion.getInstance();

        density = context.getResources().getDisplayMetrics().density;
        language = app.getLanguageTag();
        userAgent = app.getUserAgent();
        deviceId = app.getApiToken();
        channel = app.getChannel();
        // UTC is used so that times derived from this calendar do not depend on the device's own
        // zone.
        calendar = GregorianCalendar.getInstance(ViewUtils.UTC_TIME_ZONE);
        timeZone = TimeZone.getDefault();
        timeZoneId = timeZone.getID();

        kManager = KeyManager.getInstance();
        // Both clients receive the same user agent that buildDeviceInfo and buildBidDevice also
        // put into ad bodies.
        httpClient = new HttpClient(context, userAgent);
        adClient = new TimeZoneHttpClient(context, userAgent);
    }

    /**
     * Synchronized so two threads cannot each build an instance. The context from the first call
     * is stored for the life of the client, and contexts passed on later calls are ignored.
     */
    public static synchronized BravoTiaApiClient getInstance(Context context) {
        return instance != null ? instance : (instance = new BravoTiaApiClient(context));
    }

    /**
     * Lazy cache: the KeyManager lookup runs only while token is still null, so every later header
     * reuses the same string.
     */
    private String getAppToken() {
        if (token == null) {
            token = kManager.getKey("");
        }
        return token;
    }

    private String getUnlockBaseUrl() {
        return "https://app-unlock.backend.example";
    }

    /**
     * Used instead of buildHeaders by fetchFeedsFilter and fetchFeeds. The header value is the
     * cached key itself, with no per-request signature.
     */
    private HashMap<String, String> getAuthHeaders() {
        if (revisedAuthSecret == null) {
            revisedAuthSecret = kManager.getKey("");
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", revisedAuthSecret);
        return headers;
    }

    /**
     * Signs the path and body joined by a newline. For example, fetchPrice has no body and signs
     * "/payment/v1/price" followed by a newline, while a POST signs "/dashboard", a newline, then
     * the exact JSON string posted. Only the path is signed, never the host or query string.
     */
    private String buildSignature(String url, String body) {
        if (authSecret == null) {
            authSecret = kManager.getKey("");
        }
        final String secret = authSecret;
        if (body == null) {
            return ViewUtils.sign(url + "\n", secret);
        }
        return ViewUtils.sign(url + "\n" + body, secret);
    }

    /**
     * Each backend call passes the bare path plus the same string it posts. If the body were
     * changed after this call, the signature would no longer cover what is sent.
     */
    private HashMap<String, String> buildHeaders(String path, String body) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-am-app", getAppToken());
        headers.put("x-am-authentication", buildSignature(path, body));
        return headers;
    }

    /**
     * Builds the user_info object that nearly every request embeds. Location, account ids,
     * preferred_standard and the campaign arrays are added only when present, so the key set
     * varies from call to call.
     */
    private JSONObject buildUserInfo() {
        try {
            JSONObject jObj = new JSONObject();
            App app = App.Companion.getInstance();
            // lat and lon are added only when App has a last known location; otherwise both keys
            // are absent.
            Location location = app.getLastLocation();
            if (location != null) {
                jObj.put("lat", location.getLatitude());
                jObj.put("lon", location.getLongitude());
            }
            // Each account contributes its userId only when that account object exists.
            AccountBean indexAccount = app.getIndexConfig();
            AccountBean philipsAccount = app.getSecondaryConfig();
            if (indexAccount != null) {
                jObj.put("user_id", indexAccount.userId);
            }
            if (philipsAccount != null) {
                jObj.put("philips_user_id", philipsAccount.userId);
            }
            jObj.put("idfv", deviceId);
            jObj.put("device_type", "Android");
            jObj.put("device_os", Build.VERSION.RELEASE);
            jObj.put("device_brand", Build.BRAND);
            jObj.put("device_model", Build.MODEL);
            // The version literal also appears in buildFollowRequest, buildAppInfo and
            // buildBidDevice; all four must change together.
            jObj.put("app_version", "4.7.4");
            jObj.put("channel", channel);

            boolean purchased = app.isNotifyEnabled();
            jObj.put("purchased", purchased);

            jObj.put("display_scale", density);
            jObj.put("locale", app.getDeviceUuid());
            jObj.put("lang", language);
            jObj.put("time_zone_name", timeZoneId);

            String standard = app.getSelectedId();
            if (standard != null) {
                jObj.put("preferred_standard", standard);
            }

            String pVersion = app.getVersion();
            jObj.put("previous_version", pVersion);

            String theme = ViewUtils.themeName(app.getThemeMode());
            jObj.put("theme", theme);

            // Both campaign arrays are written only when the database list is non-empty, so an
            // empty list and a missing list both leave the key out.
            AirDatabase db = AirDatabase.getInstance(context);
            ArrayList<String> reachedCampaigns = db.getCampaignIds();
            if (!ViewUtils.isEmpty(reachedCampaigns)) {
                JSONArray array = new JSONArray();
                for (String id : reachedCampaigns) {
                    array.put(id);
                }
                jObj.put("campaigns", array);
            }

            ArrayList<String> hiddenCampaigns = db.getHiddenPromoteIds();
            if (!ViewUtils.isEmpty(hiddenCampaigns)) {
                JSONArray array = new JSONArray();
                for (String campaign : hiddenCampaigns) {
                    array.put(campaign);
                }
                jObj.put("campaigns_not_interested", array);
            }

            return jObj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null rather than an empty array when no devices are stored, which lets every caller
     * skip the device_list key. JSON errors from toJson are passed to the caller.
     */
    private JSONArray buildDeviceList() throws JSONException {
        AirDatabase db = AirDatabase.getInstance(context);
        ArrayList<DeviceBean> devices = db.getDevices();
        if (ViewUtils.isEmpty(devices)) return null;
        JSONArray array = new JSONArray();
        for (DeviceBean device : devices) {
            array.put(device.toJson());
        }
        return array;
    }

    /**
     * Wraps each stored place id as an object with a single place_id key, for example two ids
     * become [{"place_id":a},{"place_id":b}]. Returns null when there are no ids or on a JSON
     * error.
     */
    private JSONArray buildSavedPlacesArray() {
        AirDatabase db = AirDatabase.getInstance(context);
        ArrayList<String> savedPlaces = db.getPlaceIds();
        if (ViewUtils.isEmpty(savedPlaces)) return null;
        try {
            JSONArray array = new JSONArray();
            for (String placeId : savedPlaces) {
                JSONObject child = new JSONObject();
                child.put("place_id", placeId);
                array.put(child);
            }
            return array;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取配置信息：空气指数、设备、报警设置
     */
    private String buildConfigRequest(String token) {
        // On any exception this method returns a two-character "--" string, which getConfig and
        // getConfigByToken still sign and post as the body.
        try {
            JSONArray deviceList = buildDeviceList();// 本地设备列表
            JSONArray savedList = buildSavedPlacesArray();// 本地保存的辖区
            JSONObject object = new JSONObject();
            object.put("token", token);
            object.put("context", "app");
            object.put("app_type", "BravoTia");
            object.put("user_info", buildUserInfo());
            if (deviceList != null) {
                object.put("device_list", deviceList);
            }
            if (savedList != null) {
                object.put("saved_places", savedList);
            }
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "--";
    }

    /**
     * 推送注册请求
     */
    private String buildRegisterRequest(
            String deviceToken, boolean report, boolean health,
            ArrayList<PlaceSubscription> placeSubscriptions,
            ArrayList<PlaceSubscription> applianceSubscriptions) {

        // Returns null on a JSON error, and registerPush passes that value straight on to
        // RequestBody.create.
        try {
            JSONObject json = new JSONObject();
            json.put("user_info", buildUserInfo());
            json.put("device_token", deviceToken);
            json.put("device_token_type", "Android");
            json.put("alert_pollution", report);
            json.put("alert_allergy", health);

            if (!ViewUtils.isEmpty(placeSubscriptions)) {
                JSONArray placeArray = new JSONArray();
                for (PlaceSubscription subscription : placeSubscriptions) {
                    // Only entries that are subscribed and have a non-empty id are sent. A
                    // non-empty input in which every entry is skipped still writes the key, with
                    // an empty array.
                    if (subscription.subscribed && !TextUtils.isEmpty(subscription.id)) {
                        placeArray.put(subscription.toJson());
                    }
                }
                json.put("place_alert", placeArray);
            }

            if (!ViewUtils.isEmpty(applianceSubscriptions)) {
                JSONArray deviceArray = new JSONArray();
                for (PlaceSubscription subscription : applianceSubscriptions) {
                    if (subscription.subscribed && !TextUtils.isEmpty(subscription.id)) {
                        deviceArray.put(subscription.toJson());
                    }
                }
                json.put("device_alert", deviceArray);
            }
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 上传账号配置请求
     */
    private String buildAccountRequest(AccountBean account) {
        try {
            JSONObject accountInfo = account.getAccountJson();
            // A null account json makes the whole body null, which uploadConfig treats as its cue
            // to skip the network call.
            if (accountInfo == null) return null;
            JSONObject json = new JSONObject();
            json.put("token", account.getLoginToken());
            json.put("account_info", accountInfo);
            json.put("user_info", buildUserInfo());
            json.put("context", "app");
            json.put("app_type", "BravoTia");
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 配置请求
     */
    private String buildConfRequest(String context, ArrayList<String> orphans) {
        // 请求参数
        JSONObject params = new JSONObject();
        // If a JSON error happens partway through, the keys put so far are still serialized and
        // returned, so the body can be partial.
        try {
            JSONArray deviceList = buildDeviceList();
            JSONArray savedPlaces = buildSavedPlacesArray();

            if (deviceList != null) {
                params.put("device_list", deviceList);
            }
            if (savedPlaces != null) {
                params.put("saved_places", savedPlaces);
            }
            params.put("user_info", buildUserInfo());
            params.put("context", context);
            params.put("app_type", "BravoTia");

            // Orphan ids are nested as migration.city_list; the migration key is left out when the
            // list is null or empty.
            if (!ViewUtils.isEmpty(orphans)) {
                JSONArray array = new JSONArray();
                for (String id : orphans) {
                    array.put(id);
                }
                JSONObject migration = new JSONObject();
                migration.put("city_list", array);
                params.put("migration", migration);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * 关注设备请求
     */
    private String buildFollowRequest(String deviceId, String reason) {
        // The deviceId parameter shadows the field; the parameter becomes device_id, while
        // this.deviceId fills idfv inside the smaller user_info built here instead of
        // buildUserInfo.
        try {
            JSONObject userInfo = new JSONObject();
            App app = App.Companion.getInstance();
            Location location = app.getLastLocation();
            if (location != null) {
                userInfo.put("lat", location.getLatitude());
                userInfo.put("lon", location.getLongitude());
            }
            userInfo.put("idfv", this.deviceId);
            userInfo.put("app_version", "4.7.4");
            userInfo.put("device_type", "Android");
            userInfo.put("device_name", String.format("%s %s", Build.BRAND, Build.MODEL));
            userInfo.put("device_os", Build.VERSION.RELEASE);

            JSONObject params = new JSONObject();
            params.put("device_id", deviceId);
            // The reason argument is sent under utm_medium.
            params.put("utm_medium", reason);
            params.put("user_info", userInfo);

            return params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 支付宝购买
     */
    public AlipayOrder createAlipayOrder(String udid) {
        AlipayOrder order = new AlipayOrder();

        // 支付宝下单请求body
        String body = buildPaymentBody(null, udid);
        // 请求服务器完整url
        final String url = getUnlockBaseUrl() + "/payment/v1/alipay_create_order";
        RequestBody requestBody = RequestBody.create(jsonType, body);
        // The signed path must match the suffix appended to the unlock base URL above, and the
        // body must be the same string passed to RequestBody.
        HashMap<String, String> headers = buildHeaders("/payment/v1/alipay_create_order", body);
        httpClient.post(url, requestBody, headers, order);
        return order;
    }

    /**
     * 仪表盘: 附带保存的辖区
     */
    public PlacesResponse fetchDashboard(Location location, String context) {
        final String url = "https://data.backend.example/dashboard";
        PlacesResponse response = new PlacesResponse();
        // Always sends the stored saved places. buildDashboardRequest adds nearby to scope only
        // when location is non-null, so a null location yields a scope of conf, standards and
        // saved_places.
        String body = buildDashboardRequest(location, buildSavedPlacesArray(), context);
        RequestBody requestBody = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/dashboard", body);
        httpClient.post(url, requestBody, headers, response);
        return response;
    }

    /**
     * 查询价格
     */
    public PriceResponse fetchPrice() {
        PriceResponse response = new PriceResponse();
        final String url = getUnlockBaseUrl() + "/payment/v1/price";
        // A GET has no body, so the signature covers only the path and its trailing newline.
        HashMap<String, String> headers = buildHeaders("/payment/v1/price", null);
        httpClient.get(url, headers, response, false);
        return response;
    }

    /**
     * 请求 device.php
     */
    public DeviceListResponse fetchDevice(String params) {
        DeviceListResponse response = new DeviceListResponse();
        // params is posted as given, and the same string is signed, so the caller owns its format.
        String url = "https://app-appliance.backend.example/device.php";
        RequestBody requestBody = RequestBody.create(jsonType, params);
        HashMap<String, String> headers = buildHeaders("/device.php", params);
        httpClient.post(url, requestBody, headers, response);
        return response;
    }

    /**
     * 获取设备信息、最新数据、健康建议及设备功能
     */
    public DeviceDetail fetchAppliance(DeviceDetail applianceData) {
        final String url = "https://data.backend.example/appliance";
        // The four true flags give a scope of appliance_info, latest, health_advice and
        // appliance_capabilities; the null history argument keeps history and scope_params out.
        String body = buildApplianceRequest(applianceData.device, true, true, true, true, null);
        // The status is set to 1001 before the post, on the same object that is then handed to the
        // client and returned.
        applianceData.setStatus(1001);
        RequestBody b = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/appliance", body);
        httpClient.post(url, b, headers, applianceData);
        return applianceData;
    }

    /**
     * 设备历史数据
     */
    public DeviceDetail fetchApplianceHistory(DeviceDetail applianceData, ChartRequestBean bean) {
        // Same shape as fetchHistory, but it names the appliance by device_id and access_key
        // instead of place_id and sends one history field built from bean.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_info", buildUserInfo());
            jsonObject.put("context", "app");
            jsonObject.put("app_type", "BravoTia");
            jsonObject.put("device_id", applianceData.device.deviceId);
            jsonObject.put("access_key", applianceData.device.accessKey);

            JSONArray scope = new JSONArray();
            scope.put("history");
            jsonObject.put("scope", scope);

            JSONArray fields = new JSONArray();
            fields.put(bean.toJson());

            JSONObject history = new JSONObject();
            history.put("fields", fields);

            JSONObject scopeParams = new JSONObject();
            scopeParams.put("history", history);
            jsonObject.put("scope_params", scopeParams);

            String body = jsonObject.toString();
            // Status and post sit inside the try, so an exception while building, such as a null
            // bean, means no request is sent and the status is left as it was.
            applianceData.setStatus(1001);
            final String url = "https://data.backend.example/appliance";
            RequestBody b = RequestBody.create(jsonType, body);
            HashMap<String, String> headers = buildHeaders("/appliance", body);
            httpClient.post(url, b, headers, applianceData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return applianceData;
    }

    /**
     * 获取设备信息
     */
    public DeviceBean fetchApplianceInfo(DeviceBean bean) {
        final String url = "https://data.backend.example/appliance";
        // Only the appliance_info flag is true, so scope holds just that entry.
        String body = buildApplianceRequest(bean, true, false, false, false, null);
        bean.setStatus(1001);
        RequestBody b = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/appliance", body);
        httpClient.post(url, b, headers, bean);
        return bean;
    }

    /**
     * 搜索辖区
     */
    public PlacesResponse2 searchPlaces(String content, PlacesResponse2.PlaceFilter listener) {
        PlacesResponse2 response = new PlacesResponse2(listener);
        final String lang = language;
        // content and lang are joined into the query string as they are, while sendVerifyEmail
        // passes its value through ViewUtils.encode first. Only the bare path is signed.
        httpClient.get("https://data.backend.example/place_search?lang=" + lang + "&content=" + content,
                buildHeaders("/place_search", null), response, false);
        return response;
    }

    /**
     * 获取设备信息及最新数据
     */
    public DeviceInfoResponse fetchApplianceLatest(DeviceBean bean) {
        // Flags give a scope of appliance_info and latest; the result goes into a new
        // DeviceInfoResponse rather than into bean.
        String body = buildApplianceRequest(bean, true, true, false, false, null);
        DeviceInfoResponse response = new DeviceInfoResponse();
        final String url = "https://data.backend.example/appliance";
        RequestBody b = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/appliance", body);
        httpClient.post(url, b, headers, response);
        return response;
    }

    /**
     * 邮箱登录
     */
    public AccountBean emailLogin(String email, String pass) {
        final String url = "https://sync.backend.example/email/login";
        JSONObject requestJson = new JSONObject();
        // A building error is logged and the request is still sent with whatever keys were set
        // before the failure.
        try {
            JSONArray deviceList = buildDeviceList();
            JSONArray savedPlaces = buildSavedPlacesArray();
            if (deviceList != null) {
                requestJson.put("device_list", deviceList);
            }
            if (savedPlaces != null) {
                requestJson.put("saved_places", savedPlaces);
            }

            requestJson.put("user_info", buildUserInfo());
            requestJson.put("context", "app");
            requestJson.put("app_type", "BravoTia");
            requestJson.put("email", email);
            requestJson.put("password", pass);
            requestJson.put("device_id", deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // email is set before the post, and the same bean is handed to the client and returned.
        AccountBean account = new AccountBean();
        account.email = email;
        String body = requestJson.toString();
        RequestBody b = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/email/login", body);
        httpClient.post(url, b, headers, account);
        return account;
    }

    /**
     * 修改密码
     */
    public ErrorNumResponse changePassword(String email, String oldPass, String newPass) {
        final String url = "https://sync.backend.example/change_password";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("old_password", oldPass);
            jsonObject.put("new_password", newPass);
            // Unlike the login and register bodies, this one carries no device_list or
            // saved_places.
            jsonObject.put("user_info", buildUserInfo());
            jsonObject.put("context", "app");
            jsonObject.put("app_type", "BravoTia");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ErrorNumResponse result = new ErrorNumResponse();
        String body = jsonObject.toString();
        RequestBody b = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/change_password", body);
        httpClient.post(url, b, headers, result);
        return result;
    }

    /**
     * 邮箱注册
     */
    public AccountBean emailRegister(String email, String pass, String nickname) {
        final String url = "https://sync.backend.example/email/register";
        JSONObject jsonObject = new JSONObject();
        try {
            // Register carries the same device and place lists as login, plus lang and name.
            JSONArray deviceList = buildDeviceList();
            JSONArray savedPlaces = buildSavedPlacesArray();

            if (deviceList != null) {
                jsonObject.put("device_list", deviceList);
            }
            if (savedPlaces != null) {
                jsonObject.put("saved_places", savedPlaces);
            }
            jsonObject.put("user_info", buildUserInfo());
            jsonObject.put("context", "app");
            jsonObject.put("app_type", "BravoTia");
            jsonObject.put("device_id", deviceId);
            jsonObject.put("lang", language);
            jsonObject.put("email", email);
            jsonObject.put("password", pass);
            jsonObject.put("name", nickname);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AccountBean account = new AccountBean();
        String body = jsonObject.toString();
        RequestBody b = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/email/register", body);
        httpClient.post(url, b, headers, account);
        // These two assignments run after post returns, so the returned bean holds this email and
        // account type whatever the post wrote into it.
        account.email = email;
        account.accountType = "email";// 注册类型
        return account;
    }

    /**
     * 发送邮箱验证
     */
    public ErrorNumResponse sendVerifyEmail(String email) {
        final String lang = language;
        // Encoded before it is placed in the query string, while lang is appended as it is.
        email = ViewUtils.encode(email);
        String url = "https://sync.backend.example/email/send_verify_email?lang=" + lang + "&email=" + email;
        HashMap<String, String> headers = buildHeaders("/email/send_verify_email", null);
        ErrorNumResponse response = new ErrorNumResponse();
        httpClient.get(url, headers, response, false);
        return response;
    }

    /**
     * 第三方登录
     */
    public AccountBean oauthLogin(SocialAccount huser) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray deviceList = buildDeviceList();
            JSONArray savedPlaces = buildSavedPlacesArray();

            // account_type comes from the social account's source, and oauth_info from its
            // toAuthJson.
            jsonObject.put("account_type", huser.source);
            jsonObject.put("oauth_info", huser.toAuthJson());
            jsonObject.put("device_id", deviceId);
            jsonObject.put("context", "app");
            jsonObject.put("app_type", "BravoTia");
            jsonObject.put("user_info", buildUserInfo());

            if (deviceList != null) {
                jsonObject.put("device_list", deviceList);
            }
            if (savedPlaces != null) {
                jsonObject.put("saved_places", savedPlaces);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = jsonObject.toString();
        final String url = "https://sync.backend.example/oauth2/login";
        RequestBody requestBody = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/oauth2/login", body);
        AccountBean account = new AccountBean();
        httpClient.post(url, requestBody, headers, account);
        return account;
    }

    /**
     * 第三方退出账号
     */
    public BaseResponse oauthLogout(String token) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray deviceList = buildDeviceList();
            JSONArray savedPlaces = buildSavedPlacesArray();

            // The token identifies the session to end. A building error still leads to a post of
            // the partial body.
            jsonObject.put("token", token);
            jsonObject.put("context", "app");
            jsonObject.put("app_type", "BravoTia");
            jsonObject.put("user_info", buildUserInfo());

            if (deviceList != null) {
                jsonObject.put("device_list", deviceList);
            }
            if (savedPlaces != null) {
                jsonObject.put("saved_places", savedPlaces);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String body = jsonObject.toString();
        final String url = "https://sync.backend.example/oauth2/logout";
        RequestBody requestBody = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/oauth2/logout", body);
        ErrorNumResponse response = new ErrorNumResponse();
        httpClient.post(url, requestBody, headers, response);
        return response;
    }

    /**
     * Rest Password
     */
    public ErrorNumResponse sendResetPasswordEmail(String email) {
        // 请求参数
        JSONObject jsonObject = new JSONObject();
        // lang is included so the body carries the client's language alongside the email.
        try {
            jsonObject.put("email", email);
            jsonObject.put("lang", language);
            jsonObject.put("user_info", buildUserInfo());
            jsonObject.put("context", "app");
            jsonObject.put("app_type", "BravoTia");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String body = jsonObject.toString();
        final String url = "https://sync.backend.example/send_reset_password_email";
        RequestBody b = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/send_reset_password_email", body);
        ErrorNumResponse result = new ErrorNumResponse();
        httpClient.post(url, b, headers, result);
        return result;
    }

    /**
     * 更新account的配置至云端
     */
    public BaseResponse uploadConfig(AccountBean account) {
        // The result is an ErrorNumResponse typed as its BaseResponse parent, so the caller sees
        // only the base view.
        BaseResponse result = new ErrorNumResponse();
        String body = buildAccountRequest(account);
        // No body means nothing is sent: the result gets status 1001 and is returned at once.
        if (body == null) {
            result.setStatus(1001);
            return result;
        }
        final String url = "https://sync.backend.example/set_config";
        RequestBody b = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/set_config", body);
        httpClient.post(url, b, headers, result);
        return result;
    }

    /**
     * 直接请求指定url
     */
    public PairChecklistResponse fetchRaw(String params) {
        // params is treated as the full URL and fetched with getRaw; no signature headers are
        // sent.
        PairChecklistResponse response = new PairChecklistResponse();
        httpClient.getRaw(params, response, false);
        return response;
    }

    /**
     * 获取account的配置至云端
     */
    public AccountBean getConfigByToken(String token, String platform) {
        // The token is sent through buildConfigRequest, and the response goes into a new
        // AccountBean built for the given platform.
        AccountBean account = new AccountBean(platform);
        String body = buildConfigRequest(token);
        final String url = "https://sync.backend.example/get_config";
        RequestBody b = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/get_config", body);
        httpClient.post(url, b, headers, account);
        return account;
    }

    /**
     * 获取account的配置至云端
     */
    public AccountBean getConfig(AccountBean account) {
        // A null account returns null without a request; otherwise the config is written into the
        // caller's own bean.
        if (account == null) return null;
        String body = buildConfigRequest(account.getLoginToken());
        final String url = "https://sync.backend.example/get_config";
        RequestBody b = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/get_config", body);
        httpClient.post(url, b, headers, account);
        return account;
    }

    /**
     * 删除云端的account信息
     */
    public BaseResponse deleteAccount(String token) {
        // The post is inside the try, so a JSON error here means no request is made and an
        // untouched response is returned.
        ErrorNumResponse response = new ErrorNumResponse();
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("context", "app");
            json.put("app_type", "BravoTia");
            json.put("user_info", buildUserInfo());

            final String body = json.toString();
            final String url = "https://sync.backend.example/del_account_by_token";
            RequestBody requestBody = RequestBody.create(jsonType, body);
            HashMap<String, String> headers = buildHeaders("/del_account_by_token", body);
            httpClient.post(url, requestBody, headers, response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * 获取排名
     */
    public PlaceDetailResponse fetchRank(String id, ChartRequestBean bean, String count, String order) {
        final String url = "https://data.backend.example/rank";
        PlaceDetailResponse response = new PlaceDetailResponse();
        // Non-null placeId and bean are added as place_id and field; range and order are always
        // put, so a null value drops that key.
        String content = buildRankRequest(id, bean, count, order);
        HashMap<String, String> headers = buildHeaders("/rank", content);
        RequestBody requestBody = RequestBody.create(jsonType, content);
        httpClient.post(url, requestBody, headers, response);
        return response;
    }

    /**
     * 订阅设备数据
     */
    public ErrorCodeResponse followDevice(String id, String reason) {
        ErrorCodeResponse response = new ErrorCodeResponse();
        String params = buildFollowRequest(id, reason);
        // An empty or null body returns the fresh response without any network call.
        if (TextUtils.isEmpty(params)) return response;
        final String url = "https://app-appliance.backend.example/follow.php";
        RequestBody b = RequestBody.create(jsonType, params);
        HashMap<String, String> headers = buildHeaders("/follow.php", params);
        httpClient.post(url, b, headers, response);
        return response;
    }

    /**
     * 验证支付
     */
    public PaymentCheckResponse checkPayment(String udid) {
        // The check body is built the same way as the order body, with udid and verify but no
        // code.
        PaymentCheckResponse response = new PaymentCheckResponse();

        // 验证支付请求中的body
        String body = buildPaymentBody(null, udid);
        // 请求服务器完整url
        final String url = getUnlockBaseUrl() + "/payment/v1/check";
        RequestBody requestBody = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/payment/v1/check", body);
        httpClient.post(url, requestBody, headers, response);
        return response;
    }

    /**
     * 解除锁定
     */
    public UnlockResponse unlockPayment(String code, String udid) {
        // Unlike order and check, this body includes the unlock code whenever it is non-null.
        String body = buildPaymentBody(code, udid);
        UnlockResponse accountData = new UnlockResponse();
        final String url = getUnlockBaseUrl() + "/payment/v1/unlock";
        RequestBody requestBody = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/payment/v1/unlock", body);
        httpClient.post(url, requestBody, headers, accountData);
        return accountData;
    }

    /**
     * 详情页面
     */
    public AirReport fetchDetailWithReadings(String id, String context, ArrayList<ReadingBean> list) {
        final String url = "https://data.backend.example/detail";
        AirReport response = new AirReport();
        // The scope always names place, latest, subordinate_places, health_advice, history and
        // forecast; the readings list only shapes scope_params.
        String content = buildDetailRequest(id, context, list);
        HashMap<String, String> headers = buildHeaders("/detail", content);
        RequestBody requestBody = RequestBody.create(jsonType, content);
        httpClient.post(url, requestBody, headers, response);
        return response;
    }

    /**
     * 健康建议
     */
    public AirReport fetchHealthDetail(String id) {
        final String url = "https://data.backend.example/detail";
        AirReport response = new AirReport();
        // The scope here is only health_advice, sent to the same detail path used by
        // fetchDetailWithReadings.
        try {
            JSONObject params = new JSONObject();
            params.put("user_info", buildUserInfo());
            params.put("context", "app");
            params.put("app_type", "BravoTia");

            params.put("place_id", id);
            JSONArray scope = new JSONArray();
            scope.put("health_advice");
            params.put("scope", scope);

            String content = params.toString();
            HashMap<String, String> headers = buildHeaders("/detail", content);
            RequestBody requestBody = RequestBody.create(jsonType, content);
            httpClient.post(url, requestBody, headers, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * 历史数据
     */
    public HistoryResponse2 fetchHistory(String id, ChartRequestBean bean) {
        // A null bean makes bean.toJson throw inside the try. The error is logged and the body
        // posted below holds every key set up to that point.
        JSONObject params = new JSONObject();
        try {
            params.put("user_info", buildUserInfo());
            params.put("context", "app");
            params.put("app_type", "BravoTia");
            params.put("place_id", id);
            JSONArray scope = new JSONArray();
            scope.put("history");
            params.put("scope", scope);

            JSONArray fields = new JSONArray();
            fields.put(bean.toJson());

            JSONObject history = new JSONObject();
            history.put("fields", fields);

            JSONObject scopeParams = new JSONObject();
            scopeParams.put("history", history);
            params.put("scope_params", scopeParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Serialized outside the try, so it is posted even when building failed.
        final String content = params.toString();
        // 请求服务器完整url
        String url = "https://data.backend.example/detail";
        HistoryResponse2 history = new HistoryResponse2();
        HashMap<String, String> headers = buildHeaders("/detail", content);

        RequestBody requestBody = RequestBody.create(jsonType, content);
        httpClient.post(url, requestBody, headers, history);

        return history;
    }

    /**
     * 获取设备更多信息: meta
     */
    public DeviceMetaResponse fetchDeviceMeta(JSONObject kv) {
        // The single kv object is wrapped as a one-element devices array.
        DeviceMetaResponse metaBean = new DeviceMetaResponse();
        try {
            JSONObject json = new JSONObject();
            json.put("user_info", buildUserInfo());
            json.put("context", "app");
            json.put("app_type", "BravoTia");

            JSONArray devices = new JSONArray();
            devices.put(kv);
            json.put("devices", devices);

            String params = json.toString();
            final String url = "https://data.backend.example/device_meta";
            RequestBody body = RequestBody.create(jsonType, params);
            HashMap<String, String> headers = buildHeaders("/device_meta", params);
            httpClient.post(url, body, headers, metaBean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return metaBean;
    }

    /***
     * 获取配置: 空气指数和设备
     */
    public AppConfig fetchConf(String context, ArrayList<String> orphanList) {
        String content = buildConfRequest(context, orphanList);
        // The response is written into the shared AppConfig instance, so every holder of that
        // instance sees the new config.
        AppConfig config = AppConfig.getInstance();
        final String url = "https://data.backend.example/conf";
        HashMap<String, String> headers = buildHeaders("/conf", content);

        RequestBody body = RequestBody.create(jsonType, content);
        httpClient.post(url, body, headers, config);
        return config;
    }

    /**
     * 热力图
     */
    public PiecesResponse fetchHeatmap(double[] xy, String key) {
        // xy must hold four numbers read as lat, lon, lat, lon; fewer than four makes the index
        // access throw inside the try, and the partial body is still posted.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray deviceList = buildDeviceList();
            JSONArray savedPlaces = buildSavedPlacesArray();
            if (deviceList != null) jsonObject.put("device_list", deviceList);
            if (savedPlaces != null) jsonObject.put("saved_places", savedPlaces);
            jsonObject.put("user_info", buildUserInfo());

            JSONObject northEast = new JSONObject();
            northEast.put("lat", xy[0]);
            northEast.put("lon", xy[1]);
            JSONObject southWest = new JSONObject();
            southWest.put("lat", xy[2]);
            southWest.put("lon", xy[3]);

            // preferred standard id from App goes alongside the pollutant key; a null id drops the
            // standard key.
            jsonObject.put("pollutant", key);// 请求空气指标键：pm25, pm10......
            String standardId = App.Companion.getInstance().getSelectedId();
            jsonObject.put("standard", standardId);
            // The first pair of xy is sent under south_west and the second pair under north_east.
            jsonObject.put("south_west", northEast);
            jsonObject.put("north_east", southWest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 请求服务器完整url
        final String url = "https://data.backend.example/heatmap";
        PiecesResponse history = new PiecesResponse();
        final String body = jsonObject.toString();
        RequestBody r = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/heatmap", body);
        httpClient.post(url, r, headers, history);
        return history;
    }

    /**
     * 历史信息
     */
    public HistoryResponse fetchMap(ArrayList<ChartRequestBean> list, double[] xy) {
        HistoryResponse response = new HistoryResponse();
        // History fields come from list; with a null or empty list, buildMapRequest leaves
        // scope_params out.
        String body = buildMapRequest(list, xy);
        final String url = "https://data.backend.example/map";
        RequestBody r = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/map", body);
        httpClient.post(url, r, headers, response);
        return response;
    }

    /**
     * Fetch PM25 data: latest.
     */
    public MapResponse fetchLatestMap(double[] xy) {
        MapResponse latest = new MapResponse();
        // The scope is place and latest, with the stored devices and saved places added when
        // present.
        String params = buildLatestMapRequest(xy);

        final String url = "https://data.backend.example/map";
        RequestBody r = RequestBody.create(jsonType, params);
        HashMap<String, String> headers = buildHeaders("/map", params);
        httpClient.post(url, r, headers, latest);
        return latest;
    }

    /**
     * 首页仪表盘，不带保存的辖区
     */
    public HomeResponse fetchDashboardWithoutPlaces(Location location, String context) {
        HomeResponse response = new HomeResponse();
        // Passing null places keeps saved_places out of both the body and the scope.
        final String body = buildDashboardRequest(location, null, context);
        final String url = "https://data.backend.example/dashboard";
        RequestBody r = RequestBody.create(jsonType, body);
        HashMap<String, String> headers = buildHeaders("/dashboard", body);
        httpClient.post(url, r, headers, response);
        return response;
    }

    /**
     * 小部件: 附近城市列表
     */
    public NearbyResponse fetchNearbyWidget() {
        // Uses the widget context and no device or place lists.
        NearbyResponse response = new NearbyResponse();
        String params;
        try {
            JSONArray scope = new JSONArray();

            App app = App.Companion.getInstance();
            Location location = app.getLastLocation();
            if (location != null) {
                // Without a last known location the scope array is sent empty.
                scope.put("nearby");
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_info", buildUserInfo());
            jsonObject.put("context", "widget");
            jsonObject.put("app_type", "BravoTia");
            jsonObject.put("scope", scope);

            params = jsonObject.toString();
            final String url = "https://data.backend.example/dashboard";
            RequestBody body = RequestBody.create(jsonType, params);
            HashMap<String, String> headers = buildHeaders("/dashboard", params);
            httpClient.post(url, body, headers, response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * 获取单个辖区的仪表盘
     */
    public NearbyResponse fetchWidgetDashboard(String placeId) {
        // Sends a single place id as saved_places rather than the stored list, under the widget
        // context.
        String params = buildPlaceRequest(placeId, "widget");
        NearbyResponse response = new NearbyResponse();
        final String url = "https://data.backend.example/dashboard";
        RequestBody body = RequestBody.create(jsonType, params);
        HashMap<String, String> headers = buildHeaders("/dashboard", params);
        httpClient.post(url, body, headers, response);
        return response;
    }

    /**
     * 小部件: 单个辖区的最新数据及预测
     */
    public AirQualityDetail fetchWidgetDetail(String id) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject userInfo = buildUserInfo();
            // Checked here, so a failed user_info block leaves the key out before the rest of the
            // body is built.
            if (userInfo != null) {
                jsonObject.put("user_info", userInfo);
            }
            jsonObject.put("context", "widget");
            jsonObject.put("app_type", "BravoTia");
            jsonObject.put("place_id", id);

            JSONArray scope = new JSONArray();
            scope.put("place");
            scope.put("latest");
            scope.put("forecast");
            jsonObject.put("scope", scope);

            JSONArray fields = new JSONArray();
            // Both forecast field helpers are called with null, and their JSON becomes the two
            // forecast fields.
            fields.put(ChartRequestBean.primaryForecastField(null).toJson());
            fields.put(ChartRequestBean.secondaryForecastField(null).toJson());

            JSONObject forecast = new JSONObject();
            forecast.put("fields", fields);

            JSONObject scopeParams = new JSONObject();
            scopeParams.put("forecast", forecast);
            jsonObject.put("scope_params", scopeParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AirQualityDetail report = new AirQualityDetail();
        final String params = jsonObject.toString();
        final String url = "https://data.backend.example/detail";
        RequestBody body = RequestBody.create(jsonType, params);
        HashMap<String, String> headers = buildHeaders("/detail", params);
        httpClient.post(url, body, headers, report);
        return report;
    }

    /**
     * 获取天气
     */
    public WeatherResponse fetchWeather(String id, boolean forecastWeather) {
        // The convenience form simply supplies a new WeatherResponse to the generic overload.
        return fetchWeather(id, forecastWeather, new WeatherResponse());
    }

    /** The same request, read by the given response (the older screens read it their way). */
    public <T extends BaseResponse> T fetchWeather(String id, boolean forecastWeather, T response) {
        // Any BaseResponse subtype can receive the same weather request; the object passed in is
        // filled and returned, keeping its static type.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject userInfo = buildUserInfo();
            if (userInfo != null) {
                jsonObject.put("user_info", userInfo);
            }

            jsonObject.put("context", "app");
            jsonObject.put("app_type", "BravoTia");
            jsonObject.put("place_id", id);

            JSONArray scope = new JSONArray();
            scope.put("latest");
            // 请求预测天气数据
            if (forecastWeather) {
                scope.put("forecast");
            }
            jsonObject.put("scope", scope);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String params = jsonObject.toString();
        // 请求服务器完整url
        final String url = "https://data.backend.example/weather";
        HashMap<String, String> headers = buildHeaders("/weather", params);
        RequestBody body = RequestBody.create(jsonType, params);
        httpClient.post(url, body, headers, response);
        return response;
    }

    /**
     * 辖区列表
     */
    public PlacesResponse2 fetchPlaces(String placeId) {
        // placeId and preferred_standard are appended only when non-empty, so the shortest URL
        // carries lang alone.
        PlacesResponse2 response = new PlacesResponse2();
        StringBuilder builder = new StringBuilder();
        builder.append("https://data.backend.example");
        builder.append("/places");
        builder.append("?lang=");
        builder.append(language);
        if (!TextUtils.isEmpty(placeId)) {
            builder.append("&place_id=");
            builder.append(placeId);
        }
        String standard = App.Companion.getInstance().getSelectedId();
        if (!TextUtils.isEmpty(standard)) {
            builder.append("&preferred_standard=");
            builder.append(standard);
        }
        // The signature covers only "/places" and its trailing newline, not the query parameters
        // added above.
        httpClient.get(builder.toString(), buildHeaders("/places", null), response, false);
        return response;
    }

    /**
     * The older screens' city list: hot cities, provinces and their cities with stations.
     */
    public CityData fetchCityList() {
        CityData response = new CityData();
        // lang is the only query parameter; the value read in the constructor is used.
        httpClient.get("https://data.backend.example/city_list?lang=" + language, buildHeaders("/city_list", null), response, false);
        return response;
    }

    /** A city's bulletins for the older main screen. */
    public BulletinItem fetchBulletins(String city) {
        BulletinItem response = new BulletinItem();
        // city is appended as it is, without encoding.
        httpClient.get("https://data.backend.example/bulletins?city=" + city + "&lang=" + language, buildHeaders("/bulletins", null), response, false);
        return response;
    }

    /** The older rank page's month and year rankings. */
    public RankResult fetchCityRank() {
        RankResult response = new RankResult();
        // Only lang is sent; the month and year rankings come back in one RankResult.
        httpClient.get("https://data.backend.example/city_rank?lang=" + language, buildHeaders("/city_rank", null), response, false);
        return response;
    }

    /**
     * 仪表盘：保存的辖区，不含附近
     */
    public PlacesResponse fetchDashboardByPlace(String context) {
        PlacesResponse response = new PlacesResponse();
        // A null location keeps nearby out of the scope, leaving conf, standards and saved_places
        // when places are stored.
        String params = buildDashboardRequest(null, buildSavedPlacesArray(), context);
        final String url = "https://data.backend.example/dashboard";
        RequestBody body = RequestBody.create(jsonType, params);
        HashMap<String, String> headers = buildHeaders("/dashboard", params);
        httpClient.post(url, body, headers, response);
        return response;
    }

    /**
     * 获取标准列表
     */
    public StandardConfig fetchStandards() {
        final String lang = language;
        // Like fetchConf, this fills the shared StandardConfig instance rather than a new object.
        final StandardConfig standardConfig = StandardConfig.getInstance();
        final String url = "https://data.backend.example/standard?lang=" + lang;
        HashMap<String, String> headers = buildHeaders("/standard", null);
        httpClient.get(url, headers, standardConfig, false);
        return standardConfig;
    }

    /**
     * Feed 黑名单
     */
    public BlockRules fetchFeedsFilter() {
        BlockRules bean = new BlockRules();
        try {
            JSONArray deviceList = buildDeviceList();
            JSONArray savedPlaces = buildSavedPlacesArray();
            JSONObject params = new JSONObject();
            if (deviceList != null) {
                params.put("device_list", deviceList);
            }
            if (savedPlaces != null) {
                params.put("saved_places", savedPlaces);
            }
            params.put("user_info", buildUserInfo());
            params.put("context", "app");
            params.put("app_type", "BravoTia");

            final String url = "https://feeds.backend.example/feeds/zmt_filter";
            final String body = params.toString();
            // Feed endpoints are given the cached Authorization value instead of the signed x-am
            // headers.
            HashMap<String, String> headers = getAuthHeaders();
            RequestBody requestBody = RequestBody.create(jsonType, body);
            httpClient.post(url, requestBody, headers, bean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * pageIndex and pageSize are passed through unchanged; the rest of the body matches
     * fetchFeedsFilter.
     */
    public FeedsResponse fetchFeeds(int pageIndex, int pageSize) {
        FeedsResponse response = new FeedsResponse();
        String params;
        try {
            JSONArray deviceList = buildDeviceList();
            JSONArray savedPlaces = buildSavedPlacesArray();

            JSONObject jsonObject = new JSONObject();
            if (deviceList != null) {
                jsonObject.put("device_list", deviceList);
            }
            if (savedPlaces != null) {
                jsonObject.put("saved_places", savedPlaces);
            }
            jsonObject.put("user_info", buildUserInfo());
            jsonObject.put("context", "app");
            jsonObject.put("app_type", "BravoTia");

            jsonObject.put("page_index", pageIndex);
            jsonObject.put("page_size", pageSize);

            params = jsonObject.toString();
            final String url = "https://feeds.backend.example/feeds";
            RequestBody body = RequestBody.create(jsonType, params);
            HashMap<String, String> headers = getAuthHeaders();
            httpClient.post(url, body, headers, response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    public AdsResponse requestBanner() {
        try {
            JSONObject object = new JSONObject();
            object.put("version", 1);
            // A new random id is made for each ad request.
            String bid = DeviceIdProvider.randomId();
            object.put("bid", bid);
            object.put("request_type", 0);
            JSONArray imp = buildBannerImp();
            object.put("imp", imp);
            JSONObject device = buildBidDevice();
            object.put("device", device);
            AdsResponse response = new AdsResponse();
            adClient.post("", RequestBody.create(jsonType, object.toString()), response);
            return response;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSON error returns null rather than an empty response, so callers must check for null.
        return null;
    }

    /**
     * size supplies the slot width and height directly, in whatever units the caller measured.
     */
    public AdsResponse requestInterstitial(Point size) {
        try {
            JSONObject object = new JSONObject();
            object.put("version", 1);
            String bid = DeviceIdProvider.randomId();
            object.put("bid", bid);
            object.put("request_type", 0);

            JSONArray imp = buildInterstitialImp(size);
            object.put("imp", imp);
            JSONObject device = buildBidDevice();
            object.put("device", device);
            AdsResponse response = new AdsResponse();
            adClient.post("", RequestBody.create(jsonType, object.toString()), response);
            return response;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public PlacesResponse fetchDashboardApp(String placeId) {
        // Same as fetchWidgetDashboard but under the app context, with the result read as
        // PlacesResponse.
        String params = buildPlaceRequest(placeId, "app");
        PlacesResponse response = new PlacesResponse();
        final String url = "https://data.backend.example/dashboard";
        RequestBody body = RequestBody.create(jsonType, params);
        HashMap<String, String> headers = buildHeaders("/dashboard", params);
        httpClient.post(url, body, headers, response);
        return response;
    }

    public BidResponse requestSplash(LatestBean latest) {
        try {
            JSONObject imp = buildBannerFormat();
            // Both splash methods differ only in the slot object; sendBidRequest builds the rest.
            return sendBidRequest(latest, imp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public BidResponse requestSplashWithSize(LatestBean latest, Point size) {
        try {
            JSONObject imp = buildSplashFormat(size);
            return sendBidRequest(latest, imp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ErrorResponse registerPush(
            String deviceToken, boolean report, boolean health,
            ArrayList<PlaceSubscription> placeSubscriptions,
            ArrayList<PlaceSubscription> applianceSubscriptions) {

        ErrorResponse apns = new ErrorResponse();
        // The register body filters the subscription lists before sending; see
        // buildRegisterRequest.
        String content = buildRegisterRequest(deviceToken, report, health, placeSubscriptions, applianceSubscriptions);

        final String url = "https://push.backend.example/register";
        RequestBody requestBody = RequestBody.create(jsonType, content);
        HashMap<String, String> headers = buildHeaders("/register", content);
        httpClient.post(url, requestBody, headers, apns);
        return apns;
    }

    /**
     * 请求 info.php
     */
    public DeviceResponse fetchDeviceInfo(String params) {
        DeviceResponse response = new DeviceResponse();
        String url = "https://app-appliance.backend.example/info.php";
        RequestBody requestBody = RequestBody.create(jsonType, params);
        HashMap<String, String> headers = buildHeaders("/info.php", params);
        httpClient.post(url, requestBody, headers, response);
        return response;
    }

    public TimeIdResponse setDeviceSetting(String deviceId) {
        TimeIdResponse response = new TimeIdResponse();
        // A null or empty id returns the fresh response without any request.
        if (TextUtils.isEmpty(deviceId)) return response;
        // All colons are stripped, so "AA:BB:CC" becomes "AABBCC" before it is placed in the mac
        // field.
        if (deviceId.contains(":")) {
            deviceId = deviceId.replaceAll(":", "");
        }
        // Only mac is filled; the other form fields are sent with empty values.
        String body = String.format("email=&lat=&lng=&mac=%s&name=living room&noap=&sp=", deviceId);
        RequestBody req = RequestBody.create(formType, body);
        adClient.post("http://www.origins-china.cn:8080/topdata/setting", req, response);
        return response;
    }

    /**
     * verify is derived from udid by ViewUtils.verifyCode, so the pair always travels together;
     * code is added only when non-null.
     */
    private String buildPaymentBody(String code, String udid) {
        JSONObject json = new JSONObject();
        try {
            if (code != null) {
                json.put("code", code);
            }
            json.put("udid", udid);
            json.put("verify", ViewUtils.verifyCode(udid));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Assembles the bid request from four parts: the slot wrapped by buildImpArray, the fixed app
     * block, device details and the readings ext. Each call gets a new random id.
     */
    private BidResponse sendBidRequest(LatestBean latest, JSONObject imp) throws JSONException {
        JSONObject object = new JSONObject();
        String bid = DeviceIdProvider.randomId();
        object.put("id", bid);
        object.put("secure", 0);
        JSONArray imps = buildImpArray(imp);

        object.put("imp", imps);

        JSONObject app = buildAppInfo();
        object.put("app", app);

        JSONObject device = buildDeviceInfo();
        object.put("device", device);

        JSONObject ext = buildReadingsExt(latest);
        object.put("ext", ext);

        BidResponse ads = new BidResponse();
        adClient.post("http://zykq.dmrtb.com/zykq/bid", RequestBody.create(jsonType, object.toString()), ads);
        return ads;
    }

    /**
     * Fixed identity values; the ver literal must match the version sent in user_info.
     */
    private JSONObject buildAppInfo() throws JSONException {
        JSONObject app = new JSONObject();
        app.put("id", "com.galrilor.airindex");
        app.put("name", "Air Matters");
        app.put("bundle", "com.galrilor.airindex");
        app.put("ver", "4.7.4");
        return app;
    }

    /**
     * geo is created only when a last location exists and is otherwise left out.
     */
    private JSONObject buildDeviceInfo() throws JSONException {
        App app = App.Companion.getInstance();
        JSONObject geo = null;
        Location location = app.getLastLocation();
        if (location != null) {
            geo = new JSONObject();
            geo.put("lon", location.getLongitude());
            geo.put("lat", location.getLatitude());
        }

        JSONObject json = new JSONObject();
        json.put("ua", userAgent);
        if (geo != null) {
            json.put("geo", geo);
        }
        json.put("make", Build.BRAND);
        json.put("model", Build.MODEL);
        json.put("os", "Android");

        json.put("network", InterstitialAdController.getNetworkType(context));
        // Putting null removes the name in org.json, so this body never contains an imei key.
        json.put("imei", null);
        json.put("androidid", ViewUtils.getAndroidId(context));

        return json;
    }

    /**
     * Returns an empty object when latest is null or has neither readings nor weather.
     */
    private JSONObject buildReadingsExt(LatestBean latest) throws JSONException {
        JSONObject json = new JSONObject();
        if (latest != null && (latest.readings != null || latest.weather != null)) {
            JSONObject pollutantsrate = null;
            ArrayList<ReadingBean> list = latest.readings;
            if (!ViewUtils.isEmpty(list)) {// 不是空，添加
                pollutantsrate = new JSONObject();
                for (ReadingBean reading : list) {
                    // An aqi reading is keyed by the selected standard id, and others by their
                    // kind. Readings aqi 42 and pm25 30 with standard S give {S:42,"pm25":30}. A
                    // repeated key keeps the last value.
                    if ("aqi".equals(reading.kind)) {
                        String selectedKey = App.Companion.getInstance().getSelectedId();
                        pollutantsrate.put(selectedKey, reading.value);
                    } else {
                        pollutantsrate.put(reading.kind, reading.value);
                    }
                }
            }
            if (latest.weather != null) {
                // Temperature and wind speed are turned into strings by concatenation, while
                // humidity is put as getHumidityValue returns it.
                json.put("temperature", latest.weather.tempC + "");
                json.put("humidity", latest.weather.getHumidityValue());
                json.put("windspeed", latest.weather.windKph + "");// 风速
            }
            if (pollutantsrate != null) {
                json.put("pollutantsrate", pollutantsrate);
            }
        }
        return json;
    }

    /**
     * 构建设备信息，获取机器特征码
     */
    private JSONObject buildBidDevice() throws JSONException {
        // Fills the device block for the banner and interstitial requests with location, screen
        // size, Android id, brand, model, user agent and network type.
        App app = App.Companion.getInstance();
        Location location = app.getLastLocation();
        Point size = ViewUtils.getScreenSize(context);
        JSONObject device = new JSONObject();
        if (location != null) {
            String lon = String.valueOf(location.getLongitude());
            device.put("len", lon);
            String lat = String.valueOf(location.getLatitude());
            device.put("lon", lat);
        }
        String id = ViewUtils.getAndroidId(context);
        device.put("anid", id);
        int dType = 32;
        device.put("type", dType);
        device.put("sw", size.x);
        device.put("sh", size.y);
        device.put("brand", Build.BRAND);
        device.put("model", Build.MODEL);
        device.put("ua", userAgent);
        int networkType = AdManager.getNetworkType(context);
        device.put("connectiontype", networkType);
        String version = "4.7.4";
        device.put("version", version);
        int screen_orientation = 1;
        device.put("screen_orientation", screen_orientation);
        return device;
    }

    /**
     * The same two content types are requested for both banner and interstitial slots.
     */
    private JSONArray buildCTypes() {
        JSONArray array = new JSONArray();
        array.put(1);
        array.put(3);
        return array;
    }

    private JSONArray buildBannerImp() throws JSONException {
        JSONArray imp = new JSONArray();
        JSONObject adInfo = new JSONObject();
        adInfo.put("space_id", "BravoTia-Banner-Android");
        adInfo.put("width", ViewUtils.getScreenWidth(context));
        // Density is rounded before multiplying, so a density of 2.75 rounds to 3 and gives a
        // height of 150.
        adInfo.put("height", Math.round(density) * 50);
        adInfo.put("ctype", buildCTypes());
        adInfo.put("min_cpm_price", 0);
        imp.put(adInfo);
        return imp;
    }

    private JSONArray buildInterstitialImp(Point size) throws JSONException {
        JSONArray imp = new JSONArray();

        JSONObject adInfo = new JSONObject();
        adInfo.put("space_id", "BravoTia-Interstitial-Android");
        adInfo.put("width", size.x);
        adInfo.put("height", size.y);
        adInfo.put("ctype", buildCTypes());
        adInfo.put("min_cpm_price", 0);
        imp.put(adInfo);
        return imp;
    }

    /**
     * The slot is wrapped twice: into an adslots array, then into one imp object with its own
     * random id and a bidfloor of 10, and that imp becomes the only array element.
     */
    private JSONArray buildImpArray(JSONObject imp) throws JSONException {
        JSONArray imps = new JSONArray();
        imps.put(imp);
        JSONObject _imp = new JSONObject();
        _imp.put("id", DeviceIdProvider.randomId());
        _imp.put("adslots", imps);
        _imp.put("bidfloor", 10);

        JSONArray result = new JSONArray();
        result.put(_imp);
        return result;
    }

    private JSONObject buildBannerFormat() throws JSONException {
        JSONArray cts = new JSONArray();
        cts.put("10001");
        cts.put("30001");
        JSONObject format = new JSONObject();
        format.put("width", ViewUtils.getScreenWidth(context));
        // Density is not rounded here, so a density of 2.75 gives a height of 137.5.
        format.put("height", 50 * density);
        format.put("templates", cts);
        return format;
    }

    /**
     * The size comes from the caller and is used as it is, with a single template entry.
     */
    private JSONObject buildSplashFormat(Point size) throws JSONException {
        JSONArray cts = new JSONArray();
        cts.put("20001");
        JSONObject format = new JSONObject();
        format.put("width", size.x);
        format.put("height", size.y);
        format.put("templates", cts);
        return format;
    }

    // Hourly: 按小时的数据
    private JSONObject buildHourlyScope(ReadingBean history, String time) throws JSONException {
        // start_time is written only when time is non-null; otherwise the field has no start.
        JSONObject field = new JSONObject();
        field.put("type", history.type);
        field.put("kind", history.kind);
        field.put("interval", "hourly");
        if (time != null) {
            field.put("start_time", time);
        }
        return field;
    }

    // Daily: 按天的数据
    private JSONObject buildDailyScope(ReadingBean history, String time) throws JSONException {
        // Same as the hourly field with a daily interval. buildDetailRequest always passes null,
        // so its forecast fields carry no start_time.
        JSONObject field = new JSONObject();
        field.put("type", history.type);
        field.put("kind", history.kind);
        field.put("interval", "daily");
        if (time != null) {
            field.put("start_time", time);
        }
        return field;
    }

    /**
     * 设备详情请求
     */
    private String buildApplianceRequest(
            DeviceBean applianceData, boolean useApplianceInfo, boolean useLatestField,
            boolean useHealthAdvice, boolean useApplianceCapabilities,
            ReadingBean pm25History) {

        // Body for the appliance endpoint. device_id and access_key come from the bean, so a null
        // bean throws inside the try and a body without those keys is returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_info", buildUserInfo());
            jsonObject.put("context", "app");
            jsonObject.put("app_type", "BravoTia");
            jsonObject.put("device_id", applianceData.deviceId);
            jsonObject.put("access_key", applianceData.accessKey);

            // The scope is built in a fixed order from the flags, so the same flags always give
            // the same array.
            JSONArray scope = new JSONArray();
            if (useApplianceInfo) {
                scope.put("appliance_info");
            }
            if (useLatestField) {
                scope.put("latest");
            }
            if (useHealthAdvice) {
                scope.put("health_advice");
            }
            if (useApplianceCapabilities) {
                scope.put("appliance_capabilities");
            }
            if (pm25History != null) {
                scope.put("history");
            }
            jsonObject.put("scope", scope);

            if (pm25History != null) {
                Calendar calendar = this.calendar;
                final long now = System.currentTimeMillis();
                calendar.setTimeInMillis(now - 2592000000L);// 30 天前
                String format = "";
                format = String.format(format, calendar, calendar);
                JSONArray fields = new JSONArray();
                JSONObject field = buildHourlyScope(pm25History, format);
                fields.put(field);

                JSONObject hours = new JSONObject();
                hours.put("fields", fields);

                JSONObject history = new JSONObject();
                history.put("history", hours);
                jsonObject.put("scope_params", history);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 地图请求: 辖区及历史信息
     */
    private String buildMapRequest(ArrayList<ChartRequestBean> params, double[] xy) {
        JSONObject jsonObject = new JSONObject();
        try {
            // xy must hold four numbers, lat and lon twice; the first pair goes under south_west
            // and the second under north_east.
            JSONObject northEast = new JSONObject();
            northEast.put("lat", xy[0]);
            northEast.put("lon", xy[1]);
            JSONObject southWest = new JSONObject();
            southWest.put("lat", xy[2]);
            southWest.put("lon", xy[3]);

            JSONArray scope = new JSONArray();
            scope.put("place");
            scope.put("history");

            jsonObject.put("context", "app");
            jsonObject.put("app_type", "BravoTia");
            jsonObject.put("south_west", northEast);
            jsonObject.put("north_east", southWest);
            jsonObject.put("user_info", buildUserInfo());
            jsonObject.put("scope", scope);

            // Each chart request becomes one history field. With no requests, scope still lists
            // history but scope_params is left out.
            if (!ViewUtils.isEmpty(params)) {
                // field
                JSONArray array = new JSONArray();
                for (ChartRequestBean item : params) {
                    JSONObject json = item.toJson();
                    array.put(json);
                }
                // history
                JSONObject history = new JSONObject();
                history.put("fields", array);
                // scope_params
                JSONObject scopeJson = new JSONObject();
                scopeJson.put("history", history);

                jsonObject.put("scope_params", scopeJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * B: 请求PM2.5最新数据
     */
    private String buildLatestMapRequest(double[] xy) {
        // Uses the same xy layout and key placement as buildMapRequest, with a scope of place and
        // latest.
        JSONObject params = new JSONObject();
        try {
            // 东北
            JSONObject northEast = new JSONObject();
            northEast.put("lat", xy[0]);
            northEast.put("lon", xy[1]);
            // 西南
            JSONObject southWest = new JSONObject();
            southWest.put("lat", xy[2]);
            southWest.put("lon", xy[3]);
            // Scope
            JSONArray scope = new JSONArray();
            scope.put("place");
            scope.put("latest");

            params.put("context", "app");
            params.put("app_type", "BravoTia");
            params.put("south_west", northEast);
            params.put("north_east", southWest);
            params.put("scope", scope);
            params.put("user_info", buildUserInfo());

            // 设备列表, 辖区列表
            JSONArray deviceList = buildDeviceList();
            JSONArray savedPlaces = buildSavedPlacesArray();
            if (deviceList != null) {
                params.put("device_list", deviceList);
            }
            if (savedPlaces != null) {
                params.put("saved_places", savedPlaces);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * 详情请求：最新数据、历史、预测
     */
    private String buildDetailRequest(String id, String context, ArrayList<ReadingBean> pollutants) {
        // Builds the detail body. History uses only the first reading, while the forecast fields
        // are taken from every reading whose type is index or allergy.
        JSONObject params = new JSONObject();
        try {
            params.put("user_info", buildUserInfo());
            params.put("context", context);
            params.put("app_type", "BravoTia");
            params.put("place_id", id);

            // Scope
            JSONArray scope = new JSONArray();
            scope.put("place");
            scope.put("latest");
            scope.put("subordinate_places");
            scope.put("health_advice");
            scope.put("history");
            scope.put("forecast");// 预测请求
            params.put("scope", scope);

            //----------------scope_params
            JSONArray forecastArray = new JSONArray();// pollens array for forecast.
            JSONObject scopeParams = new JSONObject();
            if (!ViewUtils.isEmpty(pollutants)) {
                Calendar calendar = this.calendar;
                final long now = System.currentTimeMillis();
                // 2592000000 ms is 30 × 86400000, which is thirty days, and the shared calendar is
                // set that far before now.
                calendar.setTimeInMillis(now - 2592000000L);// 30 天前
                String format = "";
                format = String.format(format, calendar, calendar);
                JSONArray historyArray = new JSONArray();
                // Only the first element shapes the hourly history field, so the list's order
                // decides which reading's history is fetched.
                JSONObject historyField = buildHourlyScope(pollutants.get(0), format);
                historyArray.put(historyField);
                for (ReadingBean reading : pollutants) {
                    // With readings of type index, weather and allergy, only the first and third
                    // become daily forecast fields.
                    if ("index".equals(reading.type) || "allergy".equals(reading.type)) {
                        JSONObject object = buildDailyScope(reading, null);
                        forecastArray.put(object);
                    }
                }

                // 注入history
                JSONObject hours = new JSONObject();
                hours.put("fields", historyArray);
                scopeParams.put("history", hours);
            }
            // 注入forecast
            JSONObject daily = new JSONObject();
            daily.put("fields", forecastArray);
            scopeParams.put("forecast", daily);
            params.put("scope_params", scopeParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * 单个辖区的仪表盘请求
     */
    private String buildPlaceRequest(String id, String context) {
        // The scope always contains only saved_places, even when id is null and no saved_places
        // array is added.
        try {
            // 请求参数
            JSONObject params = new JSONObject();
            JSONArray scope = new JSONArray();
            params.put("user_info", buildUserInfo());
            params.put("context", context);
            params.put("app_type", "BravoTia");
            scope.put("saved_places");

            // Sends just this one place, not the stored list from AirDatabase.
            if (id != null) {
                JSONArray savedPlaces = new JSONArray();
                JSONObject savedPlace = new JSONObject();
                savedPlace.put("place_id", id);
                savedPlaces.put(savedPlace);
                params.put("saved_places", savedPlaces);
            }

            JSONArray deviceList = buildDeviceList();
            if (deviceList != null) {
                params.put("device_list", deviceList);
            }
            params.put("scope", scope);
            return params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 仪表/首页
     */
    private String buildDashboardRequest(Location location, JSONArray savedPlaces, String context) {
        // conf and standards are always in the scope; nearby needs a location and saved_places
        // needs a non-null array. Returns null on a JSON error.
        try {
            JSONObject params = new JSONObject();
            params.put("user_info", buildUserInfo());
            params.put("context", context);
            params.put("app_type", "BravoTia");

            JSONArray scope = new JSONArray();
            scope.put("conf");
            scope.put("standards");
            if (location != null) {
                scope.put("nearby");
            }
            if (savedPlaces != null) {
                scope.put("saved_places");
                params.put("saved_places", savedPlaces);
            }

            // The stored devices are added whatever the scope, whenever any exist.
            JSONArray deviceList = buildDeviceList();
            if (deviceList != null) {
                params.put("device_list", deviceList);
            }
            params.put("scope", scope);
            return params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 排名请求
     */
    private String buildRankRequest(String placeId, ChartRequestBean bean, String count, String order) {
        // place_id and field are optional; both lists are added only when stored data exists.
        JSONObject object = new JSONObject();
        try {
            // 设备列表
            JSONArray deviceList = buildDeviceList();
            // 辖区列表
            JSONArray savedPlaces = buildSavedPlacesArray();

            if (placeId != null) {
                object.put("place_id", placeId);
            }
            if (bean != null) {
                object.put("field", bean.toJson());
            }
            if (deviceList != null) {
                object.put("device_list", deviceList);
            }
            if (savedPlaces != null) {
                object.put("saved_places", savedPlaces);
            }
            object.put("user_info", buildUserInfo());
            // count and order are put as strings, and either one being null drops its key.
            object.put("range", count);
            object.put("order", order);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
