/*
 * Handles the "fltsts" filter status port in the same way as the other ports: it records the raw
 * response through DebugPort, parses it into one reused properties object, unwrapping "data" when
 * "port" names this port, and publishes the result when it is not empty. hasProperties lets
 * callers check whether a key was present before reading it, since the getters otherwise return
 * the properties object's own defaults.
 */
package io.bravotia.philips.murata.port;

import com.philips.cdp.dicommclient.networknode.NetworkNode;

import common.DebugLog;

import communication.PortSession;

import org.json.JSONObject;

public class FilterPort extends DebugPort<PortProperties> {
    private final String NAME = "fltsts";
    private final int PRODUCT_ID = 1;
    /**
     * Reused across responses and read directly by the getters.
     */
    private PortPropertiesImpl properties = new PortPropertiesImpl();

    public FilterPort(NetworkNode networkNode, PortSession portSession) {
        super(portSession);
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
            // The port name is repeated here as a literal and has to match NAME.
            if("fltsts".equals(jsonObject.optString("port"))) {
                properties.parseProperties(jsonObject.optJSONObject("data"));
            } else {
                properties.parseProperties(jsonObject);
            }
            // An empty parse leaves the earlier published state untouched.
            if(!properties.isEmpty()) setPortProperties(properties);
        } catch (Exception e) {
            DebugLog.error("FilterPort", "The parse of FilterPort data failed", e);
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
     * Delegates to hasCommand on the last parsed data.
     */
    public boolean hasProperties(String command) {
        return properties.hasCommand(command);
    }
}
