package com.philips.cdp.dicommclient.port.common;

import db.Discoverable;

/**
 * Either method receives the device the pairing ran on, whether or not it worked.
 */
public interface PairingCallback<T extends Discoverable> {

    void onSuccess(T defaultPort);

    void onFailure(T defaultPort);
}
