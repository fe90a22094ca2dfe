/*
 * Receives the outcome of pair or unpair, with the appliance itself as the argument in both cases.
 */
package com.philips.cdp.dicommclient.port.common;

import com.philips.cdp.dicommclient.appliance.DICommAppliance;

public interface PairingCallback<T extends DICommAppliance> {

    void onSuccess(T defaultPort);

    void onFailure(T defaultPort);
}
