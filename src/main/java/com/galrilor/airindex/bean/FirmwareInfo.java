/*
 * Firmware update info read either from a search response or from a single JSON object: download
 * URL, md5, release notes and a version number packed into one int.
 */
package com.galrilor.airindex.bean;

import app.api.BaseResponse;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareInfo extends BaseResponse implements Serializable {
    public String url;
    public String releaseNotes;
    public String md5;
    public int swVersion;

    public FirmwareInfo() {}

    /**
     * Splits swVersion into its high and low byte. For example, 258 gives "1.2", the default 0
     * gives "0.0" and -1 gives null.
     */
    public String getVersionString() {
        if(-1 == swVersion) return null;
        return String.format("%s.%s", swVersion / 256, swVersion % 256);
    }

    public FirmwareInfo(JSONObject json) {
        this.url = json.optString("URL");
        this.md5 = json.optString("md5");
        long size = json.optLong("size");
        this.swVersion = json.optInt("SWVersion");
        int deviceModel = json.optInt("deviceModel");
    }

    @Override
    public void parse(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        JSONArray array = json.getJSONArray("results");
        // Only the first result is used. An empty array returns with status unchanged.
        if(array == null || array.length() == 0) return;
        JSONObject file = array.getJSONObject(0);
        this.url = file.optString("URL");
        this.md5 = file.optString("md5");
        long size = file.optLong("size");
        this.swVersion = file.optInt("SWVersion");
        this.releaseNotes = file.optString("releaseNotes");
        this.status = SUCCESS;
    }
}
