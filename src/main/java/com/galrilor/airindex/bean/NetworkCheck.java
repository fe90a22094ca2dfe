/*
 * Holds one network probe target read from JSON (type, URL, host, port) with a status that starts
 * at 0, becomes 1 once parsed, and is later set by NetworkCheckSet.
 */
package com.galrilor.airindex.bean;

import org.json.JSONObject;

public class NetworkCheck {
    public int status = 0;
    
    public String type;
    public String url;
    public String host;
    public int port;

    public NetworkCheck() {
    }

    public NetworkCheck(JSONObject object) {
        parseFromJson(object);
    }

    public void parseFromJson(JSONObject object) {
        object.optString("name");
        this.type = object.optString("type");
        this.url   = object.optString("url");
        this.host  = object.optString("host");
        this.port  = object.optInt("port");
        this.status = 1;
    }
}
