/*
 * Forwards each received broadcast to the current BroadcastListener, without reading the context
 * or the intent.
 */
package com.galrilor.airindex.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Notifies the registered listener whenever a broadcast is received.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    private BroadcastListener listener;

    /**
     * After this call, onReceive drops broadcasts silently until a listener is set again.
     */
    public void clearListener() {
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onBroadcastReceived();
        }
    }

    public interface BroadcastListener {
        void onBroadcastReceived();
    }
}
