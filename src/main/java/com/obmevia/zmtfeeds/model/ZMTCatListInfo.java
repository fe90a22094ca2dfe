/*
 * Serializable category-list response: a base response plus the category items. items stays null
 * until set, so code that iterates it must handle null.
 */
package com.obmevia.zmtfeeds.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ZMTCatListInfo implements Serializable {

    private ZMTBaseResponseInfo baseResponse;
    private ArrayList<ZMTCatListItemInfo> items;

    public ZMTBaseResponseInfo getBaseResponse() {
        return baseResponse;
    }

    public void setBaseResponse(ZMTBaseResponseInfo baseResponse) {
        this.baseResponse = baseResponse;
    }

    public ArrayList<ZMTCatListItemInfo> getItems() {
        return items;
    }

    public void setItems(ArrayList<ZMTCatListItemInfo> items) {
        this.items = items;
    }
}
