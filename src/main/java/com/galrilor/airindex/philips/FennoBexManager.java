/*
 * Finds a nearby purifier named "FennoBex" by running classic discovery and an LE scan together,
 * connects to it over BLE, RFCOMM or both, asks it for its model, and wraps it in a
 * BaseFennoBexDevice that is handed to a ManagerListener. connect() registers StateReceiver and
 * starts scanning. The first match from StateReceiver or LeScanner goes to onDeviceFound, which
 * stops scanning and picks the transport by device type. Replies from BleCallback,
 * BluetoothCallback, ConnectThread and bond broadcasts are all posted to MessageHandler, which
 * builds productHandler through createProduct or createProductByName and reports onDeviceReady or
 * onConnectFailed. One instance, kept in a static field, shares the adapter, both clients and
 * productHandler across these paths.
 */
package com.galrilor.airindex.philips;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.galrilor.airindex.App;

import app.fennobex.BaseFennoBexDevice;
import app.fennobex.FennoBex330Device;
import app.fennobex.FennoBex7101Device;
import app.fennobex.FennoBex9101Device;
import app.fennobex.FennoBex9111Device;
import app.fennobex.FennoBex9311Device;
import app.fennobex.GoProDevice;
import app.fennobex.FennoBexSeriesDevice;
import app.bluetooth.BluetoothPlugin;
import app.bluetooth.PurifierProtocol;
import app.util2.Log2;
import ble.BleConnection;
import fennobex.request.FuncRequest;
import fennobex.response.CommandResult;
import fennobex.response.ReadingData;
import fennobex.response.VersionResponse;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App连接设备
 *  1. 搜索设备
 *  2. 连接设备
 *
 * BLE      --> BleCallback --> get the model code
 * RFCOMM   --> BluetoothCallback --> get the model code
 */
@SuppressLint("MissingPermission")
public class FennoBexManager {
    // Variables
    private int state = STATE_NONE;
    /**
     * Passed to BleConnection, BluetoothPlugin and registerReceiver in connect(). It is the
     * context from the getInstance call that created this instance.
     */
    private Context appContext;
    /**
     * Null when the platform has no adapter and after release(). connect() and enableBluetooth()
     * then return at once.
     */
    private BluetoothAdapter adapter;

    /**
     * Set by connect() and setListener() and cleared by stop() and release(). Every callback
     * checks it for null first.
     */
    private ManagerListener listener;

    /**
     * The name and model id passed to connect(), read only by createProductByName. modelId goes
     * through Integer.valueOf, so a non-null value must be a decimal integer.
     */
    private String deviceName;
    private String modelId;
    /**
     * Set by onDeviceFound and kept across connects. Its address goes to onDeviceReady, and the
     * handler skips onDeviceReady while it is null.
     */
    private BluetoothDevice bluetoothDevice; // current founded device
    /**
     * Pairing thread for the classic path, replaced on each pairing attempt. Its socket is closed
     * on bonding, on bond reset, when the adapter turns off, and in release().
     */
    private ConnectThread connectThread;

    // Message
    private MessageHandler handler;
    /**
     * Registered on receiverContext, which is kept so unregisterReceiver() uses the same context
     * the receiver was registered with.
     */
    private BroadcastReceiver receiver;
    private Context receiverContext;

    // LE Scanner
    private LeScanner leScanner;
    // Gatt Server / RFCOMM Channel
    private BleConnection bleClient;
    /**
     * The callbacks and protocol are created on first use and reused for every later connect.
     */
    private BleCallback bleCallback;
    private BluetoothPlugin bluetoothClient;
    private BluetoothCallback bluetoothCallback;
    private PurifierProtocol protocol;

    // FennoBexDevice
    private BaseFennoBexDevice productHandler;

/////////////////////// Public Functions

    public static final synchronized FennoBexManager getInstance(Context context) {
        // Only the first caller's context is used. release() nulls instance, so the next call
        // builds a fresh manager with the new context.
        if (instance == null) {
            instance = new FennoBexManager(context);
        }
        return instance;
    }

    /**
     * Shared entry point for classic discovery (ACTION_FOUND) and LE scan results, which can
     * arrive on different threads, hence synchronized. Only devices named exactly "FennoBex" are
     * handled, and only while scanning. stopScan() below resets the state, so the first match wins
     * and later results are dropped.
     */
    private synchronized void onDeviceFound(BluetoothDevice device) {
        String name = device.getName();
        String currentAddress;
        if (!"FennoBex".equals(name) || STATE_SCANNING != state) return;
        currentAddress = (bluetoothDevice != null) ? bluetoothDevice.getAddress() : null;//曾经连接的设备，用来断开重新连接
        String address = device.getAddress();
        Log2.logWarning("FennoBexManager", String.format("Handle Founded device:[Name=%s, Mac=%s, %s]",name, address, currentAddress));
        bluetoothDevice = device;
        // A handler for a different address is torn down and both clients are dropped, so
        // connectBle and connectBluetooth build new ones. For the same address they are kept and
        // reused.
        if(productHandler != null && !TextUtils.equals(currentAddress, address)){
            productHandler.disconnect();
            productHandler.release();
            productHandler = null;
            bleClient = null;
            bluetoothClient = null;
        }
        // Discovery is cancelled here, before any socket connect, as the note in ConnectThread.run
        // requires.
        stopScan();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //android扫描BLE设备的回调居然跟经典蓝牙的回调混在一起，无法区分，简直坑人
            //但设备类型，经典蓝牙：1 = BluetoothDevice.DEVICE_TYPE_CLASSIC; BLE设备：2 = BluetoothDevice.DEVICE_TYPE_LE;
            int deviceType = device.getType();
            Log2.logWarning("FennoBexManager", String.format("Founded device:[Name=%s, Type=%s, Mac=%s]",name, deviceType, address));
            // For dual-mode or unknown types both transports are tried. Whichever model reply
            // reaches MessageHandler first creates productHandler, and createProduct returns that
            // same instance for the later reply.
            if(BluetoothDevice.DEVICE_TYPE_LE == deviceType){
                connectBle();
            }else if(BluetoothDevice.DEVICE_TYPE_CLASSIC == deviceType){
                connectDevice(device);
            }else{
                connectBle();
                connectDevice(device);
            }
        } else {
            Log2.logWarning("FennoBexManager", String.format("Founded device:[Name=%s, Mac=%s]", name, address));
            // Before API 18 device types are not available and no LE scan runs, so only the
            // classic path is used.
            connectDevice(device);
        }
    }

    /**
     * If any bonded device is named "FennoBex" (case-insensitive), the RFCOMM plugin connects
     * directly. Otherwise a socket is opened to start pairing, and the bond broadcast continues
     * the flow. The bonded check goes by name, not by the address of device.
     */
    private void connectDevice(BluetoothDevice device) {
        Set<BluetoothDevice> bondedDeviceSet = adapter.getBondedDevices();
        String name;
        for(BluetoothDevice bondedDevice : bondedDeviceSet){
            name = bondedDevice.getName();
            // Bonded
            if("FennoBex".equalsIgnoreCase(name)){
                connectBluetooth();
                return;
            }
        }
        // Bond
        if (connectThread != null) connectThread.closeSocket();
        connectThread = new ConnectThread(device);
        connectThread.start();
    }

    /**
     * Does nothing while a receiver is registered, so the context kept is the one from the first
     * call after each unregister. Both connect() and enableBluetooth() call it.
     */
    private void registerReceiver(Context context) {
        if(receiver != null) return;
        receiverContext = context;
        receiver = new StateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Repeated calls while scanning neither restart discovery nor reset the timer. The timer posts
     * MSG_SCAN_DEVICE_TIMEOUT after SCAN_TIMEOUTS, 50000 ms, and the handler then only calls
     * stopScan, with no listener call.
     */
    private void startScan() {
        if (STATE_SCANNING == state) return;
        state = STATE_SCANNING;
        handler.removeMessages(MSG_SCAN_DEVICE_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_SCAN_DEVICE_TIMEOUT, SCAN_TIMEOUTS );
        adapter.startDiscovery();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (leScanner == null) leScanner = new LeScanner();
            adapter.startLeScan(leScanner);
        }
    }

    /**
     * Shares its lock with onDeviceFound, so the two never interleave. The state and timer are
     * reset before the adapter check, so they are cleared even after release().
     */
    private synchronized void stopScan() {
        state = STATE_NONE;
        handler.removeMessages(MSG_SCAN_DEVICE_TIMEOUT);
        if(adapter == null) return;
        if (adapter.isDiscovering()) adapter.cancelDiscovery();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if(leScanner != null) adapter.stopLeScan(leScanner);
        }
    }

    /**
     * receiverContext is not cleared here, but registerReceiver overwrites it on the next
     * registration.
     */
    private void unregisterReceiver() {
        if(receiver != null && receiverContext != null){
            receiverContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * On first use the client is created and sent ACTION_BLE_LISTEN before ACTION_BLE_CONNECT; a
     * reused client only has its callback rebound. BleCallback then continues the flow when the
     * connection state changes.
     */
    private void connectBle() {
        if(bleCallback == null) bleCallback = new BleCallback();
        if(bleClient == null){
            bleClient = new BleConnection(appContext, bleCallback);
            bleClient.handleAction("ACTION_BLE_LISTEN", null);
        }else{
            bleClient.setListener(bleCallback);
        }
        bleClient.handleAction("ACTION_BLE_CONNECT", null);
    }

    /**
     * Follows the same pattern as connectBle, for the RFCOMM plugin. protocol must exist before
     * the connect result arrives, because BluetoothCallback uses it to build getVersion and to
     * decode replies.
     */
    private void connectBluetooth() {
        if(bluetoothCallback == null) bluetoothCallback = new BluetoothCallback();
        if(protocol == null) protocol = new PurifierProtocol();
        if(bluetoothClient == null){
            bluetoothClient = new BluetoothPlugin();
            bluetoothClient.execute("ACTION_BLUETOOTH_LISTEN", null, appContext, bluetoothCallback);
        }else{
            bluetoothClient.setCallback(bluetoothCallback);
        }
        bluetoothClient.execute("ACTION_BLUETOOTH_CONNECT", null, appContext, bluetoothCallback);
    }

    /**
     * Maps the model code from a device reply to a handler. Code 3 is built on the RFCOMM client
     * and every other listed code on the BLE client, and only code 14 uses version. An existing
     * handler is returned unchanged, and an unlisted code leaves productHandler null, so null is
     * returned. Example: arg1 14 and arg2 2 give FennoBexSeriesDevice(14, 2, bleClient).
     */
    private BaseFennoBexDevice createProduct(int modelCode, int version) {
        if(productHandler != null) return productHandler;
        if(3 == modelCode){
            productHandler = new FennoBex330Device(modelCode, bluetoothClient);
        }else if(5 == modelCode  || 8 == modelCode){
            productHandler = new FennoBex7101Device(modelCode, bleClient);
        }else if(6 == modelCode){
            productHandler = new FennoBex9101Device(modelCode, bleClient);
        }else if(7 == modelCode){
            productHandler = new FennoBex9111Device(modelCode, bleClient);
        }else if(9 == modelCode){
            productHandler = new GoProDevice(modelCode, bleClient);
        }else if(10 == modelCode){
            productHandler = new FennoBex9311Device(modelCode, bleClient);
        }else if(14 == modelCode){
            productHandler = new FennoBexSeriesDevice(modelCode, version, bleClient);
        }
        return productHandler;
    }

    /**
     * Used when the getStatus reply gives 255. The choice rests on the name passed to connect(),
     * not on the scanned device's name. "FennoBex" goes to the RFCOMM client and the rest to the
     * BLE client, with the model code taken from modelId when it is set. For FennoBexS7601 and
     * FennoBexS7611 the version is 2 when the app's device UUID equals "KR", else 1. Any other
     * name returns null.
     */
    private BaseFennoBexDevice createProductByName() {
        if(productHandler != null) return productHandler;
        if("FennoBex".equals(deviceName)){
            productHandler = new FennoBex330Device(bluetoothClient);
        }else if("FennoBex7101".equals(deviceName)){
            productHandler = null==modelId? new FennoBex7101Device(bleClient): new FennoBex7101Device(Integer.valueOf(modelId), bleClient);
        }else if("FennoBex9101".equals(deviceName)){
            productHandler = null==modelId? new FennoBex9101Device(bleClient): new FennoBex9101Device(Integer.valueOf(modelId), bleClient);
        }else if("FennoBex9111".equals(deviceName)){
            productHandler = null==modelId? new FennoBex9111Device(bleClient): new FennoBex9111Device(Integer.valueOf(modelId), bleClient);
        }else if("FennoBexPro".equals(deviceName)){
            productHandler = null==modelId? new GoProDevice(bleClient): new GoProDevice(Integer.valueOf(modelId), bleClient);
        }else if("FennoBex9311".equals(deviceName)){
            productHandler = null==modelId? new FennoBex9311Device(bleClient): new FennoBex9311Device(Integer.valueOf(modelId), bleClient);
        }else if("FennoBexS7601".equals(deviceName) || "FennoBexS7611".equals(deviceName)){
            productHandler =
                    null==modelId?
                        new FennoBexSeriesDevice(bleClient):
                            new FennoBexSeriesDevice(Integer.valueOf(modelId), "KR".equals(App.Companion.getInstance().getDeviceUuid())?2:1, bleClient);
        }
        return productHandler;
    }

    /** 是否打开蓝牙 */
    public boolean isBluetoothEnabled() {
        return adapter == null? false: adapter.isEnabled();
    }

    public void setListener(ManagerListener val){
        listener = val;
    }

    /**
     * Does nothing when there is no adapter. The name, model id and listener are stored and the
     * receiver is registered even with Bluetooth off; in that case no scan starts, and the
     * receiver later reports onStateChanged(true). A connected handler is reported at once with
     * the last address. A disconnected one triggers a new scan, and onDeviceFound tears it down
     * only if the address changes.
     */
    public void connect(String name, String modelId, ManagerListener listener) {
        if (adapter == null) return;
        registerReceiver(appContext);
        deviceName = name;
        this.modelId = modelId;
        this.listener = listener;
        if (adapter.isEnabled()) {
            if (productHandler == null) {
                startScan();// scan devices
            } else if (productHandler.isConnected()) {
                if (listener != null)
                    listener.onDeviceReady(productHandler, bluetoothDevice == null ? null : bluetoothDevice.getAddress());
            } else {
                startScan();// scan devices
            }
        }
    }

    /**
     * stopPolling is issued before disconnecting. Only the handler is dropped; the BLE and RFCOMM
     * clients stay and are reused by the next connect.
     */
    public void disconnect() {
        if(productHandler == null) return;
        productHandler.stopPolling();

        productHandler.disconnect();
        productHandler.release();
        productHandler = null;
    }

    /**
     * Closes the pairing socket, the receiver, scanning and the handler, then clears the
     * singleton. With adapter null, later calls on this object return early, while getInstance
     * builds a new manager.
     */
    public void release() {
        if (connectThread != null) connectThread.closeSocket();
        unregisterReceiver();
        stopScan();
        if (productHandler != null) {
            productHandler.disconnect();
            productHandler.release();
        }
        productHandler = null;
        listener = null;
        instance = null;
        deviceName = null;
        bluetoothDevice = null;
        adapter = null;
    }

    /**
     * The receiver is registered before enabling, so the STATE_ON broadcast reaches the listener's
     * onStateChanged.
     */
    public void enableBluetooth(Context context) {
        if (adapter == null) return;
        registerReceiver(context);
        adapter.enable();
    }

    /**
     * Stops scanning and drops the listener but keeps any connection and productHandler. Messages
     * already posted still build the handler but report nothing.
     */
    public void stop(){
        stopScan();
        listener = null;
    }

    public BaseFennoBexDevice getProductHandler() {
        return productHandler;
    }

/////////////////////// Constructor

    private FennoBexManager(Context context) {
        // The no-argument Handler binds to the looper of the thread that first runs getInstance,
        // so MessageHandler's listener calls run on that thread, which must have a looper.
        appContext = context;
        handler = new MessageHandler();
        adapter = BluetoothAdapter.getDefaultAdapter();//这个方法需要android.Manifest.permission.BLUETOOTH权限
    }

///////////// A Message Handler

    private final class MessageHandler extends Handler {

        /**
         * All model replies and failures arrive here, so product creation runs serially on the
         * handler's thread.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCAN_DEVICE_TIMEOUT:
                    // cancel to discovery
                    if (adapter!= null) stopScan();
                    break;
                case MSG_GET_MODEL_FROM_NAME:
                    // arg1 is the getPowerState value from the getStatus reply. 255 selects the
                    // name-based handler; any other value sends getVersionInfo, whose reply comes
                    // back as MSG_SEND_COMMAND_SUCCESSFUL.
                    if(msg.arg1 == 255){
                        productHandler = createProductByName();
                        if (listener != null && bluetoothDevice != null){
                            listener.onDeviceReady(productHandler, bluetoothDevice.getAddress());
                        }
                    }else{
                        FuncRequest command = new FuncRequest("getVersionInfo", null);
                        bleClient.handleAction("ACTION_BLE_WRITE", command);
                    }
                    break;
                case MSG_SEND_COMMAND_SUCCESSFUL:
                    // arg1 is the model code and arg2 the version. The RFCOMM path always sends 0
                    // as version.
                    productHandler = createProduct(msg.arg1, msg.arg2);
                    if(listener != null && bluetoothDevice != null){
                        listener.onDeviceReady(productHandler, bluetoothDevice.getAddress());
                    }
                    break;
                case MSG_SEND_COMMAND_FAILED:
                    if (listener != null) listener.onConnectFailed();
                    break;
            }
        }
    }

///////////// A BroadcastReceiver to monitor these actions

    private class StateReceiver extends BroadcastReceiver {
        /**
         * Registered without a scheduler handler, so onReceive runs on the main thread.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 找到蓝牙
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log2.logWarning("FennoBexManager", String.format("Receive device:[Name=%s, Mac=%s]", device.getName(), device.getAddress()));
                onDeviceFound(device);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                handleBondStateChanged(intent);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                handleStateChanged(intent);
            }
        }

        private void handleStateChanged(Intent intent) {
            // A missing extra counts as STATE_OFF. While the adapter turns off, the pairing socket
            // is closed and scanning stops; productHandler is not touched here.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            Log2.logWarning("FennoBexManager", String.format("Bluetooth state = %s", state));
            if (BluetoothAdapter.STATE_ON == state) {
                if (listener != null) listener.onStateChanged(true);

            } else if (BluetoothAdapter.STATE_TURNING_OFF == state) {
                if (connectThread != null) connectThread.closeSocket();
                stopScan();

            } else if (BluetoothAdapter.STATE_OFF == state) {
                if (listener != null) listener.onStateChanged(false);
            }
        }

        /**
         * Only bond changes of devices named "FennoBex" count. Once bonded, the pairing socket is
         * closed and the plugin connects. Reaching BOND_NONE ends the attempt as a failure.
         */
        private void handleBondStateChanged(Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String name = device.getName();
            if(!"FennoBex".equals(name)) return;
            // A missing extra reads as BOND_NONE and so counts as a failure. BOND_BONDING is
            // ignored, and the flow waits for the next broadcast.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            Log2.logWarning("FennoBexManager", String.format("'%s' bond state = %s", name, bondState));
            if (BluetoothDevice.BOND_BONDED == bondState) {
                if(connectThread != null) connectThread.closeSocket();
                connectBluetooth();
            } else if (BluetoothDevice.BOND_NONE == bondState) {
                if (connectThread != null) connectThread.closeSocket();
                handler.sendEmptyMessage(MSG_SEND_COMMAND_FAILED);
            }
        }
    }

    /**
     * This part will pair to device by opening an RFCOMM socket.
     * */
    private class ConnectThread extends Thread {
        // Member fields
        private final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        /**
         * Null when socket creation failed or after closeSocket. run reads it once because
         * closeSocket may null it from another thread.
         */
        private BluetoothSocket socket;
        /**
         * Set by closeSocket from other threads and read in run, hence volatile. Once it is set, a
         * failed connect posts no MSG_SEND_COMMAND_FAILED.
         */
        private volatile boolean closing;

        public ConnectThread(BluetoothDevice device){
            this(device, true);
        }

        /**
         * The two-argument form chooses a secure or insecure RFCOMM socket, and the one-argument
         * form always asks for secure. On IOException the socket stays null, and run reports the
         * failure.
         */
        public ConnectThread(BluetoothDevice device, boolean secure) {
            try {
                socket = secure? device.createRfcommSocketToServiceRecord(serviceUuid): device.createInsecureRfcommSocketToServiceRecord(serviceUuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Closing a socket blocked in connect() makes that call throw, so the flag is set first to
         * keep the resulting error from being reported as a failure.
         */
        private void closeSocket() {
            closing = true;
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // 在BluetoothSocket.connect()之前必须调用关闭设备搜索的功能cancelDiscovery()
            BluetoothSocket current = socket;
            // A null socket means either creation failed or the thread was closed before starting;
            // only the first case is reported.
            if (current == null) {
                if (!closing) handler.sendEmptyMessage(MSG_SEND_COMMAND_FAILED);
                return;
            }
            try {
                // Blocks until the link is up or fails. Success only logs, and the bond broadcast
                // handled by StateReceiver carries the flow on to connectBluetooth.
                current.connect();
                Log2.logWarning("FennoBexManager", "Pair succeed");
            } catch (IOException e) {
                Log2.logWarningWithThrowable("FennoBexManager", "Pair failed", e);
                if (!closing) handler.sendEmptyMessage(MSG_SEND_COMMAND_FAILED);
                // closeSocket also sets closing, so nothing more is reported from this thread.
                closeSocket();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private final class LeScanner implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // LE results take the same path as classic ACTION_FOUND results.
            Log2.logWarning("FennoBexManager", String.format("onLeScan(device:[Name=%s, Type=%s, Mac=%s])", device.getName(), device.getType(), device.getAddress()));
            onDeviceFound(device);
        }
    }

    private class BluetoothCallback implements BluetoothPlugin.BluetoothCallback, PurifierProtocol.TimeoutListener {
        @Override
        public void onMessage(String message) {
            // Only a connect OK moves on, by writing a getVersion command built with this as its
            // timeout listener; onTimeout is empty, so a timed-out request reports nothing.
            // Connect failure and unpaired post MSG_SEND_COMMAND_FAILED, and other messages only
            // log.
            Log2.logWarning("FennoBexManager", String.format("onConnectResult(result = %s)", message));
            try {
                if ("SUCCESS_MESSAGE_BLUETOOTH_CONNECT_OK".equals(message)) {
                    JSONArray message2 = protocol.buildCommand("getVersion", null, this);
                    bluetoothClient.execute("ACTION_BLUETOOTH_WRITE", message2, appContext, this);
                } else if ("ERROR_MESSAGE_BLUETOOTH_CONNECT_FAIL".equals(message)) {
                    handler.sendEmptyMessage(MSG_SEND_COMMAND_FAILED);
                } else if ("ERROR_MESSAGE_BLUETOOTH_UNPAIRED".equals(message)) {
                    handler.sendEmptyMessage(MSG_SEND_COMMAND_FAILED);
                } else if ("ERROR_MESSAGE_BLUETOOTH_DISABLE".equals(message)) {

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * get the model code
         */
        @Override
        public void onData(JSONArray message) {
            // Only getVersion replies matter. Their data.deviceModel is posted with version 0, and
            // optInt gives 0 when the key is absent.
            try {
                JSONObject message2 = decodeArray(message);
                Log2.logWarning("FennoBexManager", String.format("onResultUpload(%s)", message2));
                if (message2 == null) return;
                String funcName = message2.optString("funcName");
                if ("getVersion".equals(funcName)) {
                    JSONObject data = message2.optJSONObject("data");
                    int deviceModel = data.optInt("deviceModel");
                    Log2.logWarning("FennoBexManager", String.format("Model=%s", deviceModel));
                    handler.sendMessage(handler.obtainMessage(MSG_SEND_COMMAND_SUCCESSFUL, deviceModel, 0));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onState(String error) {

        }

        @Override
        public void onTimeout(JSONObject request) {

        }


        /**
         * Copies the first 9 integers as one protocol frame and decodes it. Fewer than 9 elements
         * gives null, and extra elements are dropped. A non-numeric element makes getInt throw,
         * which onData catches and prints.
         */
        private JSONObject decodeArray(JSONArray jsonArray) throws JSONException {
            if(jsonArray == null || jsonArray.length() < 9) return null;
            JSONArray frame = new JSONArray();
            for(int indexOfData=0; indexOfData<9; indexOfData++){
                frame.put(jsonArray.getInt(indexOfData));
            }
            return protocol.handleResponse(frame);
        }
    }

    /**
     * 回调
     */
    private class BleCallback implements BleConnection.ConnectionListener {
        @Override
        public void onAdapterState(int adapterState) {
        }

        /**
         * State 1 sends getStatus to start model detection. States 5 and 6 post a failure, and all
         * other states are ignored.
         */
        @Override
        public void onConnectionStateChanged(int connState) {
            Log2.logWarning("FennoBexManager", String.format("onConnectResult(result = %s)", connState));
            if(1 == connState){
                FuncRequest command = new FuncRequest("getStatus", null);
                bleClient.handleAction("ACTION_BLE_WRITE", command);

            } else if (6 == connState) {
                handler.sendEmptyMessage(MSG_SEND_COMMAND_FAILED);

            } else if(5 == connState){
                handler.sendEmptyMessage(MSG_SEND_COMMAND_FAILED);

            }
        }

        @Override
        public void onDataSent(CommandResult result) {

        }

        @Override
        public void onDataReceived(CommandResult result) {
            // The reply's message holds the name of the function it answers.
            String funcName = result.getMessage();
            Log2.logWarning("FennoBexManager", String.format("onResultUpload(FuncName = %s, ResultCode = %s)", funcName, result.getCode()));
            if("getStatus".equals(funcName)){
                // The getStatus reading's getPowerState value travels as arg1 to
                // MSG_GET_MODEL_FROM_NAME.
                int filterLifeAmount = ((ReadingData)result.getData()).getPowerState();
                handler.sendMessage(handler.obtainMessage(MSG_GET_MODEL_FROM_NAME, filterLifeAmount, 0));
            }else if("getVersionInfo".equals(funcName)){
                VersionResponse versionResponse = (VersionResponse) result.getData();
                // Major becomes the model code and minor the version passed to createProduct.
                int modelCode = versionResponse.getMajor();
                int version = versionResponse.getMinor();
                Log2.logWarning("FennoBexManager", String.format("Model=%s, %s", modelCode, version));
                handler.sendMessage(handler.obtainMessage(MSG_SEND_COMMAND_SUCCESSFUL, modelCode, version));
            }
        }
    }

    // Call Back
    public interface ManagerListener{
        /**
         * Called from MessageHandler with the device's address. The handler may be null when
         * createProduct or createProductByName finds no match.
         */
        void onDeviceReady(BaseFennoBexDevice device, String address);
        /**
         * Called for every MSG_SEND_COMMAND_FAILED: BLE states 5 or 6, RFCOMM connect failure or
         * unpaired, a bond reset to none, and pairing socket failure.
         */
        void onConnectFailed();
        /**
         * Called from StateReceiver with true on STATE_ON and false on STATE_OFF.
         */
        void onStateChanged(boolean on);
    }

// Static Variables

    // 搜索设备总超时(ms)
    private static final int SCAN_TIMEOUTS = 50000;
    // 搜索到设备超时 Scan timeout, scan seems to goes forever.
    private static final int MSG_SCAN_DEVICE_TIMEOUT    = 0x01;
    /**
     * arg1 carries the getStatus power state.
     */
    private static final int MSG_GET_MODEL_FROM_NAME = 0x02;
    /**
     * arg1 carries the model code and arg2 the version.
     */
    private static final int MSG_SEND_COMMAND_SUCCESSFUL  = 0x03;
    private static final int MSG_SEND_COMMAND_FAILED = 0x04;

    /** 未在搜索设备 */
    private static final int STATE_NONE = 2;
    /** 正在搜索设备 */
    private static final int STATE_SCANNING = 1;

    private static FennoBexManager instance;

}
