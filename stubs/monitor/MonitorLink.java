package monitor;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-ins for the monitors' Wi-Fi SDKs (EasyLinkAPI, JmdnsAPI, PacketFlooder): how they reach the
 * air monitor on the local network, over CoAP. The monitor's address comes from the setting
 * "monitor.address" (a system property, "host:port"); without it no monitor is on the network.
 */
public final class MonitorLink {
    private static final long TIMEOUT = 2000;

    private MonitorLink() {
    }

    private static CoapClient client(String path) {
        String address = System.getProperty("monitor.address");
        if (address == null || address.isEmpty()) return null;
        CoapClient client = new CoapClient("coap://" + address + "/" + path);
        client.setTimeout(TIMEOUT);
        return client;
    }

    /** EasyLink: hands the network name and password to the monitor; true when it took them. */
    public static boolean provision(String ssid, String password) {
        return post("easylink", ssid, password);
    }

    /** SmartConfig: as provision, and the monitor then answers on UDP port 8801. */
    public static boolean smartConfig(String ssid, String password) {
        return post("smartconfig", ssid, password);
    }

    private static boolean post(String path, String ssid, String password) {
        CoapClient client = client(path);
        if (client == null) return false;
        try {
            JSONObject body = new JSONObject().put("ssid", ssid).put("password", password);
            CoapResponse response = client.post(body.toString(), MediaTypeRegistry.APPLICATION_JSON);
            return response != null && response.isSuccess();
        } catch (JSONException e) {
            return false;
        } finally {
            client.shutdown();
        }
    }

    /** The devices that announce the given service type, or null when the monitor can't be reached. */
    public static JSONArray browse(String serviceType) {
        CoapClient client = client("mdns");
        if (client == null) return null;
        try {
            CoapResponse response = client.get();
            if (response == null || !response.isSuccess()) return null;
            JSONArray services = new JSONArray(response.getResponseText());
            JSONArray found = new JSONArray();
            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.getJSONObject(i);
                if (serviceType.equals(service.optString("type"))) found.put(service);
            }
            return found;
        } catch (JSONException e) {
            return null;
        } finally {
            client.shutdown();
        }
    }
}
