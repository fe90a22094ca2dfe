/*
 * Binds the AirVibe control to the UMCG proposition, with all device behavior coming from
 * AirVibeControl and only the proposition query string differing.
 */
package app.philips.control;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import app.philips.devicedisplay.AppContext;

public class AirVibeUmcgControl extends AirVibeControl {

    public AirVibeUmcgControl(NetworkNode networkNode, CommunicationChannel commChannel, AppContext appContext) {
        super(networkNode, commChannel, appContext);
    }

    @Override
    public String getProposition() {
        return "proposition=AirVibeUMCG";
    }
}
