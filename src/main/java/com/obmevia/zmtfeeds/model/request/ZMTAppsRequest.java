/*
 * Serializable holder for one app entry in a device report: application info, package info and
 * usage statistics for the same app. ZMTConfigDataRequest carries a list of these in its apps
 * field. Nothing is validated or copied; the constructor and setters store the references given,
 * so any part may be null.
 */
package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * 设备上报的相关请求参数
 */
public class ZMTAppsRequest implements Serializable {

//-----------------------------------------------------------------------------------------------
//  变量
//-----------------------------------------------------------------------------------------------

    private ZMTApplicationInfoRequest applicationInfo;
    private ZMTPackageInfoRequest packageInfo;
    private ZMTUsageStatsRequest usageStats;

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    public ZMTAppsRequest(ZMTApplicationInfoRequest applicationInfo, ZMTPackageInfoRequest packageInfo, ZMTUsageStatsRequest usageStats) {
        // All three parts are set here, and there is no no-argument constructor, so a caller must
        // supply each part, or null, at creation.
        this.applicationInfo = applicationInfo;
        this.packageInfo = packageInfo;
        this.usageStats = usageStats;
    }

//-----------------------------------------------------------------------------------------------
//  公有方法
//-----------------------------------------------------------------------------------------------

    public ZMTApplicationInfoRequest getApplicationInfo() {
        return applicationInfo;
    }

    public ZMTPackageInfoRequest getPackageInfo() {
        return packageInfo;
    }

    public ZMTUsageStatsRequest getUsageStats() {
        return usageStats;
    }

    /**
     * Each setter replaces one stored reference and leaves the other two parts untouched.
     */
    public void setApplicationInfo(ZMTApplicationInfoRequest applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public void setPackageInfo(ZMTPackageInfoRequest packageInfo) {
        this.packageInfo = packageInfo;
    }

    public void setUsageStats(ZMTUsageStatsRequest usageStats) {
        this.usageStats = usageStats;
    }
}
