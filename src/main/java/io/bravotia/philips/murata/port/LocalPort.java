/*
 * Handles the "local" port. It parses each response into one reused properties object, unwrapping
 * "data" when "port" is "local", and publishes it when it is not empty. It does not call
 * super.processResponse, so its responses never appear in the debug output, though its puts are
 * still logged. It does not support subscription.
 */
package io.bravotia.philips.murata.port;

import common.DebugLog;

import communication.PortContext;

import org.json.JSONObject;

public class LocalPort extends DebugPort<PortProperties> {
    private final String NAME = "local";
    private final int PRODUCT_ID = 1;

    private PortPropertiesImpl properties = new PortPropertiesImpl();

    public LocalPort(PortContext portContext) {
        super(portContext);
    }

    @Override
    public Class<PortProperties> getPortPropertiesClass() {
        return null;
    }

    @Override
    public void processResponse(String data) {
        // Parse failures, including text that is not JSON, are logged and swallowed, so the caller
        // never sees them.
        try {
            JSONObject jsonObject = new JSONObject(data);
            if("local".equals(jsonObject.optString("port"))) {
                properties.parseProperties(jsonObject.optJSONObject("data"));
            } else {
                properties.parseProperties(jsonObject);
            }
            // A response that parses to nothing does not replace the published properties.
            if(!properties.isEmpty()) setPortProperties(properties);
        } catch (Exception e) {
            DebugLog.error("LocalPort", "The parse of LocalPort data failed", e);
        }
    }

    @Override
    public int getDICommProductId() {
        return PRODUCT_ID;
    }

    @Override
    public boolean supportsSubscription()
    {
        // False, unlike most ports here, so this port's data has to be fetched rather than pushed.
        return false;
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

    public boolean hasProperties(String command) {
        return properties.hasCommand(command);
    }
}
