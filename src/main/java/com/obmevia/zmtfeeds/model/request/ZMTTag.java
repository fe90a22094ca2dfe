package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * A tag of a feed entry, as the list response gives it.
 */
public class ZMTTag implements Serializable {
    private String label;

    public String getLabel() {
        return label;
    }
}
