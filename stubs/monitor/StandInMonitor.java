package monitor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for an air monitor (a device, not rebuilt): a CoAP server on 127.0.0.1 that
 * joins a Wi-Fi network when it is provisioned (resources "easylink" and "smartconfig", which
 * also answers on UDP as SmartConfig devices do), then announces itself (resource "mdns") with
 * the name and MAC of the data a run hands it: {"name", "mac"}. Its readings are served by the
 * stand-in backend, which the app asks for them.
 */
public class StandInMonitor {
    public static final String SERVICE_TYPE = "_easylink._tcp.local.";

    private final JSONObject data;
    private CoapServer server;
    private volatile String joinedSsid;

    public StandInMonitor(JSONObject data) {
        this.data = data;
    }

    /** Starts the monitor on a free port of 127.0.0.1 and returns its address, "host:port". */
    public String start() {
        CoapEndpoint endpoint = new CoapEndpoint(new InetSocketAddress("127.0.0.1", 0));
        server = new CoapServer();
        server.addEndpoint(endpoint);
        server.add(new EasyLinkResource("easylink"), new EasyLinkResource("smartconfig"), new MdnsResource());
        server.start();
        return "127.0.0.1:" + endpoint.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.destroy();
    }

    /** The network the monitor joined, or null before it was provisioned. */
    public String getJoinedSsid() {
        return joinedSsid;
    }

    private class EasyLinkResource extends CoapResource {
        EasyLinkResource(String name) {
            super(name);
        }

        @Override
        public void handlePOST(CoapExchange exchange) {
            try {
                String ssid = new JSONObject(exchange.getRequestText()).optString("ssid");
                if (ssid.isEmpty()) {
                    exchange.respond(ResponseCode.BAD_REQUEST);
                    return;
                }
                joinedSsid = ssid;
                exchange.respond(ResponseCode.CHANGED);
                if ("smartconfig".equals(getName())) acknowledge(exchange.getSourceAddress());
            } catch (JSONException e) {
                exchange.respond(ResponseCode.BAD_REQUEST);
            }
        }
    }

    /**
     * The SmartConfig answer: 0xa0 0xb0, the six bytes of the MAC and their sum modulo 256, sent to
     * UDP port 8801 of the phone that configured the monitor.
     */
    private void acknowledge(InetAddress phone) {
        String mac = data.optString("mac").replace(":", "");
        byte[] frame = new byte[9];
        frame[0] = (byte) 0xa0;
        frame[1] = (byte) 0xb0;
        int sum = 0;
        for (int i = 0; i < 6; i++) {
            int value = Integer.parseInt(mac.substring(i * 2, i * 2 + 2), 16);
            frame[2 + i] = (byte) value;
            sum += value;
        }
        frame[8] = (byte) (sum % 256);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(frame, frame.length, phone, 8801));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class MdnsResource extends CoapResource {
        MdnsResource() {
            super("mdns");
        }

        @Override
        public void handleGET(CoapExchange exchange) {
            JSONArray services = new JSONArray();
            // A monitor that has not joined a network announces nothing.
            if (joinedSsid != null) {
                try {
                    services.put(new JSONObject()
                            .put("type", SERVICE_TYPE)
                            .put("deviceName", data.optString("name"))
                            .put("deviceMac", data.optString("mac"))
                            .put("deviceIP", "127.0.0.1"));
                } catch (JSONException e) {
                    exchange.respond(ResponseCode.INTERNAL_SERVER_ERROR);
                    return;
                }
            }
            exchange.respond(ResponseCode.CONTENT, services.toString(), MediaTypeRegistry.APPLICATION_JSON);
        }
    }
}
