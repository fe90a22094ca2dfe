package com.obmevia.zmtfeeds.api;

/**
 * The kind of a feed entry, as ZMTNFNews.getNewsType() holds it: 1 news, 2 image set, 3 video, 4 ad.
 */
public enum ZMTNFNewsType {
    ZMTNFNewsType_News(1),
    ZMTNFNewsType_Image(2),
    ZMTNFNewsType_Video(3),
    ZMTNFNewsType_Ad(4);

    private final int value;

    ZMTNFNewsType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
