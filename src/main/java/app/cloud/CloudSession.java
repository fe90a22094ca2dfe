/*
 * Wraps the SDK's HttpRequestManager in one process-wide session that issues cloud requests for
 * login, binding and unbinding, schedules, push settings, surveys, share codes, histories and MQTT
 * hosts. create must run first: it builds the single instance and configures HTTPS, secret, host
 * and any stored access token, and getInstance returns null until then. Most request methods wrap
 * an ApiCallback that turns transport errors (via buildErrorMessage) and server error bodies (via
 * parseErrorMessage) into one failure string for the caller's Callback2. login stores the new
 * token in both the HTTP manager and sessionConfig, and bind and unbind results are reported on
 * through updateAlexaStatus.
 */
package app.cloud;

import android.app.Application;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.philips.devicedisplay.AppLog;

import com.valtedor.sdk.bean.config_net.SurveyBean;
import com.valtedor.sdk.http.HttpRequestManager;

import io.bravotia.philips.model.BackendConfig;
import io.bravotia.philips.model.PhilipsUser;
import io.bravotia.philips.model.MXMqttHost;
import io.bravotia.philips.model.PersonalizeBean;
import io.bravotia.philips.model.ScheduleGroup;
import io.bravotia.philips.model.ScheduleItem;
import io.bravotia.philips.model.SessionConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import callback.ApiCallback;

public class CloudSession {

    /**
     * Assigned once by create and never reset here, so later create calls return the first session
     * and ignore their arguments.
     */
    private static CloudSession instance;
    private Application application;
    /**
     * In-memory flag set only by a successful login and cleared by logout; updateAlexaStatus
     * checks sessionConfig.isLoggedIn() instead of this field.
     */
    private boolean loggedIn = false;
    /**
     * Seeded from sessionConfig at construction, replaced on login and nulled by logout, after
     * which getUserId returns null.
     */
    private PhilipsUser userSession;
    private SessionConfig sessionConfig;
    private BackendConfig serverConfig;
    private HttpRequestManager httpManager;
    /**
     * Optional sink for error text; onHttpError and notifyError skip logging while it is null.
     */
    private Logger logger;

    private CloudSession(Application application,
                         SessionConfig sessionConfig) {
        this.application = application;
        this.sessionConfig = sessionConfig;

        this.userSession = sessionConfig.getUser();
        this.serverConfig = sessionConfig.getBackendConfig();

        httpManager = HttpRequestManager.getInstance();
        // The HTTPS flag is the inverse of AppLog.isDebug(), so debug builds pass false.
        httpManager.initHttps(application, !AppLog.isDebug());
        httpManager.setSecret(serverConfig.secondaryKey);
        httpManager.setHost(serverConfig.tertiaryKey);
        // A token is restored only when a user is already stored, so requests made before login go
        // out without one.
        if (userSession != null) {
            httpManager.setToken(userSession.accessToken);
        }
    }

    /**
     * The first call fixes the Application and SessionConfig kept for the life of the process.
     */
    public static CloudSession create(Application application,
                                      SessionConfig sessionConfig) {
        if (instance == null) {
            instance = new CloudSession(application, sessionConfig);
        }
        return instance;
    }

    /**
     * Shared by turnPushOn and turnPushOff; the reply is judged by PushSwitchCallback against
     * pushId, not against turn.
     */
    private void setPushSwitch(String deviceId, String turn, String pushId, Callback2<Boolean> callback) {
        httpManager.setDevicePushSwitch(application, deviceId, turn, new PushSwitchCallback(pushId, callback));
    }

    /**
     * Formats transport failures, e.g. code 404 with reason "Not Found" logs "PMXSession:404:http
     * error - Not Found".
     */
    private void onHttpError(int errorCode, String errorReason) {
        if (logger != null) {
            logger.log(String.format("PMXSession:%s:http error - %s", errorCode, errorReason));
        }
    }

    /**
     * Null messages are dropped, which happens when parseErrorMessage gets a null short name and
     * the response has no meta object.
     */
    private void notifyError(String errorMessage) {
        if (logger != null && errorMessage != null) {
            logger.log(errorMessage);
        }
    }

    /**
     * Example: ("Login Failed", 500, "timeout") gives "Login Failed (500) - timeout".
     */
    private String buildErrorMessage(String errorName, int errorCode, String reason) {
        return String.format("%s (%s) - %s", errorName, errorCode, reason);
    }

    /**
     * Prefers the server's meta block: {"meta":{"code":1002,"message":"expired"}} gives
     * "PMXSession:1002:expired". A null response or one without meta returns shortName unchanged.
     * A missing code or message inside meta becomes 0 or an empty string through optInt and
     * optString.
     */
    private String parseErrorMessage(String shortName, JSONObject response) {
        if (response == null) {
            return shortName;
        }

        JSONObject meta = response.optJSONObject("meta");
        if (meta == null) {
            return shortName;
        }

        int errCode = meta.optInt("code");
        String errMessage = meta.optString("message");
        return String.format("PMXSession:%s:%s", errCode, errMessage);
    }

    public static CloudSession getInstance() {
        return instance;
    }

    /**
     * Maps the app's current locale to the code sent by updatePushLanguage. Chinese is split by
     * country: zh-TW gives "TW", zh-HK gives "HK", and any other zh country, including none, gives
     * "CN". Java reports Indonesian with the legacy language code "in", which is mapped to "ID".
     * Every other language is upper-cased, so fr-CA gives "FR", and "EN" is used only when no
     * locale is found.
     */
    private String getLanguageCode() {
        Locale primaryLocale = application.getResources().getConfiguration().locale;
        if (primaryLocale == null) {
            primaryLocale = Locale.getDefault();
        }
        if (primaryLocale == null) {
            return "EN";
        }

        String lang = primaryLocale.getLanguage();
        if ("zh".equals(lang)) {
            String country = primaryLocale.getCountry();
            if ("TW".equals(country)) {
                return "TW";
            } else if ("HK".equals(country)) {
                return "HK";
            } else {
                return "CN";
            }
        } else if ("in".equals(lang)) {
            return "ID";
        } else {
            return primaryLocale.getLanguage().toUpperCase();
        }
    }

    /**
     * The app id is the user id stored in sessionConfig; login, bindDeviceV2, bindDeviceV3 and
     * batchBindDevices all send it.
     */
    public String getAppId() {
        return sessionConfig.getUserId();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Fetches the account's devices; each element of data is expected to carry a device_info
     * object, which is parsed through the JSON constructor of CloudDevice.
     */
    public void listDevices(final Callback2<ArrayList<CloudDevice>> callback) {
        final String errorName = "List device Failed";
        httpManager.getDeviceList(application, new ApiCallback() {
            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
                callback.onFailure(buildErrorMessage(errorName, errorCode, reason));
            }

            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage(errorName, response);
                notifyError(msg);
                callback.onFailure(msg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                ArrayList<CloudDevice> devices = new ArrayList<>();

                JSONArray dataArray = response.optJSONArray("data");
                // A missing data array yields an empty list rather than a failure.
                int size = dataArray == null ? 0 : dataArray.length();
                for (int i = 0; i < size; ++i) {
                    JSONObject dataItem = dataArray.optJSONObject(i);

                    JSONObject deviceInfo = dataItem.optJSONObject("device_info");
                    devices.add(new CloudDevice(deviceInfo));
                }
                callback.onSuccess(devices);
            }
        });
    }

    /**
     * Fetches a device's schedules and returns them grouped by groupId, one ScheduleGroup per
     * distinct id, ordered by ScheduleGroup's own comparison.
     */
    public void listSchedules(String deviceId, final Callback2<ArrayList<ScheduleGroup>> callback) {
        final String errorName = "List Schedule Failed";
        httpManager.getScheduleUseDeviceId(application, deviceId, new ApiCallback() {
            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
                callback.onFailure(buildErrorMessage(errorName, errorCode, reason));
            }

            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage(errorName, response);
                notifyError(msg);
                callback.onFailure(msg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                ArrayMap<String, ScheduleGroup> scheduleGroups = new ArrayMap<>();
                JSONArray dataArray = response.optJSONArray("data");

                int size = dataArray == null ? 0 : dataArray.length();
                for (int i = 0; i < size; ++i) {
                    JSONObject dataItem = dataArray.optJSONObject(i);

                    ScheduleItem item = new ScheduleItem(dataItem);
                    // Every schedule read from the cloud is given status 1 before grouping.
                    item.status = 1;

                    // Schedules without a group are removed from the cloud
                    if (item.groupId == null) {
                        // The delete is fire-and-forget: with a null callback its outcome is never
                        // reported, and the item is left out of the result.
                        deleteSchedule(item.scheduleId, null);
                    } else {
                        // Items sharing a groupId collect in one group, e.g. items with groups A,
                        // B, A produce two groups, A holding two items.
                        ScheduleGroup group = scheduleGroups.get(item.groupId);
                        if (group == null) {
                            group = new ScheduleGroup();
                            group.id = item.groupId;
                            scheduleGroups.put(item.groupId, group);
                        }
                        group.addItem(item);
                    }
                }

                ArrayList<ScheduleGroup> groups = new ArrayList<>(scheduleGroups.values());
                // Sorting makes the result order independent of the map's order; ScheduleGroup
                // must be Comparable for this call.
                Collections.sort(groups);
                callback.onSuccess(groups);
            }
        });
    }

    /**
     * Requests a new token with the app id and primaryKey as client id; callback may be null.
     */
    public void login(final Callback2<PhilipsUser> callback) {
        final String errorName = "Login Failed";
        httpManager.getTokenV2(application, getAppId(), serverConfig.primaryKey, new ApiCallback() {
            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
                if (callback != null) {
                    callback.onFailure(buildErrorMessage(errorName, errorCode, reason));
                }
            }

            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage(errorName, response);
                notifyError(msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                loggedIn = true;

                PhilipsUser user = new PhilipsUser();
                user.parse(response);

                // The token is set on the HTTP manager before updatePushLanguage runs below, so
                // that request carries the new token.
                httpManager.setToken(user.accessToken);
                // A first login stores the whole user in sessionConfig; later logins only refresh
                // its stored access token.
                if (userSession == null) {
                    sessionConfig.setUser(user);
                } else {
                    sessionConfig.setAccessToken(user.accessToken);
                }
                userSession = user;

                if (callback != null) {
                    callback.onSuccess(user);
                }
                // Runs after the caller's callback, and its outcome never changes the login
                // result.
                updatePushLanguage();
            }
        });
    }

    /**
     * Reads the push id the server holds for the device; PushSwitchCallback reports true only when
     * it equals pushId.
     */
    public void checkDevicePush(String deviceId, String pushId, Callback2<Boolean> callback) {
        httpManager.getDevicePushId(application, deviceId, new PushSwitchCallback(pushId, callback));
    }

    public void getSurvey(String deviceId, final Callback2<PersonalizeBean> callback) {
        final String errorName = "Survey Obtain Failed";
        httpManager.getUpdatecheck(application, deviceId, new ApiCallback() {

            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage(errorName, response);
                notifyError(msg);
                callback.onFailure(msg);
            }

            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
                callback.onFailure(buildErrorMessage(errorName, errorCode, reason));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject dataJson = response.optJSONObject("data");
                    // A missing or empty data object is reported as success with null, and so is
                    // any exception while parsing, so callers must treat null as no saved survey.
                    if (dataJson == null || dataJson.length() < 1) {
                        callback.onSuccess(null);
                        return;
                    }
                    JSONObject userSelectionJson = dataJson.optJSONObject("user_selection");
                    PersonalizeBean personalizeBean = new PersonalizeBean(userSelectionJson);
                    callback.onSuccess(personalizeBean);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onSuccess(null);
                }
            }
        });
    }

    public void createShareCode(String deviceId, final Callback2<String> callback) {
        final String errorName = "ShareCode Request Failed";
        httpManager.createShareCode(application, deviceId, new ApiCallback() {

            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage(errorName, response);
                notifyError(msg);
                callback.onFailure(msg);
            }

            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
                callback.onFailure(buildErrorMessage(errorName, errorCode, reason));
            }

            @Override
            public void onSuccess(JSONObject response) {
                JSONObject dataObject = response.optJSONObject("data");
                // optString yields an empty string when vercode is absent, and that is still
                // reported as success.
                String shareCode = dataObject.optString("vercode");
                callback.onSuccess(shareCode);
            }
        });
    }

    /**
     * Looks up MQTT connection hosts for all given device ids in one request.
     */
    public void getDeviceHosts(String[] deviceIds, final Callback2<ArrayList<MXMqttHost>> callback) {
        final String errorName = "Device Host Failed";
        httpManager.getDeviceHostV2(application, deviceIds, new ApiCallback() {
            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
                String msg = buildErrorMessage(errorName, errorCode, reason);
                callback.onFailure(msg);
            }

            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage(errorName, response);
                notifyError(msg);
                callback.onFailure(msg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    ArrayList<MXMqttHost> mqttInfos = new ArrayList<>();

                    // Strict getters are used here, so a missing data or mqttinfos field throws
                    // and is reported as a failure carrying only errorName, without server
                    // details.
                    JSONObject data = response.getJSONObject("data");
                    JSONArray mqttInfoArray = data.getJSONArray("mqttinfos");

                    int size = mqttInfoArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject mqttInfoObject = mqttInfoArray.getJSONObject(i);
                        mqttInfos.add(new MXMqttHost(mqttInfoObject));
                    }
                    callback.onSuccess(mqttInfos);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(errorName);
                }
            }
        });
    }

    public void getHistory(String deviceId, String type, final Callback2<JSONArray> callback) {
        final String errorName = "Histories Request Failed";
        httpManager.history(application, deviceId, type, new ApiCallback() {

            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage(errorName, response);
                notifyError(msg);
                callback.onFailure(msg);
            }

            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
                callback.onFailure(buildErrorMessage(errorName, errorCode, reason));
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The array is passed on as is and is null when the response has no data array.
                JSONArray dataArray = response.optJSONArray("data");
                callback.onSuccess(dataArray);
            }
        });
    }

    /**
     * Posts the caller's survey choices for one device; success carries no value.
     */
    public void submitSurvey(String deviceId, String templates, HashMap<String, Integer[]> userOptions, final Callback2<Void> callback) {
        final String errorName = "Submit Survey  Failed";
        SurveyBean surveyBean = new SurveyBean();
        surveyBean.setTemplates(templates);
        surveyBean.setDevice_id(deviceId);
        surveyBean.setUser_selection(userOptions);

        httpManager.postUpdatecheck(application, surveyBean, new ApiCallback() {

            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage("Submit Survey Failed", response);
                notifyError(msg);
                callback.onFailure(msg);
            }

            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
                callback.onFailure(buildErrorMessage(errorName, errorCode, reason));
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(null);
            }
        });
    }

    public void batchUnbindDevices(String[] deviceIds, final Callback2<ArrayList<String>> callback) {
        final String errorName = "Batch Unbind Failed";
        httpManager.getBatchUnbindDevices(application, deviceIds, new ApiCallback() {

            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
                if (callback != null) {
                    callback.onFailure(buildErrorMessage(errorName, errorCode, reason));
                }
            }

            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage(errorName, response);
                notifyError(msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The result lists the ids the server reports as unbound, not the requested ids,
                // and each of them is sent to updateAlexaStatus with REMOVE.
                ArrayList<String> deviceIds = new ArrayList<>();

                JSONObject data = response.optJSONObject("data");
                JSONArray deviceIdsArray = data.optJSONArray("device_ids");
                if (deviceIdsArray != null) {
                    int count = deviceIdsArray.length();
                    for (int i = 0; i < count; i++) {
                        String deviceId = deviceIdsArray.optString(i);
                        deviceIds.add(deviceId);
                        updateAlexaStatus(deviceId, "REMOVE");
                    }
                }

                if (callback != null) {
                    callback.onSuccess(deviceIds);
                }
            }
        });
    }

    public void unbindDevice(String deviceId, final Callback2<String> callback) {
        final String errorName = "Unbind Failed";
        httpManager.unBindDevice(application, deviceId, new ApiCallback() {

            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
                if (callback != null) {
                    callback.onFailure(buildErrorMessage(errorName, errorCode, reason));
                }
            }

            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage(errorName, response);
                notifyError(msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                JSONObject dataJson = response.optJSONObject("data");
                // The id reported back by the server, not the requested one, is used for
                // updateAlexaStatus and passed to the callback.
                String deviceId = dataJson.optString("device_id");
                updateAlexaStatus(deviceId, "REMOVE");
                if (callback != null) {
                    callback.onSuccess(deviceId);
                }
            }
        });
    }

    /**
     * Fire-and-forget: errors are only logged and success is written to AppLog. Because
     * parseErrorMessage gets a null short name, a server error without meta logs nothing.
     */
    public void updatePushLanguage() {
        httpManager.updatePushLanguage(application, getLanguageCode(), new ApiCallback() {

            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage(null, response);
                notifyError(msg);
            }

            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
            }

            @Override
            public void onSuccess(JSONObject response) {
                AppLog.log("BeldeRixCloud", String.format(
                        "putNotificationLanguage = %s", response.toString()));
            }
        });
    }

    public void updatePushId(String previousPushId, String pushId, final Callback2<Void> callback) {
        final String errorName = "Update push id failed";
        // An empty or null new push id returns at once without calling the callback, so the caller
        // gets no result in that case.
        if (TextUtils.isEmpty(pushId)) {
            return;
        }

        httpManager.updatePushId(application, pushId, previousPushId, new ApiCallback() {

            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage(errorName, response);
                notifyError(msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
                if (callback != null) {
                    callback.onFailure(buildErrorMessage(errorName, errorCode, reason));
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }
    /**
     * Sends the whole schedule as JSON under its scheduleId; ScheduleCallback returns the server's
     * copy parsed into a new ScheduleItem.
     */
    public void updateSchedule(ScheduleItem schedule, final Callback2<ScheduleItem> callback) {
        httpManager.updataSchedule(application,
                schedule.scheduleId, schedule.toJson(), new ScheduleCallback(callback));
    }

    /**
     * Chooses the bind API by scanVersion: 3 or higher, e.g. 3, uses bindDeviceV3 with device id,
     * model id and app id; anything lower, e.g. 2, goes through bindDeviceV2. Both paths report
     * through BindCallback.
     */
    public void bindDevice(String deviceToken, String deviceId, int scanVersion, String deviceType, String modelId, final Callback2<CloudDevice> callback) {
        if (scanVersion >= 3) {
            httpManager.bindDeviceV3(application,
                    deviceToken, deviceType, getAppId(), deviceId, modelId, new BindCallback(callback));
        } else {
            bindDeviceV2(deviceToken, deviceType, modelId, callback);
        }
    }

    public void bindDeviceV2(String deviceToken, String deviceId, String deviceType, final Callback2<CloudDevice> callback) {
        httpManager.bindDeviceV2(application,
                deviceToken, deviceId, getAppId(), deviceType, new BindCallback(callback));
    }

    /**
     * Binds several devices of one type and model in one request; every returned device is marked
     * bindVersion 3 and sent to updateAlexaStatus with ADD before the list is passed on.
     */
    public void batchBindDevices(
            String[] deviceIds, String deviceType, String modelId, final Callback2<ArrayList<CloudDevice>> callback) {
        final String errorName = "Batch Bind Failed";
        httpManager.batchBindDevices(application, deviceIds, deviceType, modelId, getAppId(), new ApiCallback() {
            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
                String msg = buildErrorMessage(errorName, errorCode, reason);
                callback.onFailure(msg);
            }

            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage(errorName, response);
                notifyError(msg);
                callback.onFailure(msg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                ArrayList<CloudDevice> devices = new ArrayList<>();

                JSONArray dataArray = response.optJSONArray("data");
                int size = dataArray.length();
                for (int i = 0; i < size; ++i) {
                    JSONObject dataJson = dataArray.optJSONObject(i);

                    CloudDevice device = new CloudDevice(dataJson);
                    device.bindVersion = 3;
                    updateAlexaStatus(device.deviceId, "ADD");
                    devices.add(device);
                }
                callback.onSuccess(devices);
            }
        });
    }

    /**
     * Binds a device through a share code; the caller is notified before updateAlexaStatus runs.
     */
    public void bindShareDevice(
            String adminDeviceId, String deviceType, String modelId, String shareCode, final Callback2<CloudDevice> callback) {
        httpManager.scanAdminDeviceCode(
                application, adminDeviceId, modelId, deviceType, shareCode, new ApiCallback() {
                    @Override
                    public void onError(int errorCode, String reason) {
                        onHttpError(errorCode, reason);
                        callback.onFailure(buildErrorMessage("Bind Share Failed", errorCode, reason));
                    }

                    @Override
                    public void onErrorResponse(JSONObject response) {
                        String msg = parseErrorMessage("Bind Share Failed", response);
                        notifyError(msg);
                        callback.onFailure(msg);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject deviceJson = response.optJSONObject("data");
                        CloudDevice device = new CloudDevice(deviceJson);
                        callback.onSuccess(device);
                        updateAlexaStatus(device.deviceId, "ADD");
                    }
                });
    }

    /**
     * Reports a device ADD or REMOVE to the cloud list keyed by sessionConfig.getUserKey(). The
     * log prints three booleans, each true meaning one reason to skip: a null id, not logged in
     * per sessionConfig, or the feature unsupported by serverConfig; e.g. "false, false, true"
     * means only the last applies and nothing is sent. Outcomes are only logged.
     */
    public void updateAlexaStatus(String deviceId, String status) {
        AppLog.log("BeldeRixCloud", String.format("okgo-changeAlexaStatus - %s, %s, %s",
                deviceId == null, !sessionConfig.isLoggedIn(), !serverConfig.isAlexaSupported()));
        if (deviceId == null || !sessionConfig.isLoggedIn() || !serverConfig.isAlexaSupported()) {
            return;
        }

        httpManager.updateAlexaDeviceList(application, deviceId,
                sessionConfig.getUserKey(), status, new ApiCallback() {

                    @Override
                    public void onErrorResponse(JSONObject response) {
                        String msg = parseErrorMessage(null, response);
                        notifyError(msg);
                    }

                    @Override
                    public void onError(int errorCode, String reason) {
                        onHttpError(errorCode, reason);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                    }
                });
    }

    /**
     * Clears the in-memory user and token only; sessionConfig is not touched here and the
     * singleton stays alive, so login can run again on the same instance.
     */
    public void logout() {
        loggedIn = false;
        userSession = null;
        if (httpManager != null) {
            httpManager.setToken(null);
        }
    }

    /**
     * Posts a new schedule's JSON; the result is the server's parsed copy via ScheduleCallback.
     */
    public void createSchedule(
            ScheduleItem scheduleItem, final Callback2<ScheduleItem> callback) {
        httpManager.createSchedule(application, scheduleItem.toJson(), new ScheduleCallback(callback));
    }

    /**
     * The callback is optional, as listSchedules passes null; on success it receives the
     * scheduleId that was requested.
     */
    public void deleteSchedule(
            String scheduleId, final Callback2<String> callback) {
        final String errorName = "Schedule Delete Failed";
        httpManager.deleteSchedule(application, scheduleId, new ApiCallback() {
            @Override
            public void onErrorResponse(JSONObject response) {
                String msg = parseErrorMessage(errorName, response);
                notifyError(msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onError(int errorCode, String reason) {
                onHttpError(errorCode, reason);
                if (callback != null) {
                    callback.onFailure(buildErrorMessage(errorName, errorCode, reason));
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (callback != null) {
                    callback.onSuccess(scheduleId);
                }
            }
        });
    }

    /**
     * The second argument, named turn, is forwarded as the push id that PushSwitchCallback
     * compares with the server's reply; the switch value itself is fixed to "off".
     */
    public void turnPushOff(String deviceId, String turn, Callback2<Boolean> callback) {
        setPushSwitch(deviceId, "off", turn, callback);
    }

    /**
     * Same as turnPushOff with the switch value fixed to "on".
     */
    public void turnPushOn(String deviceId, String turn, Callback2<Boolean> callback) {
        setPushSwitch(deviceId, "on", turn, callback);
    }

    /**
     * Returns primaryKey, the same value login sends when requesting a token; null only when
     * serverConfig is null.
     */
    public String getClientId() {
        if (serverConfig == null) {
            return null;
        }
        return serverConfig.primaryKey;
    }

    /**
     * Returns secondaryKey, which the constructor also gives the HTTP manager as its secret.
     */
    public String getClientSecret() {
        if (serverConfig == null) {
            return null;
        }
        return serverConfig.secondaryKey;
    }

    public String getUserId() {
        if (userSession == null) {
            return null;
        }
        return userSession.userId;
    }

    /**
     * Result contract of the request methods: onSuccess receives the parsed value, which some
     * methods allow to be null, and onFailure receives the formatted error text.
     */
    public interface Callback2<Result> {

        void onSuccess(Result result);

        void onFailure(String message);
    }

    public interface Logger {
        void log(String message);
    }

    /**
     * Shared by createSchedule and updateSchedule; both failure paths use the "Schedule Failed"
     * name.
     */
    private class ScheduleCallback implements ApiCallback {
        private Callback2<ScheduleItem> callback;

        public ScheduleCallback(Callback2<ScheduleItem> callback) {
            this.callback = callback;
        }

        @Override
        public void onErrorResponse(JSONObject response) {
            String msg = parseErrorMessage("Schedule Failed", response);
            notifyError(msg);
            callback.onFailure(msg);
        }

        @Override
        public void onError(int errorCode, String reason) {
            onHttpError(errorCode, reason);
            callback.onFailure(buildErrorMessage("Schedule Failed", errorCode, reason));
        }

        @Override
        public void onSuccess(JSONObject response) {
            JSONObject dataJson = response.optJSONObject("data");
            ScheduleItem item = new ScheduleItem(dataJson);
            callback.onSuccess(item);
        }
    }

    /**
     * Shared by checkDevicePush and the push switch calls, so each reports whether the server's
     * push_id equals the expected pushId.
     */
    private class PushSwitchCallback implements ApiCallback {
        private String pushId;
        private Callback2<Boolean> callback;

        private PushSwitchCallback(String pushId, Callback2<Boolean> callback) {
            this.pushId = pushId;
            this.callback = callback;
        }

        @Override
        public void onError(int errorCode, String reason) {
            onHttpError(errorCode, reason);
            callback.onFailure(buildErrorMessage("Notification Enable Failed", errorCode, reason));
        }

        @Override
        public void onErrorResponse(JSONObject response) {
            String msg = parseErrorMessage("Notification Enable Failed", response);
            notifyError(msg);
            callback.onFailure(msg);
        }

        @Override
        public void onSuccess(JSONObject response) {
            JSONObject dataJson = response.optJSONObject("data");
            // optString returns an empty string for a missing key, never null, so a null pushId
            // yields false here.
            boolean enabled = TextUtils.equals(dataJson.optString("push_id"), pushId);
            callback.onSuccess(enabled);
        }
    }

    /**
     * Shared by bindDeviceV2 and bindDeviceV3; both mark the device with bindVersion 3 and report
     * it with ADD after the caller's callback.
     */
    private class BindCallback implements ApiCallback {
        private Callback2<CloudDevice> callback;

        private BindCallback(Callback2<CloudDevice> callback) {
            this.callback = callback;
        }

        @Override
        public void onErrorResponse(JSONObject response) {
            String msg = parseErrorMessage("Bind Failed", response);
            notifyError(msg);
            callback.onFailure(msg);
        }

        @Override
        public void onError(int errorCode, String reason) {
            onHttpError(errorCode, reason);
            String msg = buildErrorMessage("Bind Failed", errorCode, reason);
            callback.onFailure(msg);
        }

        @Override
        public void onSuccess(JSONObject response) {
            // Logs the full bind response before parsing.
            AppLog.log("BeldeRixCloud", String.format("DEBUG---Acme - BELDERIX-Bind-Result= %s", response.toString()));

            JSONObject dataObj = response.optJSONObject("data");

            CloudDevice device = new CloudDevice(dataObj);
            device.bindVersion = 3;
            callback.onSuccess(device);
            updateAlexaStatus(device.deviceId, "ADD");
        }
    }
}
