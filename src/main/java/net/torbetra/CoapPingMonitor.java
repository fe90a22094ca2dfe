/*
 * Base for a CoAP ping monitor. When startPinging is called with pendingStart set, it clears the
 * flag and starts one background thread that builds a CoapClient for host on port 5683, then,
 * while running stays true, pings every 3 seconds with a 10 second timeout and reports each result
 * to the listener. No ping is sent while target is empty. Because pendingStart is cleared, a later
 * call starts no further thread unless the flag is set again.
 */
package net.torbetra;

import android.net.Uri;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapObserveRelation;

import device.DeviceListener;

public abstract class CoapPingMonitor implements PingListener {
    protected CoapClient coapClient;
    protected CoapObserveRelation observeRelation;
    protected DeviceListener listener;
    protected String host = "0.0.0.0";
    protected String previousHost = "0.0.0.0";
    protected String target = "";

    /**
     * Read by the ping thread on every pass; once it is false, the loop ends after its current
     * sleep.
     */
    protected volatile boolean running = true;
    protected boolean pendingStart = false;
    protected volatile boolean enabled = true;

    protected int failureCount = 0;
    protected int successCount = 0;
    protected int maxFailures = 10;

    protected void startPinging(DeviceListener listener) {
        // Acts as a one-shot gate: each start consumes it.
        if (pendingStart) {
            pendingStart = false;
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Uri uri = null;
                    try {
                        // The address is fixed when the thread starts, so later changes to host do
                        // not reach this client.
                        uri = Uri.parse("coap://" + host + ":" + 5683);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CoapClient client = new CoapClient(String.valueOf(uri));
                    // Ping the device every 3 seconds while a target is set
                    while (running) {
                        // Here listener is the argument passed to startPinging, not the field,
                        // because the parameter shadows it.
                        if (listener != null && !"".equals(target)) {
                            // Blocks for up to 10000 ms, so one pass takes roughly 3 to 13
                            // seconds.
                            boolean result = client.ping(10000);
                            // Re-checked after the ping so a result is dropped if target was
                            // cleared while it was in flight.
                            if (!"".equals(target)) {
                                listener.onPingResult(result);
                            }
                        }
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed; the loop keeps running.
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }
}
