/*
 * Reads the "local" port on request only, because it reports no subscription support. Each
 * response is parsed into one PortPropertiesImpl and published when non-empty. Unlike most sibling
 * ports, it does not call the parent's processResponse, so its responses never appear in the debug
 * report.
 */
package io.bravotia.philips.port;

import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import org.json.JSONObject;

public class LocalPort extends BasePort<PortProperties> {
    private PortPropertiesImpl properties = new PortPropertiesImpl();

    public LocalPort(CommunicationChannel channel) {
        super(channel);
    }

    @Override
    public boolean supportsSubscription() {
        return false;
    }

    @Override
    public String getPortName() {
        return "local";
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
            // Values sit under "data" when the packet names "local". Otherwise the packet itself
            // is parsed.
            if ("local".equals(port)) {
                properties.parseProperties(packet.optJSONObject("data"));
            } else {
                properties.parseProperties(packet);
            }
            if (!properties.isEmpty()) {
                publishProperties(properties);
            }
        } catch (Exception e) {
            // A parse failure is printed and swallowed, and nothing is published.
            e.printStackTrace();
        }
    }
}
