package com.obmevia.zmtfeeds.listen;

/**
 * Answer of a ZMTNewsFeedsSDK request: the data on success, or the server's code and message
 * (-1 and a fixed message when the network failed).
 */
public interface ZMTNFTHttpRequestListener<T> {

    void onSuccess(T data);

    void onFailure(int code, String msg);
}
