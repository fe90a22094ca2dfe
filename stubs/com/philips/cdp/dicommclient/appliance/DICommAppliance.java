package com.philips.cdp.dicommclient.appliance;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import java.util.ArrayList;
import java.util.List;

import port.Command;
import port.PortListener;

/**
 * Stand-in for the purifier SDK's appliance: a network node, the channel that reaches it and the
 * ports it has on that channel.
 */
public abstract class DICommAppliance {
    protected final NetworkNode networkNode;
    protected final CommunicationChannel channel;
    private final List<Command> ports = new ArrayList<>();

    public DICommAppliance(NetworkNode networkNode, CommunicationChannel channel) {
        this.networkNode = networkNode;
        this.channel = channel;
    }

    public NetworkNode getNetworkNode() {
        return networkNode;
    }

    public abstract String getDeviceType();

    public boolean isDeviceConnected() {
        return channel.isAvailable();
    }

    protected void addPort(Command port) {
        if (!ports.contains(port)) ports.add(port);
    }

    public List<Command> getAllPorts() {
        return new ArrayList<>(ports);
    }

    public <T extends Command> T getPort(Class<T> type) {
        for (Command port : ports) if (type.isInstance(port)) return type.cast(port);
        return null;
    }

    public void addListenerForAllPorts(PortListener listener) {
        for (Command port : ports) port.addPortListener(listener);
    }

    public void removeListenerForAllPorts(PortListener listener) {
        for (Command port : ports) port.removePortListener(listener);
    }
}
