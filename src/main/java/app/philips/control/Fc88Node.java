package app.philips.control;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import app.philips.devicedisplay.AppContext;
import io.bravotia.philips.port.RobotPort;

/**
 * The FC88 robot cleaner reached over the local network: its "robot" port beside the air port.
 */
public class Fc88Node extends ApplianceControl {

    public Fc88Node(NetworkNode node, CommunicationChannel channel, AppContext appContext) {
        super(node, channel, appContext);
        registerPort(new RobotPort(channel));
    }
}
