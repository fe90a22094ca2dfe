package com.obmevia.zmtfeeds.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A news article of the feed: images holds the urls of its pictures, requestId names the list
 * request that brought it.
 */
public class ZMTNFNewsInfo implements Serializable {
    private ArrayList<String> tags;
    private int viewCount;
    private int commentCount;
    private String updateTime;
    private String id;
    private String title;
    private String detailUrl;
    private String source;
    private ArrayList<String> images;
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

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
