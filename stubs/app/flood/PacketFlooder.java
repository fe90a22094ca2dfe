package app.flood;

import monitor.MonitorLink;

/**
 * Stand-in for a piece of the Wi-Fi module vendor's SmartConfig SDK (not served). Instead of
 * flooding the network with packets that encode the network name and password, it hands them to
 * the monitor at the "monitor.address" setting, which answers on UDP port 8801 as the SDK's
 * devices do; it retries each second until stopped.
 */
public class PacketFlooder {
    /** The SDK's packet timing, set on its settings screen (Setting2Activity); the stand-in sends no packets. */
    public static int delayMs = 10;
    public static int pauseMs = 1000;
    public static int repeatCount = 1;
    public static int passCount = 1;
    private static volatile Thread flooder;

    public static void start6(final String ssid, final String password, String broadcastIp) {
        stop();
        Thread thread = new Thread("smartconfig") {
            @Override
            public void run() {
                while (flooder == this) {
                    MonitorLink.smartConfig(ssid, password);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        flooder = thread;
        thread.start();
    }

    public static void stop() {
        Thread thread = flooder;
        flooder = null;
        if (thread != null) thread.interrupt();
    }
}
