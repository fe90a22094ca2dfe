/*
 * Handles the "robot" port. Besides parsing responses into a reused properties object, as the
 * other ports do, it writes every value it sends into that same object. The getters therefore
 * return a commanded value right after the put, before any response arrives, until a later
 * response overwrites it. Each put override first calls DebugPort, which sends and logs, and then
 * updates the local copy.
 */
package io.bravotia.philips.murata.port;

import common.DebugLog;

import java.util.Map;

import communication.PortContext;

import org.json.JSONObject;

public class RobotPort extends DebugPort<PortProperties> {
    private final String NAME = "robot";
    private final int PRODUCT_ID = 1;
    /**
     * Receives both parsed responses and locally sent values.
     */
    private PortPropertiesImpl properties = new PortPropertiesImpl();

    public RobotPort(PortContext portContext) {
        super(portContext);
    }

    @Override
    public Class<PortProperties> getPortPropertiesClass() {
        return null;
    }

    @Override
    public void processResponse(String data) {
        // Calls super.processResponse, so pulled data appears in the debug output.
        super.processResponse(data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            if("robot".equals(jsonObject.optString("port"))) {
                properties.parseProperties(jsonObject.optJSONObject("data"));
            } else {
                properties.parseProperties(jsonObject);
            }
            // Local writes made by the put overrides count toward isEmpty as well.
            if(!properties.isEmpty()) setPortProperties(properties);
        } catch (Exception e) {
            DebugLog.error("RobotPort", "The parse of RobotPort data failed", e);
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

    @Override
    public void putProperties(String property, String value) {
        super.putProperties(property, value);
        // Updated only after the superclass call returns, so a send that throws leaves the local
        // copy unchanged.
        properties.putProperties(property, value);
    }

    @Override
    public void putProperties(String property, int value) {
        super.putProperties(property, value);
        // The int is boxed to Integer before it is stored in the shared object.
        properties.putProperties(property, Integer.valueOf(value));
    }

    @Override
    public void putProperties(String key, boolean value) {
        super.putProperties(key, value);
        // The boolean is likewise boxed before it is stored.
        properties.putProperties(key, Boolean.valueOf(value));
    }

    @Override
    public void putProperties(Map<String, Object> properties) {
        super.putProperties(properties);
        // The parameter shadows the field, so this.properties is needed to reach the stored
        // object. The String[] overload inherited from DebugPort is not overridden, so array puts
        // are not mirrored locally.
        this.properties.putProperties(properties);
    }
}
