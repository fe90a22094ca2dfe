/*
 * Handles the "maintenance" port. Each response is parsed into one reused properties object,
 * unwrapped from "data" when "port" is "maintenance", and published when it is not empty, with
 * errors logged rather than thrown. Like LocalPort, it skips super.processResponse, so pulled data
 * is missing from getDebugCommand, but it does support subscription.
 */
package io.bravotia.philips.murata.port;

import common.DebugLog;

import communication.PortContext;

import org.json.JSONObject;

public class MaintenancePort extends DebugPort<PortProperties> {
    private final String NAME = "maintenance";
    private final int PRODUCT_ID = 1;
    /**
     * One instance for the port's lifetime, shared by parsing and the getters.
     */
    private PortPropertiesImpl properties = new PortPropertiesImpl();

    public MaintenancePort(PortContext portContext) {
        super(portContext);
    }

    @Override
    public Class<PortProperties> getPortPropertiesClass() {
        return null;
    }

    @Override
    public void processResponse(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // The literal has to stay equal to NAME for wrapped responses to be unwrapped.
            if("maintenance".equals(jsonObject.optString("port"))) {
                properties.parseProperties(jsonObject.optJSONObject("data"));
            } else {
                properties.parseProperties(jsonObject);
            }
            // Empty results are not published.
            if(!properties.isEmpty()) setPortProperties(properties);
        } catch (Exception e) {
            DebugLog.error("MaintenancePort", "The parse of MaintenancePort data failed", e);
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

    /**
     * Reports whether the last parsed data contained the key.
     */
    public boolean hasProperties(String command) {
        return properties.hasCommand(command);
    }
}
