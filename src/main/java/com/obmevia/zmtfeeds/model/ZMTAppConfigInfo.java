/*
 * Serializable holder for the config response, pairing a ZMTBaseResponseInfo with the
 * ZMTConfigInfo payload. Both fields stay null until set, so readers should check each before
 * using it.
 */
package com.obmevia.zmtfeeds.model;

import java.io.Serializable;

public class ZMTAppConfigInfo implements Serializable {

    private ZMTBaseResponseInfo baseResponse;
    private ZMTConfigInfo config;

    public ZMTBaseResponseInfo getBaseResponse() {
        return baseResponse;
    }

    public void setBaseResponse(ZMTBaseResponseInfo baseResponse) {
        this.baseResponse = baseResponse;
    }

    public ZMTConfigInfo getConfig() {
        return config;
    }

    public void setConfig(ZMTConfigInfo config) {
        this.config = config;
    }
}
