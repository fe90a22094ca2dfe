// Stand-in for the purifier SDK's pairing of an appliance with the user's cloud account (the vendor SDK, served by
// no registry). The purifier cloud can't be had here, so a pairing fails at once and says so to its listener.
package com.philips.cdp.dicommclient.port.common;

public class PairingHandler<T> {
    public interface PairingListener<T> {
        void onPairingSuccess(T appliance);

        void onPairingFailed(T appliance);
    }

    private final PairingListener<T> listener;
    private final T appliance;

    public PairingHandler(PairingListener<T> listener, T appliance) {
        this.listener = listener;
        this.appliance = appliance;
    }

    public void startPairing() {
        if (listener != null) listener.onPairingFailed(appliance);
    }
}
