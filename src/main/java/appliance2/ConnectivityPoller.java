/*
 * Runs a one-shot 40-second check of which devices send an air port update. startPolling resets
 * the shared connectionStates map, marks each given device false and attaches the shared
 * StateListener, which flips a device to true when an AirPort command arrives. When the delayed
 * message fires on the main looper, PollHandler detaches the listener from every device. For each
 * device still false while the network is up, it sets forcePair and records the pairing in
 * SessionConfig. stopPolling nulls the handler, listener and collections, so the poller can't be
 * started again afterwards.
 */
package appliance2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import appliance.AbstractDevice;
import port.Command;
import io.bravotia.philips.model.SessionConfig;
import io.bravotia.philips.port.AirPort;

import java.util.ArrayList;
import java.util.HashMap;

public class ConnectivityPoller {

    private Context context;
    private PollHandler handler;
    private StateListener listener;
    private ArrayList<AbstractDevice> devices;
    private SessionConfig model;
    /**
     * Maps eui64 to whether an AirPort update arrived since the last startPolling. A device with
     * no entry reads as null and is never reported.
     */
    private HashMap<String, Boolean> connectionStates;

    public ConnectivityPoller(Context context, SessionConfig model) {
        this.context = context;
        this.model = model;
        this.connectionStates = new HashMap<String, Boolean>();
        this.handler = new PollHandler();
        this.devices = new ArrayList<>();
        this.listener = new StateListener();
    }

    /**
     * Checks the active network first. Only when none is connected does it fall back to the wifi
     * and mobile network infos, and it returns true if either is connected.
     */
    private boolean hasNetwork() {
        boolean networkStatus = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            return true;
        }

        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        networkStatus = wifiInfo.isConnected();

        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        networkStatus |= mobileInfo.isConnected();

        return networkStatus;
    }

    public void startPolling(ArrayList<AbstractDevice> devices) {
        // Cancels a pending check, so calling startPolling again restarts the 40-second window
        // instead of running two checks.
        handler.removeMessages(1);
        // Devices kept in the list from an earlier call but absent from this call get no map
        // entry, so the check skips them.
        connectionStates.clear();

        for (AbstractDevice device : devices) {
            if (!this.devices.contains(device)) {
                this.devices.add(device);
            }

            // put(false) autoboxes to Boolean.FALSE, which is what the reference comparison in
            // handleMessage relies on.
            connectionStates.put(device.getEui64(), false);
            device.addListener(listener);
        }

        // The check runs once: handleMessage does not schedule another message.
        handler.sendEmptyMessageDelayed(1, 40 * 1000);
    }

    public void stopPolling() {
        handler.removeMessages(1);
        if (devices != null) {
            for (AbstractDevice device : devices) {
                device.removeListener(listener);
            }
            devices.clear();
        }

        connectionStates.clear();
        // After these fields are nulled, startPolling would fail on handler and devices, and
        // StateListener stops recording because connectionStates is null.
        handler = null;
        listener = null;
        devices = null;
        connectionStates = null;
    }

    private class PollHandler extends Handler {

        public PollHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                boolean hasNetwork = hasNetwork();

                // The listener is detached from every device whether or not that device gets
                // reported, which ends the window.
                for (AbstractDevice device : devices) {
                    device.removeListener(listener);
                    String eui64 = device.getEui64();

                    // Devices that sent no air port update while the network is up are reported
                    if (hasNetwork && (connectionStates.get(eui64) == Boolean.FALSE)) {
                        device.forcePair = true;
                        model.setDevicePair(eui64, 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class StateListener implements AbstractDevice.DeviceListener {

        @Override
        public void onPortChanged(AbstractDevice device, Command<?> command) {
            // Guards against updates arriving after stopPolling has nulled the map.
            if (connectionStates == null) {
                return;
            }
            if (command instanceof AirPort) {
                connectionStates.put(device.getEui64(), true);
            }
        }

        @Override
        public void onNameChanged(AbstractDevice device, String name) {
        }
    }
}
