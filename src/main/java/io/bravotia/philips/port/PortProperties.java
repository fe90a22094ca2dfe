package io.bravotia.philips.port;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Properties of one port, filled from the port's JSON. A port publishes them only when they are
 * not empty.
 */
public abstract class PortProperties implements com.philips.cdp2.commlib.core.port.PortProperties {

    public abstract boolean isEmpty();

    public abstract void parseProperties(JSONObject jsonObject) throws JSONException;
}
