/*
 * Serializable data-list response: the request id of this fetch, a base response and the list of
 * feed items. Items carry their own requestId field, which is set separately and not copied from
 * this one.
 */
package com.obmevia.zmtfeeds.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ZMTDataListInfo implements Serializable {
    private String requestId;
    private ZMTBaseResponseInfo baseResponse;
    private ArrayList<ZMTDataListItemInfo> items;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public ZMTBaseResponseInfo getBaseResponse() {
        return baseResponse;
    }

    public void setBaseResponse(ZMTBaseResponseInfo baseResponse) {
        this.baseResponse = baseResponse;
    }

    public ArrayList<ZMTDataListItemInfo> getItems() {
        return items;
    }

    public void setItems(ArrayList<ZMTDataListItemInfo> items) {
        this.items = items;
    }
}
