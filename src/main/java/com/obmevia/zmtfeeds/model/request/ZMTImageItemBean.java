package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The data of an image set entry, read from the entry's data as it comes. An image url without a
 * scheme gets the configured prefix when the entry is turned into a ZMTNFImageInfo.
 */
public class ZMTImageItemBean implements Serializable {
    private String id;
    private String title;
    private String detailUrl;
    private Source source;
    private String updateTime;
    private int colImageCount;
    private ArrayList<Image> imageList;
    private ArrayList<Image> smallImageList;

    /** Who published an entry. */
    public static class Source implements Serializable {
        private String name;

        public String getName() {
            return name;
        }
    }

    /** One picture of the set. */
    public static class Image implements Serializable {
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public Source getSource() {
        return source;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public int getColImageCount() {
        return colImageCount;
    }

    public ArrayList<Image> getImageList() {
        return imageList;
    }

    public ArrayList<Image> getSmallImageList() {
        return smallImageList;
    }
}
