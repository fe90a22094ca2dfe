package com.philips.cdp2.commlib.core.communication;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the purifier SDK's combined strategy: uses the local-network channel while the
 * appliance is reachable there, else the remote (cloud) one.
 */
public class CombinedChannel extends CommunicationChannel {
    private final CommunicationChannel local;
    private final CommunicationChannel remote;

    public CombinedChannel(CommunicationChannel local, CommunicationChannel remote) {
        this.local = local;
        this.remote = remote;
    }

    private CommunicationChannel current() {
        return local.isAvailable() || remote == null ? local : remote;
    }

    @Override
    public void getProperties(String portName, int productId, ResponseHandler handler) {
        current().getProperties(portName, productId, handler);
    }

    @Override
    public void putProperties(Map<String, Object> properties, String portName, int productId, ResponseHandler handler) {
        current().putProperties(properties, portName, productId, handler);
    }

    @Override
    public void subscribe(String portName, int productId, ResponseHandler handler) {
        current().subscribe(portName, productId, handler);
    }

    @Override
    public void unsubscribe(String portName, int productId, ResponseHandler handler) {
        current().unsubscribe(portName, productId, handler);
    }

    @Override
    public void execute(String method, List<Object> params, String portName, int productId, ResponseHandler handler) {
        current().execute(method, params, portName, productId, handler);
    }

    @Override
    public boolean isAvailable() {
        return local.isAvailable() || (remote != null && remote.isAvailable());
    }
}
