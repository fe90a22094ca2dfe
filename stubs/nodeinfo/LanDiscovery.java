package nodeinfo;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.LanChannel;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.discovery.BaseNetworkDiscovery;

/**
 * Stand-in for the purifier SDK's local-network discovery. Instead of listening for announcements
 * it asks the purifier at the address of the setting "airindex.purifier" (host:port) for its
 * announcement, then for its "device" and "wifi" ports, and reports the node they describe as
 * found; a purifier that no longer answers, or no longer is on the network (no setting), is
 * reported lost. As the answers to a search on the network do, these come a second after the
 * search started (by then the appliances that the app subscribed have given their state).
 */
public class LanDiscovery extends BaseNetworkDiscovery {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final int TIMEOUT = 2000;
    private static final int ANSWER_WAIT = 1000;
    private NetworkNode found;

    @Override
    public void startDiscovery(Set<String> ctns) {
        start();
    }

    @Override
    public void start() {
        notifyDiscoveryStarted();
        final String address = System.getProperty(LanChannel.PROPERTY, "");
        EXECUTOR.execute(() -> {
            // A search on the network gives the appliances time to answer before it reports them.
            try {
                Thread.sleep(ANSWER_WAIT);
            } catch (InterruptedException e) {
                return;
            }
            NetworkNode node = address.isEmpty() ? null : probe(address);
            if (node != null) {
                found = node;
                notifyNodeFound(node);
            } else if (found != null) {
                notifyNodeLost(found);
                found = null;
            }
        });
    }

    @Override
    public void stop() {
        notifyDiscoveryStopped();
    }

    private static NetworkNode probe(String address) {
        try {
            // Only a purifier on the home network announces itself (not one in setup mode).
            LanChannel.request("GET", "http://" + address + "/upnp/description.xml", null, TIMEOUT);
            String base = "http://" + address + "/di/v1/products/";
            JSONObject device = new JSONObject(LanChannel.request("GET", base + "1/device", null, TIMEOUT));
            JSONObject wifi = new JSONObject(LanChannel.request("GET", base + "0/wifi", null, TIMEOUT));
            NetworkNode node = new NetworkNode();
            node.setCppId(wifi.getString("cppid"));
            node.setIpAddress(address.substring(0, address.lastIndexOf(':')));
            node.setMacAddress(wifi.optString("macaddress", null));
            node.setNetworkSsid(wifi.optString("ssid", null));
            node.setDeviceName(device.optString("name"));
            node.setDeviceType(device.optString("type"));
            node.setModelId(device.optString("modelid"));
            return node;
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
