package com.belderix.jmdns;

import android.content.Context;

import monitor.MonitorLink;

import org.json.JSONArray;

/**
 * Stand-in for the Wi-Fi module vendor's mDNS SDK (not served). Instead of multicast DNS it asks
 * the monitor at the "monitor.address" setting (see {@link MonitorLink}) once a second which
 * services it announces, and hands the devices of the browsed type to the listener.
 */
public class JmdnsAPI {
    private volatile Thread browser;

    public JmdnsAPI(Context context) {
    }

    public void startMdnsService(final String serviceType, final JmdnsListener listener) {
        stopMdnsService();
        Thread thread = new Thread("jmdns-browse") {
            @Override
            public void run() {
                while (browser == this) {
                    JSONArray found = MonitorLink.browse(serviceType);
                    if (found != null && found.length() > 0 && listener != null && browser == this) {
                        listener.onJmdnsFind(found);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        browser = thread;
        thread.start();
    }

    public void stopMdnsService() {
        Thread thread = browser;
        browser = null;
        if (thread != null) thread.interrupt();
    }
}
