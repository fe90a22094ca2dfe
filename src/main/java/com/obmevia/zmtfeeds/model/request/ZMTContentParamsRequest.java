package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a list request asks for: the page (from 1), the entries per page and the category ids.
 */
public class ZMTContentParamsRequest implements Serializable {
    private int page;
    private int count;
    private ArrayList<String> catIds;

    public ZMTContentParamsRequest(int page, int count, ArrayList<String> catIds) {
        this.page = page;
        this.count = count;
        this.catIds = catIds;
    }
}
