/*
 * Builds the JSON request bodies the SDK sends: a bare signed header, a data-list body, a config
 * body and two log-return bodies. Each builder reads the app key and secret from the ZMTUserDAO
 * singleton and takes the current Unix time in seconds. It serializes its payload with Gson and
 * signs with the MD5 of timestamp + secret + payload JSON; getCommonBody has no payload.
 * getDevice, getWifiAps and getGps collect the device, network and location parts that the payload
 * builders nest. Exceptions are swallowed: every builder returns null on failure except
 * getConfigCommonBody, which returns an empty string.
 */
package com.obmevia.zmtfeeds.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obmevia.zmtfeeds.api.ZMTNFAdInfo;
import com.obmevia.zmtfeeds.dao.ActionsEntity;
import com.obmevia.zmtfeeds.dao.WinnoticeEntity;
import com.obmevia.zmtfeeds.model.request.ZMTConfigDataRequest;
import com.obmevia.zmtfeeds.model.request.ZMTConfigRequest;
import com.obmevia.zmtfeeds.model.request.ZMTContentParamsRequest;
import com.obmevia.zmtfeeds.model.request.ZMTDataListDataRequest;
import com.obmevia.zmtfeeds.model.request.ZMTDataListRequest;
import com.obmevia.zmtfeeds.model.request.ZMTDeviceRequest;
import com.obmevia.zmtfeeds.model.request.ZMTGeneralLogDataRequest;
import com.obmevia.zmtfeeds.model.request.ZMTGeneralLogDetailPageRequest;
import com.obmevia.zmtfeeds.model.request.ZMTGeneralLogListPageRequest;
import com.obmevia.zmtfeeds.model.request.ZMTGeneralLogRequest;
import com.obmevia.zmtfeeds.model.request.ZMTGpsRequest;
import com.obmevia.zmtfeeds.model.request.ZMTLogReturnDataRequest;
import com.obmevia.zmtfeeds.model.request.ZMTLogReturnLogRequest;
import com.obmevia.zmtfeeds.model.request.ZMTLogReturnRequest;
import com.obmevia.zmtfeeds.model.request.ZMTNetworkRequest;
import com.obmevia.zmtfeeds.model.request.ZMTScreenSizeRequest;
import com.obmevia.zmtfeeds.model.request.ZMTUdidRequest;
import com.obmevia.zmtfeeds.model.request.ZMTWifiApsRequest;
import com.obmevia.zmtfeeds.util.CellInfo;
import com.obmevia.zmtfeeds.util.DeviceUtil;
import com.obmevia.zmtfeeds.util.Gps;
import com.obmevia.zmtfeeds.util.ImeiUtil;
import com.obmevia.zmtfeeds.util.MacUtil;
import com.obmevia.zmtfeeds.util.MobileUtil;
import com.obmevia.zmtfeeds.util.NetworkUtil;
import com.obmevia.zmtfeeds.util.StringUtils;
import com.obmevia.zmtfeeds.util.UtilTool;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Holds no fields; every method takes the Context it needs, so one instance can serve any number
 * of calls.
 */
public class ZMTBaseModelImpl {

    /**
     * 获取通用请求体
     */
    public String getCommonBody(Context context) {
        String commonResult = null;
        try {
            ZMTUserDAO userDAO = ZMTUserDAO.getInstance(context);
            String feedsKey = userDAO.getAppKey();
            // Dividing by 1000 gives whole seconds, and the same value goes into both the sign and
            // the body so the receiver can recompute the sign.
            long timeStamp = System.currentTimeMillis() / 1000;
            // With timestamp 100 and secret abc, the sign is MD5 of the text "100abc".
            String feedsSign = StringUtils.stringToMD5(timeStamp + userDAO.getAppSecret());

            ZMTCommonBody commonBody = new ZMTCommonBody(feedsKey, timeStamp, feedsSign);
            // A default Gson is used here, so HTML characters are escaped, unlike the other
            // builders, which turn escaping off.
            commonResult = new Gson().toJson(commonBody);

        } catch (Exception ex) {
            // commonResult is only assigned by the last step, so any exception makes the method
            // return null.
            return commonResult;
        }
        return commonResult;
    }

    /**
     * 获取全量请求体
     */
    public String getAdCommonBody(Context context, int page, int showCount, ArrayList<String> catIds) {
        String adCommonResult = null;
        try {
            ZMTUserDAO userDAO = ZMTUserDAO.getInstance(context);
            String feedsKey = userDAO.getAppKey();
            long timeStamp = System.currentTimeMillis() / 1000;

            // page, showCount and catIds are passed through as given; no range or null check is
            // made here.
            ZMTContentParamsRequest zmtContentParamsRequest = new ZMTContentParamsRequest(page, showCount, catIds);

            // Each collector returns null on its own failure and the build carries on; Gson's
            // default setting then leaves a null part out of the JSON.
            ZMTDeviceRequest zmtDeviceRequest = getDevice(context);

            ZMTNetworkRequest zmtNetworkRequest = getWifiAps(context);

            ZMTGpsRequest zmtGpsRequest = getGps(context);

            ZMTDataListDataRequest zmtDataListDataRequest = new ZMTDataListDataRequest(zmtContentParamsRequest, zmtDeviceRequest, zmtNetworkRequest, zmtGpsRequest);

            // One gson instance serializes both the payload and the envelope, so the signed
            // itemContent matches the nested data that is actually sent.
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            String itemContent = gson.toJson(zmtDataListDataRequest);

            // The sign covers the exact payload text, so any change to zmtDataListDataRequest
            // after this line would make it stale.
            String feedsSign = StringUtils.stringToMD5(timeStamp + userDAO.getAppSecret() + itemContent);

            ZMTDataListRequest zmtDataListRequest = new ZMTDataListRequest(feedsKey, timeStamp, feedsSign, zmtDataListDataRequest);

            adCommonResult = gson.toJson(zmtDataListRequest);

        } catch (Exception e) {
            return adCommonResult;
        }

        return adCommonResult;
    }

    /**
     * Signed body for the app config request; unlike the other builders it returns "" on failure,
     * so callers must test for empty rather than null.
     */
    public String getConfigCommonBody(Context context) {
        String configCommonResult = null;

        try {
            ZMTUserDAO userDAO = ZMTUserDAO.getInstance(context);
            String feedsKey = "";
            // The key falls back to an empty string when getInstance returns null.
            if (null != userDAO)
                feedsKey = userDAO.getAppKey();
            long timeStamp = System.currentTimeMillis() / 1000;

            ZMTDeviceRequest zmtDeviceRequest = getDevice(context);

            // 配置请求只上报设备信息
            ZMTConfigDataRequest zmtConfigDataRequest = new ZMTConfigDataRequest(zmtDeviceRequest, null, null, null);

            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            String itemContent = gson.toJson(zmtConfigDataRequest);

            String feedsSign = StringUtils.stringToMD5(timeStamp + userDAO.getAppSecret() + itemContent);

            ZMTConfigRequest zmtConfigRequest = new ZMTConfigRequest(feedsKey, timeStamp, feedsSign, zmtConfigDataRequest);

            configCommonResult = gson.toJson(zmtConfigRequest);

        } catch (Exception ex) {
            return "";
        }

        return configCommonResult;
    }

    public String getGeneralLogBody(Context context) {
        String generalLogResult = null;
        try {
            ZMTUserDAO userDAO = ZMTUserDAO.getInstance(context);
            String feedsKey = userDAO.getAppKey();
            long timeStamp = System.currentTimeMillis() / 1000;
            // udid is the IMEI, udid1 its MD5, udid2 the MAC from getMacAdress with
            // getLocalMacAddress as fallback when null or empty, and udid3 the Android ID;
            // getLogCommonBody, getLogNewsBody and getDevice repeat the same block.
            String udidStr = ImeiUtil.getImei(context);
            String udid1Str = StringUtils.stringToMD5(udidStr);
            String udid2Str = MacUtil.getMacAdress(context);
            if (udid2Str == null || udid2Str.equals("")) {
                udid2Str = MacUtil.getLocalMacAddress();
            }
            String udid3Str = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            ZMTUdidRequest zmtUdidRequest = new ZMTUdidRequest(udidStr, udid1Str, udid2Str, udid3Str);

            ZMTLogDAO logDAO = ZMTLogDAO.getInstance(context);
            // List-page and detail-page view and stay values are copied out of ZMTLogDAO before it
            // is cleared below.
            ZMTGeneralLogListPageRequest generalLogListPageRequest = new ZMTGeneralLogListPageRequest(logDAO.getList_page_pv(), logDAO.getList_page_stay());

            ZMTGeneralLogDetailPageRequest generalLogDetailPageRequest = new ZMTGeneralLogDetailPageRequest(logDAO.getDetail_page_pv(), logDAO.getDetail_page_stay());

            ZMTGeneralLogDataRequest zmtGeneralLogDataRequest = new ZMTGeneralLogDataRequest(zmtUdidRequest, generalLogListPageRequest, generalLogDetailPageRequest);

            // The clear runs before serialization and signing; if a later step throws, the method
            // returns null and the values read above are not sent.
            logDAO.clear();

            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            String actionStr = gson.toJson(zmtGeneralLogDataRequest);

            String feedsSign = StringUtils.stringToMD5(timeStamp + userDAO.getAppSecret() + actionStr);

            ZMTGeneralLogRequest zmtGeneralLogRequest = new ZMTGeneralLogRequest(feedsKey, timeStamp, feedsSign, zmtGeneralLogDataRequest);
            generalLogResult = gson.toJson(zmtGeneralLogRequest);
        } catch (Exception ex) {
            return generalLogResult;
        }
        return generalLogResult;
    }

    /**
     * Packs every queued ActionsEntity, in list order, into one signed log-return body. An empty
     * list still yields a body with an empty log array, while a null list throws and returns null.
     */
    public String getLogCommonBody(Context context, ArrayList<ActionsEntity> list) {
        String logCommonResult = null;

        try {
            ZMTUserDAO dao = ZMTUserDAO.getInstance(context);
            String feedsKey = dao.getAppKey();
            long timeStamp = System.currentTimeMillis() / 1000;
            String udidStr = ImeiUtil.getImei(context);
            String udid1Str = StringUtils.stringToMD5(udidStr);
            String udid2Str = MacUtil.getMacAdress(context);
            if (udid2Str == null || udid2Str.equals("")) {
                udid2Str = MacUtil.getLocalMacAddress();
            }
            String udid3Str = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            ZMTUdidRequest zmtUdidRequest = new ZMTUdidRequest(udidStr, udid1Str, udid2Str, udid3Str);

            ArrayList<ZMTLogReturnLogRequest> logReturnLogRequests = new ArrayList<>();
            ZMTLogReturnLogRequest zmtLogReturnLogRequest;

            // 任一条目出错时整个请求体作废
            for (ActionsEntity actionsItem : list) {
                String requestIdValue = actionsItem.getRequestId();
                int itemTypeValue = actionsItem.getItemType();
                String itemIdValue = actionsItem.getItemId();
                int actionValue = actionsItem.getAction();
                long actionTimeValue = actionsItem.getActionTime();
                Gson gson1 = new Gson();
                String winnoticeStr = actionsItem.getWinnotice();
                // Each entity stores its winnotice list as a JSON string; parsing it back lets it
                // nest as an array instead of a quoted string.
                Type type = new TypeToken<ArrayList<WinnoticeEntity>>() {
                }.getType();
                ArrayList<WinnoticeEntity> winnoticeEntities = gson1.fromJson(winnoticeStr, type);
                zmtLogReturnLogRequest = new ZMTLogReturnLogRequest(requestIdValue, itemTypeValue, itemIdValue, actionValue, actionTimeValue, winnoticeEntities);
                logReturnLogRequests.add(zmtLogReturnLogRequest);
            }

            ZMTLogReturnDataRequest zmtLogReturnDataRequest = new ZMTLogReturnDataRequest(zmtUdidRequest, logReturnLogRequests);

            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            // jsonStr is the exact payload text that the sign covers.
            String jsonStr = gson.toJson(zmtLogReturnDataRequest).toString();

            String feedsSign = StringUtils.stringToMD5(timeStamp + dao.getAppSecret() + jsonStr);

            ZMTLogReturnRequest zmtLogReturnRequest = new ZMTLogReturnRequest(feedsKey, timeStamp, feedsSign, zmtLogReturnDataRequest);
            logCommonResult = gson.toJson(zmtLogReturnRequest);
        } catch (Exception ex) {
            return null;
        }

        return logCommonResult;
    }

    /**
     * Signed log-return body for one ad event. The body has a single log entry with item type 2
     * and no winnotice list.
     */
    public String getLogNewsBody(Context context, ZMTNFAdInfo zmtNFAdInfo, int actionTypeInt) {
        String newsLogResult = null;
        try {
            ZMTUserDAO dao = ZMTUserDAO.getInstance(context);
            String feedsKey = dao.getAppKey();
            long timeStamp = System.currentTimeMillis() / 1000;
            String udidStr = ImeiUtil.getImei(context);
            String udid1Str = StringUtils.stringToMD5(udidStr);
            String udid2Str = MacUtil.getMacAdress(context);
            if (udid2Str == null || udid2Str.equals("")) {
                udid2Str = MacUtil.getLocalMacAddress();
            }
            String udid3Str = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            ZMTUdidRequest zmtUdidRequest = new ZMTUdidRequest(udidStr, udid1Str, udid2Str, udid3Str);

            ArrayList<ZMTLogReturnLogRequest> logReturnLogRequests = new ArrayList<>();
            String requestIdValue = zmtNFAdInfo.getRequestId();
            // The item id joins the search key and click URL with a colon, e.g. key abc and URL u
            // give "abc:u".
            String itemIdValue = zmtNFAdInfo.getSearchKey() + ":" + zmtNFAdInfo.getClickUrl();
            // The current time is read again here, so the action time can differ by a second from
            // the timeStamp used in the sign.
            long actionTimeValue = System.currentTimeMillis() / 1000;
            ZMTLogReturnLogRequest zmtLogReturnLogRequest = new ZMTLogReturnLogRequest(requestIdValue, 2, itemIdValue, actionTypeInt, actionTimeValue, null);
            logReturnLogRequests.add(zmtLogReturnLogRequest);

            ZMTLogReturnDataRequest zmtLogReturnDataRequest = new ZMTLogReturnDataRequest(zmtUdidRequest, logReturnLogRequests);

            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            String jsonStr = gson.toJson(zmtLogReturnDataRequest).toString();

            String feedsSign = StringUtils.stringToMD5(timeStamp + dao.getAppSecret() + jsonStr);

            ZMTLogReturnRequest zmtLogReturnRequest = new ZMTLogReturnRequest(feedsKey, timeStamp, feedsSign, zmtLogReturnDataRequest);
            newsLogResult = gson.toJson(zmtLogReturnRequest);
        } catch (Exception ex) {
            return newsLogResult;
        }
        return newsLogResult;
    }

    /**
     * Fills fixed type and os strings, the OS release, brand, model, screen size and the same four
     * identifiers as the log builders. NoClassDefFoundError is an Error that catch Exception
     * misses, so it is caught separately to return null instead of crashing.
     */
    private ZMTDeviceRequest getDevice(Context context) {
        ZMTDeviceRequest zmtDeviceRequest = null;

        try {
            String type = "1";
            String os = "1";
            String osVersion = "" + Build.VERSION.RELEASE;
            String brandValue = Build.BRAND;
            String modelValue = Build.MODEL;
            // Index 0 is read as width and index 1 as height; a shorter array throws and the
            // method returns null.
            int[] widthHeight = DeviceUtil.getWidthHeight(context);
            ZMTScreenSizeRequest zmtScreenSizeRequest = new ZMTScreenSizeRequest(widthHeight[0], widthHeight[1]);

            String udidStr = ImeiUtil.getImei(context);
            String udid1Str = StringUtils.stringToMD5(udidStr);
            String udid2Str = MacUtil.getMacAdress(context);
            if (udid2Str == null || udid2Str.equals("")) {
                udid2Str = MacUtil.getLocalMacAddress();
            }
            String udid3Str = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            ZMTUdidRequest zmtUdidRequest = new ZMTUdidRequest(udidStr, udid1Str, udid2Str, udid3Str);

            zmtDeviceRequest = new ZMTDeviceRequest(type, os, osVersion, brandValue, modelValue, zmtScreenSizeRequest, zmtUdidRequest);
        } catch (NoClassDefFoundError error) {
            return zmtDeviceRequest;
        } catch (Exception ex) {
            return zmtDeviceRequest;
        }

        return zmtDeviceRequest;
    }

    /**
     * name comes from getMobileName and cellID from the first CellInfo when the network is
     * unavailable, on Wi-Fi or on mobile. Only an available network that is neither sets name to 0
     * and leaves cellID empty.
     */
    private ZMTNetworkRequest getWifiAps(Context context) {
        ZMTNetworkRequest zmtNetworkRequest = null;

        try {
            boolean isNetAvailable = NetworkUtil.isNetworkAvailable(context);
            int accessType = MobileUtil.GetNetworkType(context);

            int name = 0;
            String mcc = "";
            String cellID = "";

            // UtilTool.init runs before the branch, even on the path that ignores its result.
            ArrayList<CellInfo> cells = UtilTool.init(context);

            if (isNetAvailable) {
                if (NetworkUtil.isWiFi(context)) {
                    name = MobileUtil.getMobileName(context);
                    // cellID stays "" when cells is null or empty.
                    if (cells != null && cells.size() > 0) {
                        CellInfo cell = cells.get(0);
                        cellID = cell.getCellId() + "";
                    }
                } else if (NetworkUtil.isMobile(context)) {
                    name = MobileUtil.getMobileName(context);
                    if (cells != null && cells.size() > 0) {
                        CellInfo cell = cells.get(0);
                        cellID = cell.getCellId() + "";
                    }
                } else {
                    name = 0;
                }
            } else {
                name = MobileUtil.getMobileName(context);
                if (cells != null && cells.size() > 0) {
                    CellInfo cell = cells.get(0);
                    cellID = cell.getCellId() + "";
                }
            }

            String ip = "0.0.0.0";
            ZMTWifiApsRequest zmtWifiApsRequest = new ZMTWifiApsRequest("", 0, "", false);
            zmtNetworkRequest = new ZMTNetworkRequest(ip, accessType, name, cellID, mcc, zmtWifiApsRequest);
        } catch (NoClassDefFoundError error) {
            return zmtNetworkRequest;
        } catch (Exception e) {
            return zmtNetworkRequest;
        }

        return zmtNetworkRequest;
    }

    /**
     * Public, unlike the other collectors; it returns null only if a failure happens outside the
     * inner location try.
     */
    public ZMTGpsRequest getGps(Context context) {
        ZMTGpsRequest zmtGpsRequest = null;
        try {
            double lat = 0;
            double lon = 0;
            try {
                Gps gps = new Gps(context);
                // getLocation() is called once per coordinate; a throw on either call leaves both
                // values at 0.
                lat = gps.getLocation().getLatitude();
                lon = gps.getLocation().getLongitude();
            } catch (Exception ex) {
                // 定位失败时使用 0,0
            }
            int map_type = 1;
            long timestamp = System.currentTimeMillis() / 1000;
            // The constructor takes longitude before latitude.
            zmtGpsRequest = new ZMTGpsRequest(map_type, lon, lat, timestamp);
        } catch (NoClassDefFoundError error) {
            return zmtGpsRequest;
        } catch (Exception e) {
            return zmtGpsRequest;
        }

        return zmtGpsRequest;
    }

    /**
     * Reads versionName from the app's manifest meta-data and returns the built-in default on any
     * exception, such as absent meta-data. If the meta-data exists but lacks the key,
     * Bundle.getString returns null and that null is returned.
     */
    public String getVersion(Context context) {
        String version = "2.0.3";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = appInfo.metaData.getString("versionName");
        } catch (Exception e) {
            version = "2.0.3";
        }
        return version;
    }
}
