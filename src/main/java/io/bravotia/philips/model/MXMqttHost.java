package io.bravotia.philips.model;

import org.json.JSONObject;

/**
 * Where the device cloud reaches one device over MQTT, as listed under "mqttinfos".
 */
public class MXMqttHost {
    public String deviceId;
    public String clientId;
    public String endpoint;
    public String host;
    public String path;

    public MXMqttHost(JSONObject json) {
        deviceId = json.optString("device_id");
        clientId = json.optString("client_id");
        endpoint = json.optString("endpoint");
        host = json.optString("host");
        path = json.optString("path");
    }
}
