package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * The screen size in pixels.
 */
public class ZMTScreenSizeRequest implements Serializable {
    private int width;
    private int height;

    public ZMTScreenSizeRequest(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
