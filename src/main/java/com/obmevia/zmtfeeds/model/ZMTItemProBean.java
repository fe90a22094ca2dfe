package com.obmevia.zmtfeeds.model;

import java.io.Serializable;

/**
 * An entry as the feed's screens hand it on: the list request that brought it and its data.
 */
public class ZMTItemProBean implements Serializable {
    private String requestId;
    private ZMTItemBean zmtItemBean;

    public String getRequestId() {
        return requestId;
    }

    public ZMTItemBean getZmtItemBean() {
        return zmtItemBean;
    }
}
