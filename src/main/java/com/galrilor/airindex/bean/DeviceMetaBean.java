/*
 * Extends the model description with one device's id, its raw JSON text and its firmware records.
 * The JSON constructor first lets DeviceModelBean read the shared model fields. It then sets model
 * from model_family and builds firmware objects only for firmware keys that hold JSON objects.
 */
package com.galrilor.airindex.bean;

import io.bravotia.philips.model.PhilipsFirmware;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMetaBean extends DeviceModelBean {
    public String deviceId;
    public String rawJson;

    public DeviceMetaBean() {
    }

    public DeviceMetaBean(String jsonStr) throws JSONException {
        this(new JSONObject(jsonStr));
    }

    public DeviceMetaBean(JSONObject json) {
        super(json);
        this.rawJson = json.toString();
        json.optString("brand");
        // optString gives an empty string when model_family is absent, so model becomes empty
        // instead of keeping the value the superclass read.
        this.model = json.optString("model_family");

        json.optInt("fennobex_model");
        json.optInt("fennobex_submodel");
        json.optInt("fennobex_hardware_version");
        deviceId = json.optString("device_id");


        JSONObject deviceFirmwareJson = json.optJSONObject("device_firmware");
        if (deviceFirmwareJson != null) {
            deviceFirmware = new PhilipsFirmware(deviceFirmwareJson);
        }

        JSONObject wifiFirmwareJson = json.optJSONObject("wifi_firmware");
        if (wifiFirmwareJson != null) {
            wifiFirmware = new PhilipsFirmware(wifiFirmwareJson);
        }
    }

}
