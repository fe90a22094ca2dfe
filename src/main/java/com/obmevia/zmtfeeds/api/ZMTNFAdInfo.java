package com.obmevia.zmtfeeds.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An ad of the feed, read from the item's data as it comes (Gson, field names as in the data).
 * requestId is not in the data: the list request that brought the ad sets it.
 * winNoticeUrl holds the urls to call once the ad is shown; searchKey and clickUrl name it in
 * the logs.
 */
public class ZMTNFAdInfo implements Serializable {
    private String requestId;
    private String searchKey;
    private String title;
    private String clickUrl;
    private String imageSrc;
    private Size size;
    private ArrayList<String> winNoticeUrl;

    /** The size of the ad's image in pixels. */
    public static class Size implements Serializable {
        private int width;

        public int getWidth() {
            return width;
        }
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public String getTitle() {
        return title;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public Size getSize() {
        return size;
    }

    public ArrayList<String> getWinNoticeUrl() {
        return winNoticeUrl;
    }
}
