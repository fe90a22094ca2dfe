/*
 * Requests the "userinfo" port without a subscription and reports product id 0, unlike the other
 * ports here. Each response is recorded by the parent, parsed into one UserInfoProperties, and
 * published.
 */
package io.bravotia.philips.port;

import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import org.json.JSONObject;

public class UserInfoPort extends BasePort<UserInfoProperties> {
    private UserInfoProperties userInfoProperties = new UserInfoProperties();

    public UserInfoPort(CommunicationChannel channel) {
        super(channel);
    }

    @Override
    public boolean supportsSubscription() {
        return false;
    }

    @Override
    public String getPortName() {
        return "userinfo";
    }

    @Override
    public int getProductId() {
        return 0;
    }

    @Override
    public void processResponse(String msgToPost) {
        super.processResponse(msgToPost);

        try {
            JSONObject packet = new JSONObject(msgToPost);
            String port = packet.optString("port");
            // Reads "data" when the packet names "userinfo". Otherwise the packet itself is
            // parsed.
            if ("userinfo".equals(port)) {
                userInfoProperties.parseProperties(packet.optJSONObject("data"));
            } else {
                userInfoProperties.parseProperties(packet);
            }
            // Publishes after every successful parse, with no emptiness check, so even a reply
            // with no user fields notifies listeners.
            publishProperties(userInfoProperties);
        } catch (Exception e) {
            // Invalid JSON is printed and nothing is published.
            e.printStackTrace();
        }
    }
}
