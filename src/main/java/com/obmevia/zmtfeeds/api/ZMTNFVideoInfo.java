package com.obmevia.zmtfeeds.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A video of the feed: its thumbnail url, its stream url and its duration in seconds.
 */
public class ZMTNFVideoInfo implements Serializable {
    private ArrayList<String> tags;
    private int viewCount;
    private int commentCount;
    private String updateTime;
    private String id;
    private String title;
    private String detailUrl;
    private String source;
    private int duration;
    private String thumbUrl;
    private String url;
    private String requestId;

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
