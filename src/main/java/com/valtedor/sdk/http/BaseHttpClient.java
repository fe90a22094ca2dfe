package com.valtedor.sdk.http;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.model.HttpHeaders;

import java.io.IOException;
import java.util.Map;

import callback.ApiCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device cloud's HTTP client: its paths under the host, the access token sent with each
 * request, and the answers handed to the callback on the main thread. An answer whose "meta" has a
 * code other than 0 goes to onErrorResponse; a transport failure or an HTTP error to onError. The
 * setting "airindex.devicecloud" (a system property, a base URL) points the requests at this
 * machine instead of the host that was set.
 */
public class BaseHttpClient {
    public static final String PROPERTY = "airindex.devicecloud";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final OkHttpClient client = new OkHttpClient();
    private String host = "";
    private String token;

    protected String getServerTimeUrl() {
        return getHost() + "/api/time/";
    }

    protected String getTokenUrl() {
        return getHost() + "/api/token/";
    }

    protected String getTokenV2Url() {
        return getHost() + "/api/v2/token/";
    }

    protected String getLoginUrl() {
        return getHost() + "/api/login/";
    }

    protected String getRegistUrl() {
        return getHost() + "/api/register/";
    }

    protected String getDeviceListUrl() {
        return getHost() + "/api/devices/";
    }

    protected String getDeviceDetailUrl() {
        return getHost() + "/api/device/";
    }

    protected String getBindDeviceUrl() {
        return getHost() + "/api/bind/";
    }

    protected String getBindDeviceV2Url() {
        return getHost() + "/api/v2/bind/";
    }

    protected String getBindDeviceV3Url() {
        return getHost() + "/api/v3/bind/";
    }

    protected String getBatchBindDevicesUrl() {
        return getHost() + "/api/bind/batch/";
    }

    protected String getBatchUnbindDevicesUrl() {
        return getHost() + "/api/unbind/batch/";
    }

    protected String getUnBindDeviceUrl() {
        return getHost() + "/api/unbind/";
    }

    protected String getCreateScheduleUrl() {
        return getHost() + "/api/schedules/create/";
    }

    protected String getUpdateScheduleUrl() {
        return getHost() + "/api/schedules/update/";
    }

    protected String getDeleteScheduleUrl() {
        return getHost() + "/api/schedules/delete/";
    }

    protected String getScheduleByDeviceIdUrl() {
        return getHost() + "/api/schedules/";
    }

    protected String getScheduleByNameUrl() {
        return getHost() + "/api/schedules/name/";
    }

    protected String getHistoryUrl() {
        return getHost() + "/api/history/";
    }

    protected String getHostUrl() {
        return getHost() + "/api/host/";
    }

    protected String getHostUrlV2() {
        return getHost() + "/api/v2/host/";
    }

    protected String getPushTokenUrl() {
        return getHost() + "/api/push/";
    }

    protected String getUpdatePushIdUrl() {
        return getHost() + "/api/push/id/";
    }

    protected String getUpdateLanguageUrl() {
        return getHost() + "/api/push/language/";
    }

    protected String getSendMessageUrl() {
        return getHost() + "/api/message/";
    }

    protected String getSetAdminUrl() {
        return getHost() + "/api/admin/";
    }

    protected String getGrantDeviceUrl() {
        return getHost() + "/api/grant/";
    }

    protected String getDevicePairStatusUrl() {
        return getHost() + "/api/pair/status/";
    }

    protected String getDeviceQrCode() {
        return getHost() + "/api/share/";
    }

    protected String getModifyNameUrl() {
        return getHost() + "/api/name/";
    }

    protected String getUserListUrl() {
        return getHost() + "/api/users/";
    }

    protected String getDeleteUserUrl() {
        return getHost() + "/api/users/delete/";
    }

    protected String getUpdateAlexaDeviceListUrl() {
        return getHost() + "/api/alexa/";
    }

    protected String getAligenieUrl() {
        return getHost() + "/api/aligenie/";
    }

    protected String getUpdatecheck() {
        return getHost() + "/api/survey/";
    }

    public void setToken(String accessToken) {
        token = accessToken;
    }

    public void setHost(String url) {
        host = url == null ? "" : url;
    }

    public void setHost(ApiHostType hostType) {
    }

    public void initHttps(Application application, boolean debug) {
    }

    public String getHost() {
        String setting = System.getProperty(PROPERTY, "");
        return setting.isEmpty() ? host : setting;
    }

    protected void OkGet(Context context, String url, Map<String, String> params, ApiCallback listener) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            listener.onError(-1, "bad url " + url);
            return;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        if (params != null) for (Map.Entry<String, String> e : params.entrySet()) builder.addQueryParameter(e.getKey(), e.getValue());
        send(new Request.Builder().url(builder.build()), listener);
    }

    protected void OkGetTemp(Context context, String url, ApiCallback listener) {
        OkGet(context, url, null, listener);
    }

    protected void OkPost(Context context, String url, JSONObject body, ApiCallback listener) {
        OkEncryptionPost(context, null, url, body, listener);
    }

    protected void OkEncryptionPost(Context context, HttpHeaders headers, String url, JSONObject body, ApiCallback listener) {
        Request.Builder request = request(url, listener);
        if (request == null) return;
        if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) request.header(e.getKey(), e.getValue());
        send(request.post(RequestBody.create(JSON, String.valueOf(body))), listener);
    }

    protected void OkPut(Context context, String url, JSONObject body, ApiCallback listener) {
        Request.Builder request = request(url, listener);
        if (request != null) send(request.put(RequestBody.create(JSON, String.valueOf(body))), listener);
    }

    protected void OkDelete(Context context, String url, JSONObject body, ApiCallback listener) {
        Request.Builder request = request(url, listener);
        if (request != null) send(body == null ? request.delete() : request.delete(RequestBody.create(JSON, body.toString())), listener);
    }

    private static Request.Builder request(String url, ApiCallback listener) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            listener.onError(-1, "bad url " + url);
            return null;
        }
        return new Request.Builder().url(parsed);
    }

    private void send(Request.Builder request, final ApiCallback listener) {
        if (token != null) request.header("Authorization", "Bearer " + token);
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN.post(() -> listener.onError(-1, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String text = response.body() == null ? "" : response.body().string();
                MAIN.post(() -> deliver(code, text, listener));
            }
        });
    }

    private static void deliver(int code, String text, ApiCallback listener) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            listener.onError(code, text);
            return;
        }
        JSONObject meta = json.optJSONObject("meta");
        if (meta != null && meta.optInt("code") != 0) listener.onErrorResponse(json);
        else if (code >= 400) listener.onError(code, text);
        else listener.onSuccess(json);
    }
}
