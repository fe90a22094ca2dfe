package com.obmevia.zmtfeeds.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The data of a news or ad entry, read from the entry's data as it comes. Ads carry searchKey,
 * clickUrl and the winNoticeUrl list to call once they are shown.
 */
public class ZMTItemBean implements Serializable {
    private String id;
    private String title;
    private String detailUrl;
    private String source;
    private String updateTime;
    private ArrayList<String> images;
    private String searchKey;
    private String clickUrl;
    private ArrayList<String> winNoticeUrl;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getSource() {
        return source;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public ArrayList<String> getWinNoticeUrl() {
        return winNoticeUrl;
    }
}
