/*
 * Shared constant values for the SDK: a log tag, item type names and int codes, user action codes,
 * display styles, device and OS type codes, and int status and lock values of the kind held in the
 * actions table's integer logStatus and isLocked columns.
 */
package com.obmevia.zmtfeeds.common;

public interface ZMTAppConst {
    public static final String TAG = "ZMTFeedsSdk";
    public static final String TYPE_NEWS = "news";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AD = "ad";
    public static final String TYPE_IMAGE = "image";
    //item的新闻类型值
    public static final int TYPE_NEWS_INT = 1;
    public static final int TYPE_AD_INT = 2;

    public static final int NO_1 = 1;
    public static final int NO_0 = 0;
    public static final int NO_2 = 2;
    public static final int NO_3 = 3;
    public static final int NO_4 = 4;
    public static final int NO_5 = 5;
    public static final int NO_6 = 6;
    public static final int NO_7 = 7;
    public static final int NO_8 = 8;
    public static final int NO_9 = 9;
    public static final int NO_10 = 10;

    public static final int ACTION_SHOW = 1;
    public static final int ACTION_CLICK = 2;

    //显示的样式
    public static final int STYLE_COMMON = 0;
    public static final int STYLE_RED = 1;

    /**
     * Device and OS types are strings, not ints, so they must be compared with equals rather than
     * ==.
     */
    public static final String DEVICE_TYPE_PHONE = "1"; //手机
    public static final String DEVICE_TYPE_TABLET = "2"; //平板

    public static final String OS_TYPE_ANDROID = "1";
    public static final String OS_TYPE_IOS = "2";

    public static final int NO_WAP_50 = 50;
    public static final int NO_WAP_30 = 30;

    //log 数据状态
    public static final int LOG_STATUS_NONE = -1; //无状态，初始化
    public static final int LOG_STATUS_WAIT = 0; //等待数据处理
    public static final int LOG_STATUS_1 = 1;
    public static final int LOG_STATUS_2 = 2;
    public static final int LOG_STATUS_3 = 3;
    public static final int LOG_STATUS_4 = 4;
    public static final int LOG_STATUS_5 = 5;
    public static final int LOG_STATUS_999 = 999;

    public static final int LOG_LOCKED = 1; //数据库锁定
    public static final int LOG_UN_LOCKED = 0; //数据库解锁
    /**
     * NO_ERROR, NO_END and LOG_STATUS_NONE all equal -1, so a stored -1 alone does not tell which
     * meaning applies.
     */
    public static final int NO_ERROR = -1;

    public static final int NO_END = -1;
}
