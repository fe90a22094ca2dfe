// Stand-in for the purifier SDK's connection state of a network node (the vendor SDK, served by no registry):
// whether the discovery sees the appliance on the local network.
package com.philips.cdp.dicommclient.networknode;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTED_LOCALLY
}
