/*
 * Tracks the appliance's filter status through port "fltsts", using the same flow as the other
 * subscribing ports. Each response is first recorded for the debug report, then parsed as JSON
 * into one long-lived PortPropertiesImpl and published when that object has content. The getters
 * and hasCommand read from that same object, so they reflect the most recent parsed response.
 */
package io.bravotia.philips.port;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import org.json.JSONObject;

public class FilterStatusPort extends BasePort<PortProperties> {
    private PortPropertiesImpl properties = new PortPropertiesImpl();

    @Override
    public String getPortName() {
        return "fltsts";
    }

    @Override
    public int getProductId() {
        return 1;
    }

    @Override
    public boolean supportsSubscription() {
        return true;
    }

    public FilterStatusPort(NetworkNode networkNode, CommunicationChannel channel) {
        super(channel);
    }

    @Override
    public void processResponse(String msgToPost) {
        // Recording comes before parsing, so even an unparseable reply appears in the debug
        // report.
        super.processResponse(msgToPost);

        try {
            JSONObject packet = new JSONObject(msgToPost);
            String port = packet.optString("port");
            // A packet addressed to "fltsts" nests its values under "data". Other packets are read
            // whole.
            if ("fltsts".equals(port)) {
                properties.parseProperties(packet.optJSONObject("data"));
            } else {
                properties.parseProperties(packet);
            }
            if (!properties.isEmpty()) {
                publishProperties(properties);
            }
        } catch (Exception e) {
            // Invalid JSON is printed and dropped, and the properties keep their previous values.
            e.printStackTrace();
        }
    }

    public int getIntProperty(String name) {
        return properties.getIntProperty(name);
    }

    public String getStringProperty(String name) {
        return properties.getStringProperty(name);
    }

    /**
     * Answers from the last parsed properties, not from any command this port has sent.
     */
    public boolean hasCommand(String key) {
        return properties.hasCommand(key);
    }
}
