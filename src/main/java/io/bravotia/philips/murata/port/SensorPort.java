/*
 * Handles the "sensor" port. Each response is recorded by DebugPort, then parsed into a
 * SensorProperties object whose fields hold temperature, humidity, PM2.5, CO2 and raw temperature,
 * and that object is published when it is not empty. The getters read those fields directly, so
 * they return values from the last successful parse.
 */
package io.bravotia.philips.murata.port;

import common.DebugLog;

import communication.PortSession;

import org.json.JSONObject;

public class SensorPort extends DebugPort<PortProperties> {
    private final String NAME = "sensor";
    private final int PRODUCT_ID = 1;

    /**
     * Final and reused, so the getters and the published properties always refer to the same
     * object.
     */
    private final SensorProperties properties = new SensorProperties();

    public SensorPort(PortSession portContext) {
        super(portContext);
    }

    @Override
    public Class<PortProperties> getPortPropertiesClass() {
        return null;
    }

    @Override
    public void processResponse(String data) {
        super.processResponse(data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            // A tagged response is unwrapped to its "data" object; anything else is parsed whole.
            if("sensor".equals(jsonObject.optString("port"))) {
                properties.parseProperties(jsonObject.optJSONObject("data"));
            } else {
                properties.parseProperties(jsonObject);
            }
            // Published only when the parse produced data.
            if(!properties.isEmpty()) setPortProperties(properties);
        } catch (Exception e) {
            DebugLog.error("SensorPort", "The parse of SensorPort data failed", e);
        }
    }

    @Override
    public int getDICommProductId() {
        return PRODUCT_ID;
    }

    @Override
    public boolean supportsSubscription()
    {
        return true;
    }

    @Override
    public String getDICommPortName() {
        return NAME;
    }

    /**
     * Reads the field directly, with no check that any response has arrived yet.
     */
    public int getTemperature() {
        return properties.temperature;
    }

    public int getHumidity() {
        return properties.humidity;
    }

    public int getPM25() {
        return properties.pm25;
    }

    public int getCO2() {
        return properties.co2;
    }

    /**
     * Kept alongside getTemperature and read from its own field.
     */
    public int getRawTemperature() {
        return properties.rawTemperature;
    }
}
