package com.obmevia.zmtfeeds.api;

import java.io.Serializable;

/**
 * One entry of a channel's news list. newsType (a ZMTNFNewsType value) says which one of the four
 * infos is set; the others stay null.
 */
public class ZMTNFNews implements Serializable {
    private int newsType;
    private ZMTNFNewsInfo zmtnfNewInfo;
    private ZMTNFImageInfo zmtnfImageInfo;
    private ZMTNFVideoInfo zmtnfVideoInfo;
    private ZMTNFAdInfo zmtnfAdInfo;

    public int getNewsType() {
        return newsType;
    }

    public void setNewsType(int newsType) {
        this.newsType = newsType;
    }

    public ZMTNFNewsInfo getZmtnfNewInfo() {
        return zmtnfNewInfo;
    }

    public void setZmtnfNewInfo(ZMTNFNewsInfo zmtnfNewInfo) {
        this.zmtnfNewInfo = zmtnfNewInfo;
    }

    public ZMTNFImageInfo getZmtnfImageInfo() {
        return zmtnfImageInfo;
    }

    public void setZmtnfImageInfo(ZMTNFImageInfo zmtnfImageInfo) {
        this.zmtnfImageInfo = zmtnfImageInfo;
    }

    public ZMTNFVideoInfo getZmtnfVideoInfo() {
        return zmtnfVideoInfo;
    }

    public void setZmtnfVideoInfo(ZMTNFVideoInfo zmtnfVideoInfo) {
        this.zmtnfVideoInfo = zmtnfVideoInfo;
    }

    public ZMTNFAdInfo getZmtnfAdInfo() {
        return zmtnfAdInfo;
    }

    public void setZmtnfAdInfo(ZMTNFAdInfo zmtnfAdInfo) {
        this.zmtnfAdInfo = zmtnfAdInfo;
    }
}
