/*
 * Sends the "Pair" method over the appliance's "pairing" port and turns every outcome into an
 * integer code for a PairingResultCallback. The first value of a successful reply decides the
 * code: 0 or 1 gives 0, and any other number gives -1. A missing or non-double first value gives
 * -2, and a transport error gives -3. The port does not support subscription, and processResponse
 * only logs a warning.
 */
package com.philips.cdp.dicommclient.port.common;

import androidx.annotation.NonNull;

import com.philips.cdp.dicommclient.util.DICommLog;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;
import com.philips.cdp2.commlib.core.port.PortProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import port.Command;

public class PairingPort<P extends PortProperties> extends Command<P> {

    public interface PairingResultCallback {
        void onResult(final int result);
    }

    public PairingPort(@NonNull CommunicationChannel channel) {
        super(channel);
    }

    @Override
    public String getPortName() {
        return "pairing";
    }

    @Override
    public int getProductId() {
        return 0;
    }

    @Override
    public boolean supportsSubscription() {
        return false;
    }

    @NonNull
    private List<Object> toList(Object... args) {
        List<Object> params = new ArrayList<>();
        Collections.addAll(params, args);
        return params;
    }

    private void sendCommand(final String method, final List<Object> parameters, final PairingResultCallback callback) {
        executeMethod(method, parameters, new Command.ResponseHandler() {

            @Override
            public void onError(final com.philips.cdp.dicommclient.request.Error error, final String errorData) {
                callback.onResult(-3);
            }

            @Override
            public void onSuccess(@NonNull final List<Object> objects) {
                try {
                    // The first reply value must be a boxed Double. An empty list raises
                    // IndexOutOfBoundsException and any other type raises ClassCastException, and
                    // both map to -2.
                    double result = (double) objects.get(0);

                    // Example: a reply of [1.0] yields 0, and [2.0] yields -1.
                    if (result == 0 || result == 1) {
                        callback.onResult(0);
                    } else {
                        callback.onResult(-1);
                    }
                } catch (ClassCastException | IndexOutOfBoundsException e) {
                    callback.onResult(-2);
                }
            }
        });
    }

    @Override
    public void processResponse(String jsonData) {
        DICommLog.warning("DC1PairingPort", "Pairing does not return responses.");
    }

    @SuppressWarnings("WeakerAccess")
    public void pair(String clientId, String type, String timestamp, PairingResultCallback callback) {
        // Parameters go out in the order clientId, type, timestamp.
        sendCommand("Pair", toList(clientId, type, timestamp), callback);
    }

}
