/*
 * Connects an Android app to one bonded classic Bluetooth device over a serial RFCOMM link and
 * relays bytes both ways through a callback. A host calls execute with an action string, which
 * dispatches to listen, connect, write or close. connect tears down any earlier link, finds the
 * device by a fixed name and opens the socket on a separate thread. On success that thread
 * installs a WriteHandler on its own HandlerThread and starts a ReadRunnable thread that forwards
 * received bytes as JSON arrays of values 0..255. The shared state string decides whether write
 * sends anything, disconnect resets it, and StateReceiver turns adapter, bond and link broadcasts
 * into callback events.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class BluetoothPlugin {

    /**
     * Fixed at construction and used for three things: the enabled check, the bonded-device list
     * and cancelDiscovery before each connect.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Static, so setCallback on any instance replaces the callback that every instance reports to.
     */
    private static BluetoothCallback callback;
    /**
     * The current connection attempt, kept from connect until disconnect. StateReceiver compares
     * its device address, and ConnectRunnable's failure path compares its identity.
     */
    private ConnectRunnable connectRunnable;
    private Context context = null;
    private ReadRunnable readRunnable;
    // Serial Port Profile UUID
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Non-null only between listen and close, so the receiver is registered at most once.
     */
    private StateReceiver receiver;
    /**
     * Holds DISCONNECTED, CONNECTING or CONNECTED. It is written by the caller's thread and by the
     * connect thread, and volatile makes the connect thread's CONNECTED visible to write.
     */
    private volatile String state = "CONNECTION_STATE_DISCONNECTED";
    /**
     * Set only after a socket connects, and null before that and after disconnect.
     */
    private WriteHandler writeHandler;

    /**
     * Full shutdown: the link is torn down and the broadcast receiver is unregistered, so a later
     * listen registers a fresh one.
     */
    private synchronized void close() {
        disconnect();
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    /**
     * Each call first drops any existing link, so repeating connect restarts it. The blocking
     * socket connect runs on a new thread so that neither the caller nor this lock waits for it. A
     * disabled adapter or a missing bonded device ends with an error message and the state left
     * DISCONNECTED.
     */
    private synchronized void connect() {
        disconnect();
        if (this.adapter.isEnabled()) {
            BluetoothDevice dev = findBondedDevice("FennoBex");
            if (dev != null) {
                dev.getAddress();
                this.connectRunnable = new ConnectRunnable(dev);
                // Set before the thread starts, because setting it afterwards could overwrite a
                // CONNECTED already written by a fast connect thread.
                this.state = "CONNECTION_STATE_CONNECTING";
                new Thread(this.connectRunnable, "bluetoothConnect").start();
                return;
            }
            Log.i("BluetoothPlugin", "ERROR_MESSAGE_BLUETOOTH_UNPAIRED");
            sendMessage("ERROR_MESSAGE_BLUETOOTH_UNPAIRED");
            return;
        }
        Log.i("BluetoothPlugin", "ERROR_MESSAGE_BLUETOOTH_DISABLE");
        sendMessage("ERROR_MESSAGE_BLUETOOTH_DISABLE");
    }

    // Converts signed bytes to unsigned values 0..255
    private JSONArray toJsonArray(byte[] rawData) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < rawData.length; i++) {
            // Example: byte -1 gives -1 + 256 = 255, -128 gives 128, and 5 stays 5.
            jsonArray.put(rawData[i] >= 0 ? (int) rawData[i] : rawData[i] + 256);
        }
        return jsonArray;
    }

    /**
     * Inverse of toJsonArray: values 128..255 become the signed bytes with the same bits, e.g. 200
     * - 256 = -56, and 0..127 are cast unchanged.
     */
    private byte[] toBytes(JSONArray jsonData) {
        int length = jsonData.length();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int value = 0;
            try {
                // An element that is not a number throws here. The exception is only printed, so
                // that position is sent as 0.
                value = jsonData.getInt(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (value > 127) {
                value -= 256;
                bytes[i] = (byte) value;
            } else {
                bytes[i] = (byte) value;
            }
        }
        return bytes;
    }

    /**
     * Closing the connect socket makes a blocked socket connect or read on the worker threads
     * throw, which ends those threads. ReadRunnable.close closes the same socket again, and that
     * second close is harmless.
     */
    private synchronized void disconnect() {
        Log.i("BluetoothPlugin", "disconnect");
        if (this.connectRunnable != null) {
            this.connectRunnable.close();
            this.connectRunnable = null;
        }
        if (this.readRunnable != null) {
            this.readRunnable.close();
            this.readRunnable = null;
        }
        try {
            // Before any successful connect the handler is null; the resulting exception is
            // swallowed so the teardown continues.
            getWriteHandler().close();
        } catch (Exception e) {
        }
        setWriteHandler(null);
        // This runs on every path, so after disconnect write always takes the not-connected
        // branch.
        this.state = "CONNECTION_STATE_DISCONNECTED";
    }

    private synchronized BluetoothCallback getCallback() {
        return callback;
    }

    /**
     * Name match is case-insensitive and the first match in the bonded set wins. Devices checked
     * before the match are logged, and the result is null when nothing matches.
     */
    private BluetoothDevice findBondedDevice(String devName) {
        Set<BluetoothDevice> bondedDevices = this.adapter.getBondedDevices();
        if (bondedDevices.size() > 0) {
            for (BluetoothDevice mDevice : bondedDevices) {
                if (devName.equalsIgnoreCase(mDevice.getName())) {
                    return mDevice;
                }
                Log.i("BluetoothPlugin", "Device Address: " + mDevice.getAddress() + "  Name: " + mDevice.getName());
            }
        }
        return null;
    }

    private synchronized WriteHandler getWriteHandler() {
        return this.writeHandler;
    }

    /**
     * The filter is built on each call, but the receiver registers only on the first call after
     * construction or close.
     */
    private synchronized void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        if (this.receiver != null) {
            return;
        }
        this.receiver = new StateReceiver();
        // Needs the context set by execute. close unregisters it only while receiver is non-null.
        this.context.registerReceiver(this.receiver, filter);
    }

    private synchronized void setWriteHandler(WriteHandler writeHandler) {
        this.writeHandler = writeHandler;
    }

    /**
     * Runs on the caller's thread but only queues the bytes; the stream write happens on the write
     * handler's thread, in queue order. When the state is not CONNECTED the data is logged and
     * dropped, and the callback is not told.
     */
    private synchronized void write(byte[] sendData) {
        Handler writeHandler;
        try {
            Log.i("BluetoothPlugin", "Prepare send: "+ Arrays.toString(sendData));
        }catch (Exception e){

        }
        if (("CONNECTION_STATE_CONNECTED".equals(this.state))) {
            writeHandler = getWriteHandler();
            try {
                Message msg = writeHandler.obtainMessage();
                msg.obj = sendData;
                writeHandler.sendMessage(msg);
            } catch (Exception e) {
            }
        } else {
            Log.i("BluetoothPlugin", "Send The Command When Disconneted: "+Arrays.toString(sendData));
        }
    }

    /**
     * The callback and context are replaced on every call, even for an unknown action, which
     * otherwise does nothing. Action names match case-insensitively, and inputData is used only by
     * the write action.
     */
    public void execute(String action, JSONArray inputData, Context context, BluetoothCallback callbackContext) {
        setCallback(callbackContext);
        this.context = context;
        Log.i("BluetoothPlugin", this.state);
        if ("ACTION_BLUETOOTH_LISTEN".equalsIgnoreCase(action)) {
            listen();
        } else if ("ACTION_BLUETOOTH_CONNECT".equalsIgnoreCase(action)) {
            connect();
        } else if ("ACTION_BLUETOOTH_WRITE".equalsIgnoreCase(action)) {
            write(toBytes(inputData));
        } else if ("ACTION_BLUETOOTH_CLOSE".equalsIgnoreCase(action)) {
            close();
        }
    }

    /**
     * The callback is read under the lock but invoked outside it, on whichever thread reports: the
     * caller, the connect thread, the read thread or the receiver. A null callback drops the
     * event.
     */
    public void sendMessage(String message) {
        BluetoothCallback callback = getCallback();
        if (callback != null) {
            callback.onMessage(message);
        }
    }

    public void sendState(String message) {
        BluetoothCallback callback = getCallback();
        if (callback != null) {
            callback.onState(message);
        }
    }

    public void sendData(JSONArray value) {
        BluetoothCallback callback = getCallback();
        if (callback != null) {
            callback.onData(value);
        }
    }

    public synchronized void setCallback(BluetoothCallback callback) {
        this.callback = callback;
    }

    /**
     * Maps three broadcast kinds to callback events. An adapter on or off change goes to onState,
     * a bond change for the matching device goes to onState, and a link drop goes to onMessage and
     * also tears the link down.
     */
    private class StateReceiver extends BroadcastReceiver {

        private StateReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
                // A missing extra gives -1, which matches no branch.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Other adapter states produce nothing.
                if (state == BluetoothAdapter.STATE_ON) {
                    Log.i("BluetoothPlugin", "STATE_ON");
                    try {
                        sendState("BLUETOOTH_STATE_ON");
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    Log.i("BluetoothPlugin", "STATE_OFF");
                    try {
                        sendState("BLUETOOTH_STATE_OFF");
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    return;
                }
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equalsIgnoreCase(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond changes pass only for a device named FennoBex, or one whose name is null,
                // empty or "None". All other devices are ignored.
                if (!"FennoBex".equalsIgnoreCase(bluetoothDevice.getName()) &&
                        bluetoothDevice.getName() != null &&
                        !bluetoothDevice.getName().equalsIgnoreCase("") &&
                        !bluetoothDevice.getName().equalsIgnoreCase("None")) {
                    return;
                }
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                // BOND_BONDING is ignored.
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    Log.i("BluetoothPlugin", "ACTION_BOND_STATE_CHANGED: BOND_BONDED");
                    try {
                        sendState("CONNECTION_STATE_DEVICE_BONDED");
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    Log.i("BluetoothPlugin", "ACTION_BOND_STATE_CHANGED: BOND_NONE");
                    try {
                        sendState("BLUETOOTH_STATE_UNBONDED");
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    return;
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
                // A drop is ignored only when an attempt exists and the addresses differ. With no
                // attempt or no device extra, every drop is reported. Example: connected to device
                // A, a drop from device B is ignored.
                BluetoothDevice aclDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                ConnectRunnable current = BluetoothPlugin.this.connectRunnable;
                if (current != null && aclDevice != null
                        && !current.device.getAddress().equals(aclDevice.getAddress())) {
                    return;
                }
                Log.i("BluetoothPlugin", "CONNECTION_STATE_DISCONNECTED");
                try {
                    sendMessage("CONNECTION_STATE_DISCONNECTED");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Takes the plugin lock from the receiver's thread, so it waits for any connect,
                // write or close in progress.
                disconnect();
            }
        }
    }

    /**
     * Handles one connection attempt to one device. The socket is created once in the constructor,
     * and run executes once on the connect thread.
     */
    class ConnectRunnable implements Runnable {
        private final BluetoothDevice device;
        private final BluetoothSocket socket;

        public ConnectRunnable(BluetoothDevice device) {
            BluetoothSocket temp = null;
            this.device = device;
            try {
                // If creation fails, socket stays null. close and run then hit exceptions that
                // their catches handle.
                temp = device.createRfcommSocketToServiceRecord(BluetoothPlugin.sppUuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.socket = temp;
        }

        public void close() {
            try {
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void run() {
            // An ongoing discovery scan slows or disrupts an RFCOMM connect, so any scan is
            // stopped first.
            BluetoothPlugin.this.adapter.cancelDiscovery();
            try {
                // Blocks until the link is up or fails, including when disconnect closes this
                // socket from another thread.
                this.socket.connect();
                HandlerThread t = new HandlerThread("BluetoothWrite");
                t.start();
                // The handler takes the socket's output stream; each WriteHandler gets its own
                // HandlerThread, whose looper close later quits.
                WriteHandler writeHandler = new WriteHandler(t);
                writeHandler.setOutputStream(this.socket.getOutputStream());
                BluetoothPlugin.this.setWriteHandler(writeHandler);
                // CONNECTED must be set before the ReadRunnable is built, because its constructor
                // opens the input stream only when it is given that state.
                BluetoothPlugin.this.state = "CONNECTION_STATE_CONNECTED";
                BluetoothPlugin.this.readRunnable = new ReadRunnable(this.socket, BluetoothPlugin.this.state);
                new Thread(BluetoothPlugin.this.readRunnable, "bluetoothTransfer").start();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("BluetoothPlugin", "ERROR_MESSAGE_BLUETOOTH_CONNECT_FAIL");
                BluetoothPlugin.this.sendMessage("ERROR_MESSAGE_BLUETOOTH_CONNECT_FAIL");
                try {
                    this.socket.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The failure path runs the full teardown, which resets the state to DISCONNECTED,
                // unless a newer connect has already replaced this attempt.
                synchronized (BluetoothPlugin.this) {
                    if (BluetoothPlugin.this.connectRunnable == this) {
                        BluetoothPlugin.this.disconnect();
                    }
                }
            }
        }

    }

    /**
     * Runs the receive loop on its own thread. Every field is accessed through methods
     * synchronized on this object, so close from another thread is seen by the loop.
     */
    class ReadRunnable implements Runnable {
        private InputStream inputStream = null;
        private boolean running = true;
        private BluetoothSocket socket;

        public ReadRunnable(BluetoothSocket socket, String state) {
            setSocket(socket);
            if ("CONNECTION_STATE_CONNECTED".equals(state)) {
                openInputStream();
            }

        }

        /**
         * Clearing running first and then closing the socket makes a blocked read throw, and that
         * ends run.
         */
        public void close() {
            setRunning(false);
            try {
                getSocket().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setSocket(null);
            try {
                getInputStream().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setInputStream(null);
        }

        public synchronized InputStream getInputStream() {
            return this.inputStream;
        }

        public synchronized boolean isRunning() {
            return this.running;
        }

        public synchronized BluetoothSocket getSocket() {
            return this.socket;
        }

        /**
         * A null socket or a failing getInputStream leaves the stream null.
         */
        public void openInputStream() {
            InputStream is = null;
            try {
                BluetoothSocket socket = getSocket();
                if (socket != null) {
                    is = socket.getInputStream();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setInputStream(is);
        }

        public synchronized void setInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public synchronized void setRunning(boolean running) {
            this.running = running;
        }

        public synchronized void setSocket(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                Log.i("BluetoothPlugin", "SUCCESS_MESSAGE_BLUETOOTH_CONNECT_OK");
                BluetoothPlugin.this.sendMessage("SUCCESS_MESSAGE_BLUETOOTH_CONNECT_OK");
            } catch (Exception ex) {

            }
            // One 128-byte buffer is reused for every read, and only the bytes each read returns
            // are converted.
            byte[] buf = new byte[128];
            Log.i("BluetoothPlugin", "Data Receiver Is Running...");
            while (isRunning()) {
                InputStream inputSteam = getInputStream();
                if (inputSteam != null) {
                    try {
                        Log.i("BluetoothPlugin", "Prepare to read from inputStream....");
                        // Blocks until at least one byte arrives. A result of -1 means end of
                        // stream, and the thread then ends without any callback.
                        int count = inputSteam.read(buf);
                        if (count < 0) {
                            return;
                        }
                        // Example: if read returns 3, only buf[0..2] are sent; leftover bytes from
                        // earlier, longer reads are not sent.
                        byte[] received = Arrays.copyOf(buf, count);
                        Log.i("BluetoothPlugin", "Data Receiver: " + toJsonArray(received));
                        sendData(toJsonArray(received));
                    } catch (Exception e) {
                        Log.i("BluetoothPlugin", "Exception when TransferRunnable read");
                        e.printStackTrace();
                        // Any read failure, including the one caused by close, ends the thread.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Messages run one at a time on the HandlerThread's looper, so queued writes reach the stream
     * in order and never overlap.
     */
    private static class WriteHandler extends Handler {
        private OutputStream outputStream;

        public WriteHandler(HandlerThread t) {
            super(t.getLooper());
            init(t);
        }

        private synchronized void init(HandlerThread t) {
        }

        /**
         * Closes the stream, then quits the looper. Looper.quit discards messages still pending,
         * so queued but unsent data is lost.
         */
        public void close() {
            try {
                getOutputStream().close();
            } catch (Exception e) {
            }
            setOutputStream(null);
            try {
                getLooper().quit();
            } catch (Exception e) {
            }
            init(null);
        }

        public synchronized OutputStream getOutputStream() {
            return this.outputStream;
        }

        public synchronized void setOutputStream(OutputStream outputStream) {
            this.outputStream = outputStream;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                try {
                    byte[] sendCode = (byte[]) msg.obj;
                    getOutputStream().write(sendCode);
                    Log.i("BluetoothPlugin", "Data Writing Code: " + sendCode);
                    Log.i("BluetoothPlugin", "Data Writing Control Code: " + sendCode[1]);

                } catch (Exception e) {

                }
                try {
                    // Each message blocks the looper thread for 100 ms after its write, so
                    // consecutive writes start at least 100 ms apart.
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Three channels: onData carries received bytes as 0..255 values, onMessage carries connect
     * results, errors and link drops, and onState carries adapter and bond changes.
     */
    public interface BluetoothCallback {
        void onData(JSONArray value);

        void onMessage(String message);

        void onState(String state);
    }
}
