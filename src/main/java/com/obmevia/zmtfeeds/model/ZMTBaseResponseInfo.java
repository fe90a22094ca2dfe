package com.obmevia.zmtfeeds.model;

import java.io.Serializable;

/**
 * The status part of every feed response: code 200 is success, msg tells what went wrong.
 */
public class ZMTBaseResponseInfo implements Serializable {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
