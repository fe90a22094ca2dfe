/*
 * A NetworkNode-backed device that passes the node, channel and loader to AbstractDevice and
 * leaves the subscribe and port-update hooks empty. It reports itself unavailable, unusable
 * offline and without an alias. Location and device-type setters are ignored, and the location is
 * read from the node's device type.
 */
package appliance;

import app.philips.devicedisplay.AppContext;

import com.philips.cdp.dicommclient.networknode.NetworkNode;

import port.Command;

public class NodeAppliance extends AbstractDevice {

    public NodeAppliance(
            NetworkNode network,
            com.philips.cdp2.commlib.core.communication.CommunicationChannel connection,
            AppContext loader) {
        super(network, connection, loader);
    }

    @Override
    protected void onSubscribed() {
    }

    @Override
    protected void onPortUpdated(Command<?> command) {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public String getAlias() {
        return null;
    }

    @Override
    public boolean isAvailableOffline() {
        return false;
    }

    @Override
    public void setLocation(String location) {
    }

    @Override
    public void setDeviceType(String deviceType) {
    }

    @Override
    public String getLocation() {
        return networkNode.getDeviceType();
    }
}
