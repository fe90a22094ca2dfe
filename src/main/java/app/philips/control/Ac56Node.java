package app.philips.control;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import app.philips.devicedisplay.AppContext;

/**
 * The AC5660 purifier reached over the local network: a comfort purifier with the common controls
 * and readings.
 */
public class Ac56Node extends ComfortControl {

    public Ac56Node(NetworkNode node, CommunicationChannel channel, AppContext appContext) {
        super(node, channel, appContext);
    }
}
