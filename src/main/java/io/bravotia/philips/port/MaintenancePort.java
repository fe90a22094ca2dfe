/*
 * Subscribes to the "maintenance" port and parses each response into a single PortPropertiesImpl,
 * publishing it when non-empty. Its processResponse skips the parent call, so responses from this
 * port are not kept for the debug report.
 */
package io.bravotia.philips.port;

import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import org.json.JSONObject;

public class MaintenancePort extends BasePort<PortProperties> {
    private PortPropertiesImpl properties = new PortPropertiesImpl();

    public MaintenancePort(CommunicationChannel channel) {
        super(channel);
    }

    @Override
    public boolean supportsSubscription() {
        return true;
    }

    @Override
    public String getPortName() {
        return "maintenance";
    }

    @Override
    public int getProductId() {
        return 1;
    }

    @Override
    public void processResponse(String msgToPost) {
        try {
            JSONObject packet = new JSONObject(msgToPost);
            String port = packet.optString("port");
            // A packet naming "maintenance" carries its data under "data". Any other packet is
            // treated as flat properties.
            if ("maintenance".equals(port)) {
                properties.parseProperties(packet.optJSONObject("data"));
            } else {
                properties.parseProperties(packet);
            }
            if (!properties.isEmpty()) {
                publishProperties(properties);
            }
        } catch (Exception e) {
            // Invalid JSON is printed here, and the previously parsed values stay in place.
            e.printStackTrace();
        }
    }
}
