package app.philips.control;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.b_2;

import app.philips.devicedisplay.AppContext;

/**
 * Differs from AirVibeControl only in its proposition string.
 */
public class AirVibeUmcgControl extends AirVibeControl {

    public AirVibeUmcgControl(NetworkNode networkNode, b_2 commChannel, AppContext appContext) {
        super(networkNode, commChannel, appContext);
    }

    @Override
    public String getProposition() {
        return "proposition=AirVibeUMCG";
    }
}
