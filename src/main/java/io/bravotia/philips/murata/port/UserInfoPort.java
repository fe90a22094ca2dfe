/*
 * Handles the "userinfo" port with product id 0 and no subscription. Each response is recorded by
 * DebugPort, parsed into a reused UserInfoProperties object, unwrapped from "data" when "port" is
 * "userinfo", and then published.
 */
package io.bravotia.philips.murata.port;

import common.DebugLog;

import communication.PortSession;

import org.json.JSONObject;

public class UserInfoPort extends DebugPort<UserInfoProperties> {
    private final String NAME = "userinfo";
    private final int PRODUCT_ID = 0;

    /**
     * Reused for every response.
     */
    private UserInfoProperties properties = new UserInfoProperties();

    public UserInfoPort(PortSession portContext) {
        super(portContext);
    }

    @Override
    public Class<UserInfoProperties> getPortPropertiesClass() {
        return null;
    }

    @Override
    public void processResponse(String data) {
        super.processResponse(data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            // When "data" is absent, optJSONObject yields null, and that null is handed to
            // parseProperties.
            if("userinfo".equals(jsonObject.optString("port"))) {
                properties.parseProperties(jsonObject.optJSONObject("data"));
            } else {
                properties.parseProperties(jsonObject);
            }
            // Unlike the other ports, it publishes without an isEmpty check, so even a response
            // that yields nothing is published.
            setPortProperties(properties);
        } catch (Exception e) {
            DebugLog.error("UserInfoPort", "The parse of UserInfoPort data failed", e);
        }
    }

    @Override
    public int getDICommProductId() {
        // Zero here, while the other ports shown use 1.
        return PRODUCT_ID;
    }

    @Override
    public String getDICommPortName() {
        return NAME;
    }

    @Override
    public boolean supportsSubscription() {
        return false;
    }
}
