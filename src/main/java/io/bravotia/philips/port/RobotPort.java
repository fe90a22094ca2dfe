/*
 * Subscribes to the "robot" port. Each JSON response updates one PortPropertiesImpl held for the
 * port's lifetime, and that object is published when it has content.
 */
package io.bravotia.philips.port;

import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import org.json.JSONObject;

/**
 * Port "robot". The parent records each response for the debug report before parsing.
 */
public class RobotPort extends BasePort<PortProperties> {
    private PortPropertiesImpl properties = new PortPropertiesImpl();

    public RobotPort(CommunicationChannel channel) {
        super(channel);
    }

    @Override
    public boolean supportsSubscription() {
        return true;
    }

    @Override
    public String getPortName() {
        return "robot";
    }

    @Override
    public int getProductId() {
        return 1;
    }

    @Override
    public void processResponse(String msgToPost) {
        super.processResponse(msgToPost);
        try {
            JSONObject packet = new JSONObject(msgToPost);
            String port = packet.optString("port");
            // Unwraps "data" only when the packet itself names the "robot" port. Otherwise the
            // whole packet is the property set.
            if ("robot".equals(port)) {
                properties.parseProperties(packet.optJSONObject("data"));
            } else {
                properties.parseProperties(packet);
            }
            // Skips publishing when the parse produced no properties.
            if (!properties.isEmpty()) {
                publishProperties(properties);
            }
        } catch (Exception e) {
            // Invalid JSON is printed and not rethrown, so the caller never sees the failure.
            e.printStackTrace();
        }
    }
}
