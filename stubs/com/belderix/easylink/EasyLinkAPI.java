package com.belderix.easylink;

import android.content.Context;

import monitor.MonitorLink;

/**
 * Stand-in for the Wi-Fi module vendor's EasyLink provisioning SDK (not served). Instead of
 * encoding the network name and password into broadcast packets it hands them to the monitor at
 * the "monitor.address" setting (see {@link MonitorLink}), which then joins that network.
 */
public class EasyLinkAPI {

    public EasyLinkAPI(Context context) {
    }

    public void startEasyLink(Context context, final String ssid, final String password) {
        new Thread("easylink") {
            @Override
            public void run() {
                MonitorLink.provision(ssid, password);
            }
        }.start();
    }

    public void stopEasyLink() {
    }
}
