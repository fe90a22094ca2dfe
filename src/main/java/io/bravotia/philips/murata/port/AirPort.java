/*
 * Handles the appliance's "air" port. Each response is first recorded by DebugPort, then parsed as
 * JSON into one reused properties object, which is published through setPortProperties only when
 * it holds something. A response tagged with "port" equal to "air" is unwrapped to its "data"
 * object; any other shape is parsed whole. Parse errors are logged and not rethrown. The typed
 * getters read that same object, so they return whatever the last response held.
 */
package io.bravotia.philips.murata.port;

import com.philips.cdp.dicommclient.networknode.NetworkNode;

import common.DebugLog;

import communication.PortContext;

import org.json.JSONObject;

public class AirPort extends DebugPort<PortProperties> {
    private final String NAME = "air";
    private final int PRODUCT_ID = 1;
    private final String DB_CACHE_ID = "p-airport";

    /**
     * Reused for every response rather than replaced, and also read by the getters.
     */
    private PortPropertiesImpl properties = new PortPropertiesImpl();

    public AirPort(NetworkNode networkNode, PortContext portContext) {
        super(portContext);
    }

    @Override
    public Class<PortProperties> getPortPropertiesClass() {
        return null;
    }

    @Override
    public void processResponse(String data) {
        super.processResponse(data);
        processProperties(data, true);
    }

    private void processProperties(String data, boolean subscribed) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // When "data" is missing or is not an object, optJSONObject yields null, and that null
            // is passed on to parseProperties.
            if("air".equals(jsonObject.optString("port"))) {
                properties.parseProperties(jsonObject.optJSONObject("data"));
            } else {
                properties.parseProperties(jsonObject);
            }
            // An empty result is not published, so the previously published properties stay in
            // place.
            if(!properties.isEmpty()) setPortProperties(properties);
        } catch (Exception e) {
            DebugLog.error("AirPort", "The parse of AirPort data failed", e);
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

    public String getStringProperty(String command) {
        return properties.getStringProperty(command);
    }

    public int getIntProperty(String command) {
        return properties.getIntProperty(command);
    }

    public boolean getBooleanProperty(String command) {
        return properties.getBooleanProperty(command);
    }
}
