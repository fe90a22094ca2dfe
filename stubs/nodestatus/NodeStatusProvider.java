package nodestatus;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp.dicommclient.request.Error;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;
import com.philips.dc1controller.DefaultDC1Controller;

import java.util.List;
import java.util.Map;

import app.context.AppContextHolder;
import app.discovery.NetworkDiscovery;
import transport.DiscoveryFactory;

/**
 * Stand-in for the purifier SDK's cloud transport. The purifier cloud can't be had: its channel is
 * never available and every request on it fails as not connected; it discovers nothing.
 */
public class NodeStatusProvider implements DiscoveryFactory {

    public NodeStatusProvider(AppContextHolder contextHolder, DefaultDC1Controller controller) {
    }

    public CommunicationChannel createFor(NetworkNode node) {
        return new CommunicationChannel() {
            @Override
            public void getProperties(String portName, int productId, ResponseHandler handler) {
                handler.onError(Error.NOT_CONNECTED, "cloud");
            }

            @Override
            public void putProperties(Map<String, Object> properties, String portName, int productId, ResponseHandler handler) {
                handler.onError(Error.NOT_CONNECTED, "cloud");
            }

            @Override
            public void subscribe(String portName, int productId, ResponseHandler handler) {
                handler.onError(Error.NOT_CONNECTED, "cloud");
            }

            @Override
            public void unsubscribe(String portName, int productId, ResponseHandler handler) {
            }

            @Override
            public void execute(String method, List<Object> params, String portName, int productId, ResponseHandler handler) {
                handler.onError(Error.NOT_CONNECTED, "cloud");
            }

            @Override
            public boolean isAvailable() {
                return false;
            }
        };
    }

    @Override
    public NetworkDiscovery build() {
        return null;
    }
}
