package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * The location part of a request: map type (1 GPS coordinates), longitude, latitude and the time
 * in seconds.
 */
public class ZMTGpsRequest implements Serializable {
    private int mapType;
    private double lon;
    private double lat;
    private long timestamp;

    public ZMTGpsRequest(int mapType, double lon, double lat, long timestamp) {
        this.mapType = mapType;
        this.lon = lon;
        this.lat = lat;
        this.timestamp = timestamp;
    }
}
