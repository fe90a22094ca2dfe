package nodeinfo;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;
import com.philips.cdp2.commlib.core.communication.LanChannel;

import app.context.AppContextHolder;
import app.discovery.NetworkDiscovery;
import crypto.DataCipher;
import transport.DiscoveryFactory;

/**
 * Stand-in for the purifier SDK's local-network transport: its channel to a node and its
 * discovery of the purifiers on the network.
 */
public class NodeInfoMapper implements DiscoveryFactory {

    public NodeInfoMapper(AppContextHolder contextHolder) {
    }

    /** The stand-in purifier speaks plain JSON, so the channel enciphers nothing. */
    public void setCipher(DataCipher cipher) {
    }

    public CommunicationChannel createFor(NetworkNode node) {
        return new LanChannel(node);
    }

    @Override
    public NetworkDiscovery build() {
        return new LanDiscovery();
    }
}
