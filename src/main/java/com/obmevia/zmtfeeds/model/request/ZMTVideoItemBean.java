package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * The data of a video entry, read from the entry's data as it comes: duration in seconds,
 * thumbnail and stream urls.
 */
public class ZMTVideoItemBean implements Serializable {
    private String id;
    private String title;
    private String detailUrl;
    private ZMTImageItemBean.Source source;
    private String updateTime;
    public int duration;
    public String thumbUrl;
    public String url;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public ZMTImageItemBean.Source getSource() {
        return source;
    }

    public String getUpdateTime() {
        return updateTime;
    }
}
