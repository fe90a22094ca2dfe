package io.bravotia.philips.model;

import org.json.JSONObject;

/**
 * A firmware of the device or of its Wi-Fi module, as the device meta data gives it.
 */
public class PhilipsFirmware {
    public String version;
    public String url;
    public String note;
    public String noteUrl;

    public PhilipsFirmware(JSONObject json) {
        version = json.optString("version", null);
        url = json.optString("url", null);
        note = json.optString("note", null);
        noteUrl = json.optString("noteUrl", null);
    }
}
