/*
 * Serializable usage record for one app in a device report: app and package name, last time used,
 * first and last timestamps, and total foreground time. ZMTAppsRequest carries it as usageStats.
 * Values are stored as passed, with no checks.
 */
package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * 设备上报的相关请求参数
 */
public class ZMTUsageStatsRequest implements Serializable {

//-----------------------------------------------------------------------------------------------
//  变量
//-----------------------------------------------------------------------------------------------

    private String appName;
    private String packageName;
    /**
     * Four long values with no unit, range or ordering check; a firstTimeStamp greater than
     * lastTimeStamp is accepted as is.
     */
    private long lastTimeUsed;
    private long firstTimeStamp;
    private long lastTimeStamp;
    private long totalTimeInForeground;

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    public ZMTUsageStatsRequest(String appName, String packageName, long lastTimeUsed, long firstTimeStamp, long lastTimeStamp, long totalTimeInForeground) {
        // The constructor takes four longs in a row, lastTimeUsed, firstTimeStamp, lastTimeStamp,
        // totalTimeInForeground, and any swap among them compiles, so match this order exactly;
        // appName and packageName are likewise two adjacent Strings.
        this.appName = appName;
        this.packageName = packageName;
        this.lastTimeUsed = lastTimeUsed;
        this.firstTimeStamp = firstTimeStamp;
        this.lastTimeStamp = lastTimeStamp;
        this.totalTimeInForeground = totalTimeInForeground;
    }

//-----------------------------------------------------------------------------------------------
//  公有方法
//-----------------------------------------------------------------------------------------------

    public String getAppName() {
        return appName;
    }

    public long getFirstTimeStamp() {
        return firstTimeStamp;
    }

    public long getLastTimeStamp() {
        return lastTimeStamp;
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Returned unchanged; nothing is computed from the timestamps, so it need not equal
     * lastTimeStamp minus firstTimeStamp.
     */
    public long getTotalTimeInForeground() {
        return totalTimeInForeground;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setFirstTimeStamp(long firstTimeStamp) {
        this.firstTimeStamp = firstTimeStamp;
    }

    public void setLastTimeStamp(long lastTimeStamp) {
        this.lastTimeStamp = lastTimeStamp;
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTotalTimeInForeground(long totalTimeInForeground) {
        this.totalTimeInForeground = totalTimeInForeground;
    }
}
