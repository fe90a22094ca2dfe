package com.galrilor.airindex.views;

import com.galrilor.airindex.appliance.Appliance;
import com.philips.cdp.dicommclient.port.common.PairingHandler;

import app.util2.Log2;

/**
 * Logs how pairing a stored appliance found on the network ended for the older main screen.
 */
class HomePairingListener implements PairingHandler.PairingListener<Appliance> {
    HomePairingListener(AIHomeFragment fragment) {
    }

    @Override
    public void onPairingSuccess(Appliance appliance) {
        Log2.logDebug("Philips - AIHomeFragment", String.format("paired(%s)", appliance.getId()));
    }

    @Override
    public void onPairingFailed(Appliance appliance) {
        Log2.logDebug("Philips - AIHomeFragment", String.format("pairing failed(%s)", appliance.getId()));
    }
}
