package com.philips.cdp.dicommclient.appliance;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import com.philips.cdp.dicommclient.request.Error;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import common.Observable;
import port.Command;
import port.PortListener;

/**
 * Stand-in for the purifier SDK's appliance: a network node, the channel that reaches it and the
 * ports it has on that channel. It counts as connected while its ports get answers; observers are
 * told when that changes (an appliance that stops answering becomes unavailable).
 */
public abstract class DICommAppliance {
    protected final NetworkNode networkNode;
    protected final CommunicationChannel channel;
    private final List<Command> ports = new ArrayList<>();
    private final List<Observable.Observer<DICommAppliance>> observers = new CopyOnWriteArrayList<>();
    private boolean answering = true;

    private final PortListener availability = new PortListener() {
        @Override
        public void onPortUpdate(Command port) {
            setAnswering(true);
        }

        @Override
        public void onPortError(Command port, Error error, String errorData) {
            if (error == Error.NOT_CONNECTED || error == Error.TIMED_OUT) setAnswering(false);
        }
    };

    public DICommAppliance(NetworkNode networkNode, CommunicationChannel channel) {
        this.networkNode = networkNode;
        this.channel = channel;
    }

    public NetworkNode getNetworkNode() {
        return networkNode;
    }

    public abstract String getDeviceType();

    public boolean isDeviceConnected() {
        return answering && channel.isAvailable();
    }

    private void setAnswering(boolean now) {
        if (answering == now) return;
        answering = now;
        for (Observable.Observer<DICommAppliance> observer : observers) observer.onChanged(this);
    }

    public void addListener(Observable.Observer<DICommAppliance> observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void removeListener(Observable.Observer<DICommAppliance> observer) {
        observers.remove(observer);
    }

    protected void addPort(Command port) {
        if (ports.contains(port)) return;
        ports.add(port);
        port.addPortListener(availability);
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
