/*
 * Builds JSON bodies or query maps for the server's REST calls and hands them to BaseHttpClient's
 * OkGet, OkPost, OkPut, OkDelete and OkEncryptionPost helpers, with each result reported through
 * the caller's ApiCallback. One lazily created instance holds mSecret, which the signed calls
 * read. getTokenV2, batchBindDevices, bindDeviceV2 and bindDeviceV3 first fetch the server time,
 * then inside that callback build the body plus an alphabetically keyed key=value string, sign it
 * and post it with signature headers. If the time request fails, they forward the failure to the
 * caller's listener and send nothing else. Every other method sends its request at once, unsigned.
 */
package com.valtedor.sdk.http;

import android.app.Application;
import android.content.Context;

import com.valtedor.sdk.bean.config_net.SurveyBean;
import com.valtedor.sdk.bean.timer.create.CreateSchedulerBean;
import com.valtedor.sdk.bean.timer.update.UpdateTimerBean;
import com.google.gson.Gson;
import com.lzy.okgo.model.HttpHeaders;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import log.SdkLog;
import callback.ApiCallback;
import util.HmacUtils;
import util.TimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestManager extends BaseHttpClient {
    /**
     * Marked volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile HttpRequestManager sHttpRequestManager;
    /**
     * Key for the first HMAC round in getTokenV2, bindDeviceV2 and bindDeviceV3, but not
     * batchBindDevices. It is read when the server-time callback runs, not when the public method
     * is called, so setSecret between the two changes the signature.
     */
    private String mSecret = "YOUR_APP_SECRET";

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private HttpRequestManager() {

    }

    public static HttpRequestManager getInstance() {
        // The unlocked first check skips synchronization once the instance exists. The second
        // check inside the lock stops two threads that both saw null from each creating an
        // instance.
        if (sHttpRequestManager == null) {
            synchronized (HttpRequestManager.class) {
                if (sHttpRequestManager == null) {
                    sHttpRequestManager = new HttpRequestManager();
                }
            }
        }
        return sHttpRequestManager;
    }

    /**
     * 注册
     *
     * @param username 用户名
     * @param appId    appId
     * @param listener 回调
     */
    public void regist(Context context, String username, String appId, ApiCallback listener) {

        // The catch only prints the stack trace, so the request is still sent. A null username or
        // appId leaves that key out of the body, because JSONObject.put with a null value removes
        // the mapping. The same holds for every body built below.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("app_id", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getRegistUrl(), jsonObject, listener);
    }

    /**
     * 登录
     *
     * @param username 用户名
     * @param appId    appId
     * @param listener 回调
     */
    public void login(Context context, String username, String appId, ApiCallback listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("app_id", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same body as regist, but sent with PUT to the login URL instead of POST.
        OkPut(context, getLoginUrl(), jsonObject, listener);
    }

    /**
     * 获取 token
     *
     * @param username 用户名
     * @param appId    appId
     * @param listener 回调
     */
    public void getToken(Context context, String username, String appId, ApiCallback listener) {

        JSONObject jsonObject = new JSONObject();
        // TimeUtil is refreshed before the body is built. Unlike getTokenV2, this request carries
        // no server timestamp and no Signature header.
        TimeUtil.refresh();
        try {
            jsonObject.put("username", username);
            jsonObject.put("app_id", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getTokenUrl(), jsonObject, listener);
    }


    /**
     * 获取 token V2
     *
     * @param username 用户名
     * @param appId    appId
     * @param listener 回调
     */
    public void getTokenV2(final Context context, final String username, final String appId, ApiCallback listener) {

        // The token request is only built inside the server-time success callback, so its
        // timestamp comes from the server and not from the device clock.
        getServerTime(context, new ApiCallback() {

            @Override
            public void onSuccess(JSONObject jsonObject) {

                JSONObject body = new JSONObject();
                String timestamp = null;
                try {
                    // The response's data field is read as a string and reparsed as JSON. If that
                    // fails, timestamp stays null: the body gets no timestamp key and the signed
                    // string holds the text null. If timestamp2 is missing, optString gives an
                    // empty string instead.
                    JSONObject data = new JSONObject(jsonObject.optString("data"));
                    timestamp = data.optString("timestamp2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encodeUserName = "";
                try {
                    body.put("timestamp", timestamp);
                    body.put("username", username);
                    body.put("app_id", appId);
                    // Encoding is last in the try block, so the body is already complete if it
                    // throws. A null username makes encode throw, leaving encodeUserName empty
                    // while the signature is still computed.
                    encodeUserName = URLEncoder.encode(username, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Keys are in alphabetical order. The username is URL-encoded here but sent raw in
                // the JSON body. Example: appId a1, timestamp 123 and username x y give
                // app_id=a1&timestamp=123&username=x+y.
                String bodyParams = String.format("app_id=%s&timestamp=%s&username=%s", appId, timestamp, encodeUserName);
                SdkLog.debug("加密 getToken bodyParams -------> " + bodyParams);
                // First of two HMAC rounds: HmacUtils runs over the signed string and mSecret. The
                // second round runs over the resulting hex string and the raw, unencoded username,
                // so the final value depends on both.
                String hmacSha256 = HmacUtils.hmacSha256Hex(bodyParams, mSecret);
                SdkLog.debug("加密 getToken hmacSha256 -------> " + hmacSha256);
                String hmacSha256HexByAppId = HmacUtils.hmacSha256Hex(hmacSha256, username);
                SdkLog.debug("加密 getToken hmacSha256HexByAppId -------> " + hmacSha256HexByAppId);
                HttpHeaders mHttpHeaders = new HttpHeaders();
                mHttpHeaders.put("Signature", hmacSha256HexByAppId);
                // The second-round hex digest is the only header added. The JSON body itself is
                // posted through OkEncryptionPost, and that request's result goes to the caller's
                // listener.
                OkEncryptionPost(context, mHttpHeaders, getTokenV2Url(), body, listener);
            }

            @Override
            public void onError(int apiErrorCode, String description) {
                // A failed time request is forwarded unchanged. The null check lets callers pass
                // no listener. The same forwarding appears in every signed method below.
                if (listener != null) {
                    listener.onError(apiErrorCode, description);
                }
            }

            @Override
            public void onErrorResponse(JSONObject jsonObject) {
                if (listener != null) {
                    listener.onErrorResponse(jsonObject);
                }
            }
        });
    }


    /**
     * 获取服务器时间
     */
    public void getServerTime(Context context, ApiCallback listener) {

        // Sends an empty query map. The signed methods read timestamp2 from the data field of this
        // response.
        OkGet(context, getServerTimeUrl(), new HashMap<String, String>(), listener);
    }

    /**
     * 设备列表
     *
     * @param listener 回调
     */
    public void getDeviceList(Context context, ApiCallback listener) {

        OkGet(context, getDeviceListUrl(), new HashMap<String, String>(), listener);
    }

    /**
     * 绑定设备
     *
     * @param mac         设备 ID
     * @param pushKeyword 推送类型
     * @param pushToken   推送 Token
     * @param listener    回调
     */
    public void bindDevice(Context context, String mac, String pushKeyword, String pushToken, ApiCallback listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            // Unsigned single bind: the body is sent at once, with no server timestamp.
            jsonObject.put("device_id", mac);
            jsonObject.put("push_type", pushKeyword);
            jsonObject.put("registration_id", pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getBindDeviceUrl(), jsonObject, listener);
    }

    /**
     * 批量绑定设备
     *
     * @param macs        设备 ID 列表
     * @param pushKeyword 推送类型
     * @param pushToken   推送 Token
     * @param appId       签名用的 key
     * @param listener    回调
     */
    public void batchBindDevices(final Context context, final String[] macs, final String pushKeyword, final String pushToken, final String appId, final ApiCallback listener) {

        // Follows the same server-time-first flow as bindDeviceV2, but the headers come from
        // SignatureHeaders.build keyed by appId rather than the inline two-round HMAC with
        // mSecret.
        getServerTime(context, new ApiCallback() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONObject body = new JSONObject();
                String timestamp = null;
                try {
                    JSONObject data = new JSONObject(jsonObject.optString("data"));
                    timestamp = data.optString("timestamp2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray array = new JSONArray();
                String device_id = "";
                // Each MAC is added to the JSON array for the body and also appended, with no
                // separator, for the signed string. An empty macs array gives an empty device_ids
                // array and an empty device_id.
                for (String macString : macs) {
                    array.put(macString);
                    device_id += macString;
                }

                String pushToken_ = "";
                try {
                    body.put("device_ids", array);
                    body.put("registration_id", pushToken);
                    body.put("push_type", pushKeyword);
                    body.put("timestamp", timestamp);
                    // Only the signed string uses the URL-encoded token; the body keeps the raw
                    // pushToken. A null pushToken makes encode throw after all four puts, so
                    // pushToken_ stays empty.
                    pushToken_ = URLEncoder.encode(pushToken, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Keys are in alphabetical order. Example: macs AA and BB, push_type p, token t
                // and timestamp 123 give
                // device_ids=AABB&push_type=p&registration_id=t&timestamp=123.
                String bodyParams = String.format("device_ids=%s&push_type=%s&registration_id=%s&timestamp=%s", device_id, pushKeyword, pushToken_, timestamp);
                SdkLog.debug("加密 bindDevice bodyParams -------> " + bodyParams);
                // The whole signature step is delegated: SignatureHeaders.build receives the
                // signed string and appId and returns the headers to post with.
                HttpHeaders mHttpHeaders = com.valtedor.sdk.http.SignatureHeaders.build(bodyParams, appId);
                OkEncryptionPost(context, mHttpHeaders, getBatchBindDevicesUrl(), body, listener);
            }

            @Override
            public void onError(int apiErrorCode, String description) {
                if (listener != null) {
                    listener.onError(apiErrorCode, description);
                }
            }

            @Override
            public void onErrorResponse(JSONObject jsonObject) {
                if (listener != null) {
                    listener.onErrorResponse(jsonObject);
                }
            }
        });
    }


    /**
     * 绑定设备
     *
     * @param mac         设备 ID
     * @param pushKeyword 推送类型
     * @param appId       签名用的用户 ID
     * @param pushToken   推送 Token
     * @param listener    回调
     */
    public void bindDeviceV2(final Context context, final String mac, final String pushKeyword, final String appId, final String pushToken, final ApiCallback listener) {

        // Same flow as getTokenV2: server time first, then a signed POST. Here the second HMAC
        // round is keyed with appId.
        getServerTime(context, new ApiCallback() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONObject body = new JSONObject();
                String timestamp = null;
                try {
                    JSONObject data = new JSONObject(jsonObject.optString("data"));
                    timestamp = data.optString("timestamp2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String encodePushToken = "";
                try {
                    body.put("timestamp", timestamp);
                    body.put("device_id", mac);
                    body.put("push_type", pushKeyword);
                    body.put("registration_id", pushToken);
                    // Encoding runs last, so a null pushToken throws only after the body is filled
                    // and leaves encodePushToken empty.
                    encodePushToken = URLEncoder.encode(pushToken, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Keys are in alphabetical order. Example: mac M1, push_type p, token a b and
                // timestamp 123 give device_id=M1&push_type=p&registration_id=a+b&timestamp=123,
                // because URLEncoder turns the space into a plus sign.
                String bodyParams = String.format("device_id=%s&push_type=%s&registration_id=%s&timestamp=%s", mac, pushKeyword, encodePushToken, timestamp);
                SdkLog.debug("加密 bindDevice bodyParams -------> " + bodyParams);
                String hmacSha256 = HmacUtils.hmacSha256Hex(bodyParams, mSecret);
                SdkLog.debug("加密 bindDevice hmacSha256 -------> " + hmacSha256);
                // Second round: the first-round hex string is hashed again with appId.
                String hmacSha256HexByAppId = HmacUtils.hmacSha256Hex(hmacSha256, appId);
                SdkLog.debug("加密 bindDevice hmacSha256HexByAppId userId -------> " + appId);
                SdkLog.debug("加密 bindDevice hmacSha256HexByAppId -------> " + hmacSha256HexByAppId);
                HttpHeaders mHttpHeaders = new HttpHeaders();
                mHttpHeaders.put("Signature", hmacSha256HexByAppId);
                OkEncryptionPost(context, mHttpHeaders, getBindDeviceV2Url(), body, listener);
            }

            @Override
            public void onError(int apiErrorCode, String description) {
                if (listener != null) {
                    listener.onError(apiErrorCode, description);
                }
            }

            @Override
            public void onErrorResponse(JSONObject jsonObject) {
                if (listener != null) {
                    listener.onErrorResponse(jsonObject);
                }
            }
        });
    }

    /**
     * 绑定设备（带设备 token）
     *
     * @param mac         设备 ID
     * @param pushKeyword 推送类型
     * @param userId      签名用的用户 ID
     * @param token       设备 token
     * @param pushToken   推送 Token
     * @param listener    回调
     */
    public void bindDeviceV3(final Context context, final String mac, final String pushKeyword, final String userId, final String token, final String pushToken, final ApiCallback listener) {

        // Like bindDeviceV2, but the device token is added to both the body and the signed string,
        // and the second HMAC round uses userId.
        getServerTime(context, new ApiCallback() {

            @Override
            public void onSuccess(JSONObject jsonObject) {

                JSONObject body = new JSONObject();
                String timestamp = null;
                try {
                    JSONObject data = new JSONObject(jsonObject.optString("data"));
                    timestamp = data.optString("timestamp2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encodePushToken = "";
                try {
                    body.put("timestamp", timestamp);
                    body.put("device_token", token);
                    body.put("device_id", mac);
                    body.put("push_type", pushKeyword);
                    body.put("registration_id", pushToken);
                    encodePushToken = URLEncoder.encode(pushToken, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // device_token sorts between device_id and push_type, which keeps the signed
                // string in alphabetical key order. Only the push token is URL-encoded here.
                String bodyParams = String.format("device_id=%s&device_token=%s&push_type=%s&registration_id=%s&timestamp=%s", mac, token, pushKeyword, encodePushToken, timestamp);
                SdkLog.debug("加密 bindDevice bodyParams -------> " + bodyParams);
                String hmacSha256 = HmacUtils.hmacSha256Hex(bodyParams, mSecret);
                SdkLog.debug("加密 bindDevice hmacSha256 -------> " + hmacSha256);
                // Second round keyed with userId rather than appId.
                String hmacSha256HexByAppId = HmacUtils.hmacSha256Hex(hmacSha256, userId);
                SdkLog.debug("加密 bindDevice hmacSha256HexByAppId -------> " + hmacSha256HexByAppId);
                HttpHeaders mHttpHeaders = new HttpHeaders();
                mHttpHeaders.put("Signature", hmacSha256HexByAppId);
                OkEncryptionPost(context, mHttpHeaders, getBindDeviceV3Url(), body, listener);
            }

            @Override
            public void onError(int apiErrorCode, String description) {
                if (listener != null) {
                    listener.onError(apiErrorCode, description);
                }
            }

            @Override
            public void onErrorResponse(JSONObject jsonObject) {
                if (listener != null) {
                    listener.onErrorResponse(jsonObject);
                }
            }
        });
    }

    /**
     * 扫码添加用户
     *
     * @param deviceId    设备 ID
     * @param pushKeyword 推送类型
     * @param verCode     设备验证码
     * @param pushToken   推送 Token
     * @param listener    回调
     */
    public void scanAdminDeviceCode(Context context, String deviceId, String pushKeyword, String verCode, String pushToken, ApiCallback listener) {

        // Unsigned POST to the grant URL. The device's verification code goes in vercode,
        // alongside the caller's push details.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("push_type", pushKeyword);
            jsonObject.put("device_id", deviceId);
            jsonObject.put("vercode", verCode);
            jsonObject.put("registration_id", pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getGrantDeviceUrl(), jsonObject, listener);
    }

    /**
     * 批量解绑设备
     *
     * @param macs     MAC
     * @param listener 回调
     */
    public void getBatchUnbindDevices(Context context, String[] macs, ApiCallback listener) {

        // Unlike batchBindDevices, this is unsigned and sent at once; the MACs only go into the
        // device_ids JSON array.
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        for (String macString : macs) {
            array.put(macString);
        }
        try {
            jsonObject.put("device_ids", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getBatchUnbindDevicesUrl(), jsonObject, listener);
    }

    /**
     * 解绑设备
     *
     * @param mac      MAC
     * @param listener 回调
     */
    public void unBindDevice(Context context, String mac, ApiCallback listener) {
        Map<String, String> body = new HashMap<>();
        // The device is named by a device_id query parameter appended to the URL, and the request
        // body is null.
        OkDelete(context, getUnBindDeviceUrl() + "?device_id=" + mac, null, listener);
    }

    /**
     * 查询更新
     *
     * @param mac      MAC
     * @param listener 回调
     */
    public void getUpdatecheck(Context context, String mac, ApiCallback listener) {

        // GET with device_id as a query parameter. postUpdatecheck uses the same URL with POST.
        Map<String, String> map = new HashMap<>();
        map.put("device_id", mac);
        OkGet(context, getUpdatecheck(), map, listener);
    }

    /**
     * 系统信息上报
     *
     * @param listener 回调
     */
    public void postUpdatecheck(Context context, SurveyBean bean, ApiCallback listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Gson serializes the bean to JSON text, which is then reparsed into a JSONObject.
            // Gson omits null fields by default. If parsing fails, the empty object created above
            // is sent.
            jsonObject = new JSONObject(new Gson().toJson(bean));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getUpdatecheck(), jsonObject, listener);
    }

    /**
     * 更新推送 token
     *
     * @param token    推送 token
     * @param listener 回调
     */
    public void updatePushId(Context context, String token, String type, ApiCallback listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            // Uses the key push_token, while the bind methods send the push token as
            // registration_id.
            jsonObject.put("push_token", token);
            jsonObject.put("push_type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPut(context, getUpdatePushIdUrl(), jsonObject, listener);
    }

    /**
     * 获取推送 token
     *
     * @param mac      MAC 地址
     * @param listener 回调
     */
    public void getDevicePushId(Context context, String mac, ApiCallback listener) {

        Map<String, String> map = new HashMap<>();
        map.put("device_id", mac);
        // Reads with GET from the same URL that setDevicePushSwitch posts to.
        OkGet(context, getPushTokenUrl(), map, listener);
    }

    /**
     * 查询历史数据
     *
     * @param listener 回调
     */
    public void history(Context context, String mac, String dataType, ApiCallback listener) {

        Map<String, String> map = new HashMap<>();
        map.put("device_id", mac);
        // Both values are sent as query parameters on a GET.
        map.put("data_type", dataType);
        OkGet(context, getHistoryUrl(), map, listener);
    }

    /**
     * 查询设备用户
     *
     * @param mac      设备 MAC
     * @param listener 回调
     */
    public void deviceUserList(Context context, String mac, ApiCallback listener) {

        Map<String, String> map = new HashMap<>();
        map.put("device_id", mac);
        OkGet(context, getUserListUrl(), map, listener);
    }


    /**
     * 删除设备用户
     *
     * @param mac      设备 MAC
     * @param userId   用户 ID
     * @param listener 回调
     */
    public void deleteDeviceUser(Context context, String mac, String userId, ApiCallback listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", mac);
            // Sent with PUT, not DELETE. The body has the same device_id and enduser_id shape as
            // setDeviceAdmin.
            jsonObject.put("enduser_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkPut(context, getDeleteUserUrl(), jsonObject, listener);
    }


    /**
     * 设置管理员
     *
     * @param mac      设备 MAC
     * @param userId   用户 ID
     * @param listener 回调
     */
    public void setDeviceAdmin(Context context, String mac, String userId, ApiCallback listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", mac);
            // Same body as deleteDeviceUser, but sent with POST to the set-admin URL.
            jsonObject.put("enduser_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getSetAdminUrl(), jsonObject, listener);
    }


    /**
     * 发送推送消息到 jPush
     *
     * @param mac      设备 MAC
     * @param msg      消息
     * @param listener 回调
     */
    public void sendJPushMsg(Context context, String mac, String msg, ApiCallback listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", mac);
            jsonObject.put("message", msg);
            // The same text is sent under both message and notification.
            jsonObject.put("notification", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getSendMessageUrl(), jsonObject, listener);
    }

    /**
     * 修改设备备注名称
     *
     * @param mac      设备 MAC
     * @param alias    备注名称
     * @param listener 回调
     */
    public void modifyDeviceName(Context context, String mac, String alias, ApiCallback listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", mac);
            // The new name goes in device_alias and is sent with PUT.
            jsonObject.put("device_alias", alias);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkPut(context, getModifyNameUrl(), jsonObject, listener);
    }

    /**
     * 分享设备二维码
     *
     * @param mac      设备 MAC
     * @param listener 回调
     */
    public void createShareCode(Context context, String mac, ApiCallback listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", mac);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getDeviceQrCode(), jsonObject, listener);
    }

    /**
     * 查询设备绑定状态
     *
     * @param mac      绑定 token
     * @param listener 回调
     */
    public void devicePairStatusUrl(Context context, String mac, ApiCallback listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The argument named mac is sent as bind_token, so callers pass the pairing token
            // here.
            jsonObject.put("bind_token", mac);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getDevicePairStatusUrl(), jsonObject, listener);
    }

    /**
     * 查询设备详情
     *
     * @param mac      设备 MAC
     * @param listener 回调
     */
    public void deviceDetail(Context context, String mac, ApiCallback listener) {

        Map<String, String> map = new HashMap<>();
        map.put("device_id", mac);
        // GET with device_id as a query parameter.
        OkGet(context, getDeviceDetailUrl(), map, listener);
    }


    /**
     * 查询设备主机
     *
     * @param mac      设备 MAC
     * @param listener 回调
     */
    public void getDeviceHost(Context context, String mac, ApiCallback listener) {
        Map<String, String> body = new HashMap<>();
        // Single-device lookup with GET and a query map. getDeviceHostV2 posts a list instead.
        body.put("device_id", mac);
        OkGet(context, getHostUrl(), body, listener);
    }

    /**
     * 批量查询设备主机
     *
     * @param macs     macs
     * @param listener 回调
     */
    public void getDeviceHostV2(Context context, String[] macs, ApiCallback listener) {

        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        // Unlike the batch bind and unbind calls, the array goes under the singular key device_id,
        // in a POST body rather than a query.
        for (String macString : macs) {
            array.put(macString);
        }
        try {
            jsonObject.put("device_id", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getHostUrlV2(), jsonObject, listener);
    }

    /**
     * 查询计划任务
     *
     * @param listener 回调
     */
    public void getScheduleUseDeviceId(Context context, String mac, ApiCallback listener) {

        Map<String, String> map = new HashMap<>();
        map.put("device_id", mac);
        // Filters schedules by device_id passed as a query parameter.
        OkGet(context, getScheduleByDeviceIdUrl(), map, listener);
    }

    /**
     * 按名称查询计划任务
     *
     * @param name     name
     * @param listener 回调
     */
    public void getScheduleUseName(Context context, String name, ApiCallback listener) {

        // The name becomes a path segment followed by a slash; for example, name t1 gives the
        // by-name URL plus t1/. No query map is sent.
        OkGet(context, getScheduleByNameUrl() + name + "/", null, listener);
    }


    /**
     * 创建计划任务
     *
     * @param listener 回调
     */
    public void createSchedule(Context context, JSONObject jsonObject, ApiCallback listener) {

        // The caller's JSONObject is posted as it is; the bean overload below builds the object
        // with Gson instead.
        OkPost(context, getCreateScheduleUrl(), jsonObject, listener);
    }

    /**
     * 创建计划任务
     *
     * @param createSchedulerBean 对象
     * @param listener            回调
     */
    public void createSchedule(Context context, CreateSchedulerBean createSchedulerBean, ApiCallback listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            // Same Gson round trip as postUpdatecheck. On failure, an empty object is posted.
            jsonObject = new JSONObject(new Gson().toJson(createSchedulerBean));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getCreateScheduleUrl(), jsonObject, listener);
    }

    /**
     * 更新语言
     *
     * @param lanCode  语言
     * @param listener 回调
     */
    public void updatePushLanguage(Context context, String lanCode, ApiCallback listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            // Body holds only the language code; no device is named.
            jsonObject.put("lan_code", lanCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getUpdateLanguageUrl(), jsonObject, listener);
    }

    /**
     * 更新计划任务
     *
     * @param name       name
     * @param jsonObject jsonObject
     * @param listener   回调
     */
    public void updataSchedule(Context context, String name, JSONObject jsonObject, ApiCallback listener) {
        // Same name-plus-slash path scheme as getScheduleUseName, sent with PUT and the caller's
        // JSON.
        OkPut(context, getUpdateScheduleUrl() + name + "/", jsonObject, listener);
    }


    /**
     * 更新计划任务
     *
     * @param name            name
     * @param updateTimerBean updateTimerBean对象
     * @param listener        回调
     */
    public void updataSchedule(Context context, String name, UpdateTimerBean updateTimerBean, ApiCallback listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Gson round trip as in createSchedule. On failure, an empty object goes to the same
            // URL.
            jsonObject = new JSONObject(new Gson().toJson(updateTimerBean));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPut(context, getUpdateScheduleUrl() + name + "/", jsonObject, listener);
    }

    /**
     * 删除计划任务
     *
     * @param name     name
     * @param listener 回调
     */
    public void deleteSchedule(Context context, String name, ApiCallback listener) {

        // Same path scheme, sent with DELETE and a null body.
        OkDelete(context, getDeleteScheduleUrl() + name + "/", null, listener);
    }

    /**
     * 更新 Alexa 设备列表
     *
     * @param deviceId      设备 ID
     * @param enduserId     用户 ID
     * @param operationType 操作类型
     * @param listener      回调
     */
    public void updateAlexaDeviceList(Context context, String deviceId, String enduserId, @AlexaOperationType.value String operationType, ApiCallback listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", deviceId);
            jsonObject.put("enduser_id", enduserId);
            // The annotation on operationType is kept only in source, so nothing checks the value
            // at runtime; it is sent as given.
            jsonObject.put("operation_type", operationType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkPost(context, getUpdateAlexaDeviceListUrl(), jsonObject, listener);
    }


    /**
     * 设置设备推送功能开关
     *
     * @param deviceId    设备 ID
     * @param switchValue switchValue
     * @param listener    回调
     */
    public void setDevicePushSwitch(Context context, String deviceId, String switchValue, ApiCallback listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", deviceId);
            jsonObject.put("switch_value", switchValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posts to the same push-token URL that getDevicePushId reads with GET.
        OkPost(context, getPushTokenUrl(), jsonObject, listener);
    }


    /**
     * 获取阿里精灵的 token
     *
     * @param listener 回调
     */
    public void getAligenieToken(Context context, ApiCallback listener) {

        // GET with an empty query map and no device id.
        OkGet(context, getAligenieUrl(), new HashMap<String, String>(), listener);
    }

    /**
     * 请求局域网 80 端口的测试地址
     *
     * @param listener 回调
     */
    public void get80Port(Context context, ApiCallback listener) {

        // Uses OkGetTemp with a fixed local-network URL, not one built from the host given to
        // setHost.
        OkGetTemp(context, "http://192.168.1.1:80/hyj_test", listener);
    }

    /**
     * Replaces the key for the first HMAC round. Signed calls whose server-time callback has not
     * yet run pick up the new value.
     */
    public void setSecret(String secret) {
        mSecret = secret;
    }

    /**
     * This override and the ones below only delegate to BaseHttpClient, adding no behaviour.
     */
    @Override
    public void setToken(String mAccessToken) {
        super.setToken(mAccessToken);
    }

    @Override
    public void setHost(String url) {
        super.setHost(url);
    }

    @Override
    public void setHost(ApiHostType hostType) {
        super.setHost(hostType);
    }


    @Override
    public void initHttps(Application application, boolean debug) {
        super.initHttps(application, debug);
    }

    @Override
    public String getHost() {
        return super.getHost();
    }
}
