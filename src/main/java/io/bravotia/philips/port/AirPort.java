/*
 * Tracks the appliance's "air" port state. Each response is recorded by the parent for the debug
 * report and then parsed as JSON into one PortPropertiesImpl that this instance keeps for its
 * lifetime. When the parse yields properties, they are published, and the typed getters read from
 * the same object. The networkNode argument is accepted but not kept.
 */
package io.bravotia.philips.port;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import org.json.JSONObject;

public class AirPort extends BasePort<PortProperties> {
    private PortPropertiesImpl properties = new PortPropertiesImpl();

    @Override
    public String getPortName() {
        return "air";
    }

    @Override
    public int getProductId() {
        return 1;
    }

    @Override
    public boolean supportsSubscription() {
        return true;
    }

    public AirPort(NetworkNode networkNode, CommunicationChannel channel) {
        super(channel);
    }

    private void parseMessage(String message, boolean isDelta) {
        try {
            JSONObject packet = new JSONObject(message);
            String port = packet.optString("port");
            // A packet that names the "air" port carries its values under "data". Any other packet
            // is parsed as a flat property object.
            if ("air".equals(port)) {
                properties.parseProperties(packet.optJSONObject("data"));
            } else {
                properties.parseProperties(packet);
            }
            // Publishes only when the parsed object reports content, so a reply with no properties
            // notifies no one.
            if (!properties.isEmpty()) {
                publishProperties(properties);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processResponse(String msgToPost) {
        // Runs before parsing, so the debug report holds the raw text even if parsing later fails.
        super.processResponse(msgToPost);
        parseMessage(msgToPost, true);
    }

    public boolean getBooleanProperty(String name) {
        return properties.getBooleanProperty(name);
    }

    public int getIntProperty(String name) {
        return properties.getIntProperty(name);
    }

    public String getStringProperty(String name) {
        return properties.getStringProperty(name);
    }
}
