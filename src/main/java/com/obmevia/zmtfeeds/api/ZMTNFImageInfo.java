package com.obmevia.zmtfeeds.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An image set of the feed: imageList holds the urls of its pictures, smallImageList those of
 * their thumbnails.
 */
public class ZMTNFImageInfo implements Serializable {
    private ArrayList<String> tags;
    private int viewCount;
    private int commentCount;
    private String updateTime;
    private String id;
    private String title;
    private String detailUrl;
    private String source;
    private int colImageCount;
    private ArrayList<String> imageList;
    private ArrayList<String> smallImageList;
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

    public int getColImageCount() {
        return colImageCount;
    }

    public void setColImageCount(int colImageCount) {
        this.colImageCount = colImageCount;
    }

    public ArrayList<String> getImageList() {
        return imageList;
    }

    public void setImageList(ArrayList<String> imageList) {
        this.imageList = imageList;
    }

    public void setSmallImageList(ArrayList<String> smallImageList) {
        this.smallImageList = smallImageList;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
