package com.obmevia.zmtfeeds.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings: the app key and secret of the last build, and what the app config response
 * set (log upload, ad and network settings). Kept in one private SharedPreferences file; a value
 * never set reads as its default.
 */
public class ZMTUserDAO {

    private static ZMTUserDAO mInstance;
    private SharedPreferences preference;
    private SharedPreferences.Editor editor;

    private String APP_KEY = "APP_KEY";
    private String APP_SECRET = "APP_SECRET";
    private String UPLOAD_TIMER = "UPLOAD_TIMER";
    private String MAX_KEEP_INTERVAL = "MAX_KEEP_INTERVAL";
    private String MAX_RETRY_TIMES = "MAX_RETRY_TIMES";
    private String SHOULD_UPLOAD_DEVICE = "SHOULD_UPLOAD_DEVICE";
    private String SHOULD_UPLOAD_NETWORK = "SHOULD_UPLOAD_NETWORK";
    private String SHOULD_UPLOAD_GPS = "SHOULD_UPLOAD_GPS";
    private String SHOULD_UPLOAD_APP_LIST = "SHOULD_UPLOAD_APP_LIST";
    private String IMAGE_URL_PREFIX_OF_IMAGE_SET = "IMAGE_URL_PREFIX_OF_IMAGE_SET";
    private String IMAGE_URL_PREFIX_OF_VIDEO = "IMAGE_URL_PREFIX_OF_VIDEO";
    private String AD_BIG_IMAGE_WIDTH_MIN = "AD_BIG_IMAGE_WIDTH_MIN";
    private String CALC_AD_SIZE_BY_REAL_IMAGE = "CALC_AD_SIZE_BY_REAL_IMAGE";
    private String REFRESH_INTERVAL = "REFRESH_INTERVAL";
    private String TIMEOUT_INTERVAL = "TIMEOUT_INTERVAL";

    @SuppressLint("CommitPrefEdits")
    public ZMTUserDAO(Context context) {
        preference = context.getSharedPreferences("zmtfeedssdk_user", Context.MODE_PRIVATE);
        editor = preference.edit();
    }

    public static ZMTUserDAO getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ZMTUserDAO.class) {
                if (mInstance == null) {
                    mInstance = new ZMTUserDAO(context);
                }
            }
        }
        return mInstance;
    }

    public String getAppKey() {
        return preference.getString(APP_KEY, "");
    }

    public void setAppKey(String appKey) {
        editor.putString(APP_KEY, appKey).commit();
    }

    public String getAppSecret() {
        return preference.getString(APP_SECRET, "");
    }

    public void setAppSecret(String appSecret) {
        editor.putString(APP_SECRET, appSecret).commit();
    }

    /** Seconds between two log uploads (30 to 3600). */
    public int getUploadTimer() {
        return preference.getInt(UPLOAD_TIMER, 60);
    }

    public void setUploadTimer(int uploadTimer) {
        editor.putInt(UPLOAD_TIMER, uploadTimer).commit();
    }

    /** Seconds a log is kept before it is dropped unsent (1 to 30 days). */
    public long getMaxKeepInterval() {
        return preference.getLong(MAX_KEEP_INTERVAL, 7 * 86400);
    }

    public void setMaxKeepInterval(long maxKeepInterval) {
        editor.putLong(MAX_KEEP_INTERVAL, maxKeepInterval).commit();
    }

    /** How often a log is sent before it is dropped (1 to 5). */
    public int getMaxRetryTimes() {
        return preference.getInt(MAX_RETRY_TIMES, 3);
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        editor.putInt(MAX_RETRY_TIMES, maxRetryTimes).commit();
    }

    public void setShouldUploadDevice(boolean shouldUploadDevice) {
        editor.putBoolean(SHOULD_UPLOAD_DEVICE, shouldUploadDevice).commit();
    }

    public void setShouldUploadNetwork(boolean shouldUploadNetwork) {
        editor.putBoolean(SHOULD_UPLOAD_NETWORK, shouldUploadNetwork).commit();
    }

    public void setShouldUploadGps(boolean shouldUploadGps) {
        editor.putBoolean(SHOULD_UPLOAD_GPS, shouldUploadGps).commit();
    }

    public void setShouldUploadAppList(boolean shouldUploadAppList) {
        editor.putBoolean(SHOULD_UPLOAD_APP_LIST, shouldUploadAppList).commit();
    }

    /** Put before an image set's picture url that has no scheme. */
    public String getImageURLPrefixOfImageSet() {
        return preference.getString(IMAGE_URL_PREFIX_OF_IMAGE_SET, "https:");
    }

    public void setImageURLPrefixOfImageSet(String prefix) {
        editor.putString(IMAGE_URL_PREFIX_OF_IMAGE_SET, prefix).commit();
    }

    /** Put before a video's thumbnail url that has no scheme. */
    public String getImageURLPrefixOfVideo() {
        return preference.getString(IMAGE_URL_PREFIX_OF_VIDEO, "https:");
    }

    public void setImageURLPrefixOfVideo(String prefix) {
        editor.putString(IMAGE_URL_PREFIX_OF_VIDEO, prefix).commit();
    }

    public void setAdBigImageWidthMin(int width) {
        editor.putInt(AD_BIG_IMAGE_WIDTH_MIN, width).commit();
    }

    public void setCalcAdSizeByRealImage(boolean calc) {
        editor.putBoolean(CALC_AD_SIZE_BY_REAL_IMAGE, calc).commit();
    }

    public void setRefreshInterval(long refreshInterval) {
        editor.putLong(REFRESH_INTERVAL, refreshInterval).commit();
    }

    /** Seconds a feed request may take (10 to 60). */
    public int getTimeoutInterval() {
        return preference.getInt(TIMEOUT_INTERVAL, 15);
    }

    public void setTimeoutInterval(int timeoutInterval) {
        editor.putInt(TIMEOUT_INTERVAL, timeoutInterval).commit();
    }
}
