package app.philips.control;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.b_2;

import app.philips.devicedisplay.AppContext;

/**
 * Differs from AirVibeControl only in its proposition string.
 */
public class AirVibeToonControl extends AirVibeControl {

    public AirVibeToonControl(NetworkNode mNetworkNode, b_2 dcsPort, AppContext
            appContext) {
        super(mNetworkNode, dcsPort, appContext);
    }

    @Override
    public String getProposition() {
        return "proposition=AirVibeToon";
    }
}
