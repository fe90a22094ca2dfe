/*
 * Manages one Bluetooth LE link and turns string actions from handleAction into scanning,
 * connecting, writing and closing. A connect closes any earlier link quietly, checks the adapter,
 * and scans for up to ten seconds for a device advertising a fixed name. It then runs a callback
 * chain: GATT connect, MTU request, service discovery, and enabling notifications on one
 * characteristic. The link counts as connected only after that descriptor write succeeds.
 * Notifications are turned into unsigned int arrays, parsed by protocol, and each result is
 * forwarded through proxyListener. ACTION_BLE_LISTEN must come before ACTION_BLE_CONNECT, because
 * only registerStateReceiver sets bluetoothAdapter.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import fennobex.request.FuncRequest;
import fennobex.response.CommandResult;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class BleConnection {
    private Context context;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * scanTimeout runs on that thread.
     */
    private final Handler handler = new Handler();
    private ConnectionListener listener;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private AdapterStateReceiver stateReceiver;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Only the exact value "CONNECTION_STATE_CONNECTED" lets writeBytes send. connect sets
     * CONNECTING, a successful descriptor write sets CONNECTED, and closeGatt resets it to
     * DISCONNECTED.
     */
    private String connectionState = "CONNECTION_STATE_DISCONNECTED";
    private boolean scanning;
    private CommandProtocol protocol;
    /**
     * Filled only when the notification descriptor write succeeds, and cleared whenever closeGatt
     * closes a GATT, so it is non-null only for a fully set-up link.
     */
    private String deviceAddress = null;

    /**
     * A fixed listener given to protocol and to every callback here. Each call reads the current
     * listener under the object lock, so after close() clears it with setListener(null), later
     * events are dropped. The client callback runs while that lock is held.
     */
    private ConnectionListener proxyListener = new ConnectionListener() {
        @Override
        public void onAdapterState(int state) {
            ConnectionListener current;
            synchronized (BleConnection.this) {
                current = getListener();
                if (current != null) {
                    current.onAdapterState(state);
                }
            }

        }

        @Override
        public void onDataReceived(CommandResult result) {
            ConnectionListener current;
            synchronized (BleConnection.this) {
                current = getListener();

                if (current != null) {
                    current.onDataReceived(result);
                }
            }
        }

        @Override
        public void onDataSent(CommandResult result) {
            ConnectionListener current;
            synchronized (BleConnection.this) {
                current = getListener();
                if (current != null) {
                    current.onDataSent(result);
                }
            }
        }

        @Override
        public void onConnectionStateChanged(int state) {
            ConnectionListener current;
            synchronized (BleConnection.this) {
                current = getListener();
                if (current != null) {
                    current.onConnectionStateChanged(state);
                }
            }
        }
    };

    /**
     * Posted ten seconds after a scan starts, and removed by setScanning(false) if a device is
     * picked first. If it fires with no device chosen, it reports CONNECT_RESULT_DEVICE_NOT_FOUND
     * (5).
     */
    private Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);

            if (device == null) {
                Log.i("FennoBexLeSDK", "TARGET Device NOT FOUND");
                proxyListener.onConnectionStateChanged(ConnectionListener.CONNECT_RESULT_DEVICE_NOT_FOUND);
            }
        }
    };

    /**
     * Matches devices only by advertised name. The first match stops the scan and opens a GATT
     * connection with autoConnect false.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                    String deviceName = device.getName();
                    if ("FennoBex".equals(deviceName)) {
                        Log.i("FennoBexLeSDK", "TARGET Device FOUND" + " & Type: " + device.getType() + ((BleConnection.this.device != null) ? " true" : " false"));

                        // Later advertisements from a matching device arrive after one is already
                        // chosen and are ignored here.
                        if (BleConnection.this.device != null) {
                            Log.i("FennoBexLeSDK", "Return Directly IF TargetDevice IS NOT NULL -- JUST IN CASE");
                            return;
                        }
                        // Must come before the assignment below, because setScanning always resets
                        // device to null.
                        setScanning(false);

                        BleConnection.this.device = device;
                        gatt = device.connectGatt(context, false, gattCallback);
                    }

                }
            };

    /**
     * Each step of set-up starts the next one: connected, then MTU, then discovery, then
     * descriptor write, then the CONNECTED report.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The outcome arrives in onMtuChanged, which starts discovery whether or not
                    // the MTU was granted. Before Lollipop, discovery starts right away.
                    gatt.requestMtu(160);
                } else {
                    gatt.discoverServices();
                }

                Log.i("FennoBexLeSDK", "onConnectionStateChange STATE_CONNECTED");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("FennoBexLeSDK", "onConnectionStateChange STATE_DISCONNECTED");
                proxyListener.onConnectionStateChanged(ConnectionListener.CONNECTION_STATE_DISCONNECTED);
                // Passing false stops closeGatt from sending a second DISCONNECTED report after
                // the one just sent.
                closeGatt(false);
            }

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("FennoBexLeSDK", "onMtuChange " + mtu);

                // Discovery is started once the MTU request completes, so services are
                // enumerated with the enlarged MTU in place when it was granted.
                BleConnection.this.gatt.discoverServices();
            } else {
                Log.i("FennoBexLeSDK", "onMtu not Change " + mtu);
                // If the MTU request fails, set-up still goes on at the default MTU.
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService targetService = null;
                List<BluetoothGattService> services = BleConnection.this.gatt.getServices();
                for (BluetoothGattService service : services) {
                    String uuid = service.getUuid().toString();

                    // UUID.toString gives lowercase hex, so the lowercase literal matches. The
                    // first matching service wins.
                    if ("49535343-fe7d-4ae5-8fa9-9fafd205e455".equals(uuid)) {
                        targetService = service;
                        break;
                    }
                }

                if (targetService != null) {
                    Log.i("FennoBexLeSDK", "onServicesDiscovered : Specified Service FOUND" + "  UUID " + targetService.getUuid().toString());

                    BluetoothGattCharacteristic writeReadCharacteristic = targetService.getCharacteristic(UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"));
                    // This only turns on local delivery. The descriptor write below asks the
                    // remote side to send notifications.
                    BleConnection.this.gatt.setCharacteristicNotification(writeReadCharacteristic, true);
                    BluetoothGattDescriptor descriptor = writeReadCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    // If the characteristic has no such descriptor, no write is issued, so
                    // onDescriptorWrite never runs and the CONNECTED report does not happen.
                    if (descriptor != null) {
                        Log.i("FennoBexLeSDK", "Specified Descriptor FOUND" + " UUID: " + descriptor.getUuid().toString());
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        BleConnection.this.gatt.writeDescriptor(descriptor);
                    }

                    // Outgoing data goes to a different characteristic from the one that notifies.
                    writeCharacteristic = targetService.getCharacteristic(UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"));

                } else {
                    Log.i("FennoBexLeSDK", "onServicesDiscovered : Specified Service NOT FOUND");
                    // A missing service and a failed discovery are both reported as
                    // CONNECT_RESULT_SERVICE_NOT_FOUND (6), with no separate DISCONNECTED report.
                    proxyListener.onConnectionStateChanged(ConnectionListener.CONNECT_RESULT_SERVICE_NOT_FOUND);
                    closeGatt(false);
                }
            } else {
                Log.i("FennoBexLeSDK", "onServicesDiscovered FAIL " + status);
                proxyListener.onConnectionStateChanged(ConnectionListener.CONNECT_RESULT_SERVICE_NOT_FOUND);
                closeGatt(false);
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Success here is the point where the link becomes usable, because it switches
            // connectionState to the value writeBytes checks.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("FennoBexLeSDK", "onDescriptorWrite GATT_SUCCESS: " + Arrays.toString(descriptor.getValue()));

                if (BleConnection.this.gatt != null && BleConnection.this.gatt.getDevice() != null) {
                    deviceAddress = BleConnection.this.gatt.getDevice().getAddress();
                }

                connectionState = "CONNECTION_STATE_CONNECTED";
                proxyListener.onConnectionStateChanged(ConnectionListener.CONNECTION_STATE_CONNECTED);
            } else {
                Log.i("FennoBexLeSDK", "onCharacteristicWrite GATT_FAILURE: " + status);
                // A failed descriptor write is also reported as code 6, and the GATT is closed
                // quietly.
                proxyListener.onConnectionStateChanged(ConnectionListener.CONNECT_RESULT_SERVICE_NOT_FOUND);
                closeGatt(false);
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Bytes are turned into 0..255 ints so protocol can compare them against
            // unsigned markers. Each complete frame becomes one CommandResult.
            byte[] data = characteristic.getValue();

            Log.i("FennoBexLeSDK", "onCharacteristicChanged: " + Arrays.toString(data));

            try {
                JSONArray array = toJsonArray(data);
                // One notification may give zero, one or several results, and each is forwarded in
                // order. If a JSONException occurs, it is printed and that chunk's results are
                // lost.
                List<CommandResult> commandResults = protocol.parseFrames(array);
                for (CommandResult commandResult : commandResults) {
                    proxyListener.onDataReceived(commandResult);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }
    };

    /**
     * protocol gets proxyListener rather than the raw listener, so its events follow later
     * listener changes. The constructor neither registers the receiver nor fetches the adapter.
     */
    public BleConnection(Context context, ConnectionListener listener) {
        this.context = context;
        this.setListener(listener);
        this.protocol = new CommandProtocol(proxyListener);
    }

    private synchronized ConnectionListener getListener() {
        return this.listener;
    }

    public synchronized void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Calling this again does not register a second receiver, but it fetches the adapter every
     * time. getDefaultAdapter returns null on hardware without Bluetooth, and connect then reports
     * CONNECT_RESULT_BLUETOOTH_DISABLE.
     */
    private synchronized void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        if (stateReceiver == null) {
            stateReceiver = new AdapterStateReceiver();
            context.registerReceiver(stateReceiver, filter);
        }

        // Returns the hardware Bluetooth adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Both branches clear device. Starting posts the timeout before the scan begins, and stopping
     * cancels any pending timeout.
     */
    private void setScanning(boolean scanning) {
        device = null;
        if (scanning) {
            this.scanning = true;
            handler.postDelayed(scanTimeout, 10000L);
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            this.scanning = false;
            handler.removeCallbacks(scanTimeout);
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Action names match without regard to case, and unknown actions do nothing. request is used
     * only for ACTION_BLE_WRITE. CLOSE and DISCONNECT both run the full close().
     */
    public void handleAction(String action, FuncRequest request) {
        Log.i("FennoBexLeSDK", "Action: " + action);

        if ("ACTION_BLE_LISTEN".equalsIgnoreCase(action)) {
            registerStateReceiver();
        } else if ("ACTION_BLE_CONNECT".equalsIgnoreCase(action)) {
            connect();
        } else if ("ACTION_BLE_WRITE".equalsIgnoreCase(action)) {
            try {
                // The command is built as unsigned ints, then narrowed to signed bytes for the
                // characteristic. A JSONException drops the write.
                JSONArray data = protocol.buildCommand(request.getFuncName(), request.getRequest());
                Log.i("FennoBexLeSDK", "write: " + data);
                writeBytes(toByteArray(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("ACTION_BLE_CLOSE".equalsIgnoreCase(action)) {
            close();
        } else if ("ACTION_BLE_DISCONNECT".equalsIgnoreCase(action)) {
            close();
        }
    }

    private synchronized void connect() {
        // Any earlier link or scan is torn down without a DISCONNECTED report before a new attempt
        // begins.
        closeGatt(false);

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.i("FennoBexLeSDK", "CONNECT_RESULT_BLUETOOTH_DISABLE");
            proxyListener.onConnectionStateChanged(ConnectionListener.CONNECT_RESULT_BLUETOOTH_DISABLE);
            return;
        }

        connectionState = "CONNECTION_STATE_CONNECTING";
        proxyListener.onConnectionStateChanged(ConnectionListener.CONNECTION_STATE_CONNECTING);
        // Step1: Start Scan.
        setScanning(true);
    }

    /**
     * Turns signed bytes into 0..255 values. For example, byte -1 becomes 255 and 0x58 stays 88.
     */
    private JSONArray toJsonArray(final byte[] data) {
        JSONArray array = new JSONArray();

        for (byte element : data) {
            int res;
            if (element < 0) {
                res = element + 256;
            } else {
                res = element;
            }
            array.put(res);
        }

        return array;
    }

    /**
     * The reverse of toJsonArray. For example, 200 becomes 200 - 256 = -56, and values up to 127
     * are cast directly. An element that cannot be read as an int is logged and written as 0.
     */
    private byte[] toByteArray(final JSONArray data) {
        byte[] bytes = new byte[data.length()];

        for (int i = 0; i < bytes.length; i++) {
            int ellementData = 0;
            try {
                ellementData = data.getInt(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (ellementData > 127) {
                bytes[i] = (byte) (ellementData - 256);
            } else {
                bytes[i] = (byte) ellementData;
            }
        }

        Log.i("FennoBexLeSDK", "Write Data: " + Arrays.toString(bytes));

        return bytes;
    }

    /**
     * When the link is not CONNECTED, the data is only logged and nothing is queued. onDataSent is
     * not called here.
     */
    private void writeBytes(byte[] data) {
        synchronized (this) {
            synchronized (this) {
                if (connectionState.equals("CONNECTION_STATE_CONNECTED")) {
                    writeCharacteristic.setValue(data);
                    gatt.writeCharacteristic(writeCharacteristic);
                } else {
                    Log.i("FennoBexLeSDK", "Send The Command When Disconneted: " + data[1]);
                }
            }
        }
    }

    /**
     * Order matters here. disconnect() sends DISCONNECTED while the listener is still set, and
     * only then is the listener cleared. Unregistering the receiver lets a later LISTEN register
     * it again.
     */
    private synchronized void close() {
        device = null;
        protocol.stopTimer();
        disconnect();
        setListener(null);

        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    private synchronized void disconnect() {
        // Unlike the internal teardown paths, an explicit disconnect reports DISCONNECTED.
        closeGatt(true);
    }

    /**
     * A report is sent only if a GATT existed and notifyByCallBack is true. A running scan is
     * stopped, which also clears device. The state string is reset in every case.
     */
    private synchronized void closeGatt(boolean notifyByCallBack) {
        if (gatt != null) {
            gatt.close();
            gatt = null;
            deviceAddress = null;

            if (notifyByCallBack) {
                proxyListener.onConnectionStateChanged(ConnectionListener.CONNECTION_STATE_DISCONNECTED);
            }
        }

        if (scanning) setScanning(false);

        connectionState = "CONNECTION_STATE_DISCONNECTED";
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * Only STATE_ON and STATE_OFF are acted on; transitional states are ignored. On STATE_ON it
     * reports 0. On STATE_OFF it closes the link quietly, then reports ADAPTER_STATE_OFF.
     */
    private class AdapterStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                if (state == BluetoothAdapter.STATE_ON) {
                    Log.i("FennoBexLeSDK", "ACTION_STATE_CHANGED: STATE_ON");
                    proxyListener.onAdapterState(0);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    Log.i("FennoBexLeSDK", "ACTION_STATE_CHANGED: STATE_OFF");
                    closeGatt(false);
                    proxyListener.onAdapterState(ConnectionListener.ADAPTER_STATE_OFF);
                }
            }
        }
    }

    /**
     * Connection states (0, 1, 3) and result codes (4 to 6) share onConnectionStateChanged.
     * Adapter codes use onAdapterState, so ADAPTER_STATE_OFF = 1 does not clash with CONNECTED =
     * 1.
     */
    public interface ConnectionListener {

        public static final int CONNECT_RESULT_BLUETOOTH_DISABLE = 4;
        public static final int CONNECT_RESULT_DEVICE_NOT_FOUND = 5;
        public static final int CONNECT_RESULT_SERVICE_NOT_FOUND = 6;

        public static final int CONNECTION_STATE_CONNECTED = 1;
        public static final int CONNECTION_STATE_DISCONNECTED = 3;
        public static final int CONNECTION_STATE_CONNECTING = 0;

        public static final int ADAPTER_STATE_OFF = 1;

        void onConnectionStateChanged(int state);

        void onAdapterState(int state);

        void onDataReceived(CommandResult result);

        void onDataSent(CommandResult result);
    }
}
