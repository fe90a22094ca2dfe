package com.obmevia.zmtfeeds.model;

import java.io.Serializable;

/**
 * One category of the category list: its id and name.
 */
public class ZMTCatListItemInfo implements Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
