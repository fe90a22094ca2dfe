package com.obmevia.zmtfeeds.dao;

import java.io.Serializable;

/**
 * A win notice url of a shown ad and the HTTP code its call got (0 while not called yet).
 */
public class WinnoticeEntity implements Serializable {
    private String url;
    private int code;

    public WinnoticeEntity(String url, int code) {
        this.url = url;
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
