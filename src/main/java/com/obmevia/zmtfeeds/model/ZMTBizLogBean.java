/*
 * Serializable settings bean for business-log uploading. It has four upload flags that start
 * false, and an int timer, int retry limit and long keep interval that default to 0. Two image URL
 * prefixes, for video and image-set items, default to "https:". The boolean getters use a get
 * prefix rather than is.
 */
package com.obmevia.zmtfeeds.model;

import java.io.Serializable;

public class ZMTBizLogBean implements Serializable {
    private boolean shouldUploadDevice = false;

    private boolean shouldUploadNetwork = false;

    private boolean shouldUploadGps = false;

    private boolean shouldUploadAppList = false;

    private int uploadTimer;

    private int maxRetryTimes;

    private long maxKeepInterval;

    /**
     * The https: default holds only when nothing overwrites it; a setter called with null replaces
     * it with null.
     */
    private String imageURLPrefixOfVideo = "https:";

    private String imageURLPrefixOfImageSet = "https:";

    public String getImageURLPrefixOfImageSet() {
        return imageURLPrefixOfImageSet;
    }

    public void setImageURLPrefixOfImageSet(String imageURLPrefixOfImageSet) {
        this.imageURLPrefixOfImageSet = imageURLPrefixOfImageSet;
    }

    public String getImageURLPrefixOfVideo() {
        return imageURLPrefixOfVideo;
    }

    public void setImageURLPrefixOfVideo(String imageURLPrefixOfVideo) {
        this.imageURLPrefixOfVideo = imageURLPrefixOfVideo;
    }

    public long getMaxKeepInterval() {
        return maxKeepInterval;
    }

    public void setMaxKeepInterval(long maxKeepInterval) {
        this.maxKeepInterval = maxKeepInterval;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    /**
     * The four flag getters and setters are independent; no method here reads one flag to decide
     * another.
     */
    public boolean getShouldUploadAppList() {
        return shouldUploadAppList;
    }

    public void setShouldUploadAppList(boolean shouldUploadAppList) {
        this.shouldUploadAppList = shouldUploadAppList;
    }

    public boolean getShouldUploadDevice() {
        return shouldUploadDevice;
    }

    public void setShouldUploadDevice(boolean shouldUploadDevice) {
        this.shouldUploadDevice = shouldUploadDevice;
    }

    public boolean getShouldUploadGps() {
        return shouldUploadGps;
    }

    public void setShouldUploadGps(boolean shouldUploadGps) {
        this.shouldUploadGps = shouldUploadGps;
    }

    public boolean getShouldUploadNetwork() {
        return shouldUploadNetwork;
    }

    public void setShouldUploadNetwork(boolean shouldUploadNetwork) {
        this.shouldUploadNetwork = shouldUploadNetwork;
    }

    public int getUploadTimer() {
        return uploadTimer;
    }

    public void setUploadTimer(int uploadTimer) {
        this.uploadTimer = uploadTimer;
    }

}
