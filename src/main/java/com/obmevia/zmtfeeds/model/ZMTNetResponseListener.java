package com.obmevia.zmtfeeds.model;

/**
 * Answer of a ZMTFeedsModel request: the parsed data on success, or the server's code and
 * message (-1 when the network or the parsing failed).
 */
public interface ZMTNetResponseListener<T> {

    void onSuccess(T data);

    void onFailure(int code, String msg);
}
