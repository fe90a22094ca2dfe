/*
 * Binds the AirVibe control to the Toon proposition, with all device behavior coming from
 * AirVibeControl and only the proposition query string differing.
 */
package app.philips.control;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import app.philips.devicedisplay.AppContext;

public class AirVibeToonControl extends AirVibeControl {

    public AirVibeToonControl(NetworkNode mNetworkNode, CommunicationChannel dcsPort, AppContext
            appContext) {
        super(mNetworkNode, dcsPort, appContext);
    }

    @Override
    public String getProposition() {
        return "proposition=AirVibeToon";
    }
}
