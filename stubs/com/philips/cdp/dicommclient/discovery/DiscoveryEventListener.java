// Stand-in for the purifier SDK's discovery listener (the vendor SDK, served by no registry): told when the list of
// appliances found on the local network changes.
package com.philips.cdp.dicommclient.discovery;

public interface DiscoveryEventListener {
    void onDiscoveredAppliancesListChanged();
}
