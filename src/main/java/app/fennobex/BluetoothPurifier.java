/*
 * Drives a Bluetooth purifier through one command queue, where each request puts a DeviceCommand
 * into commandQueue and calls sendNextCommand. Settings go to the front of the queue and queries
 * to the back. sendNextCommand writes a command only when none is in flight and the link is
 * connected, and it records lastFuncName so that DeviceCallback.onData can match the reply. A
 * matching reply or a timeout posts MSG_RELEASE_LINK, and UiHandler then clears busy and sends the
 * next command. Decoded data lands in inherited fields, and results are reported to the main
 * thread as MSG_COMMAND_RESULT messages. While polling, UiHandler re-adds the subclass's
 * initCommands list every 1.5 seconds, and currentCommand holds the link state: 0 disconnected, 1
 * connecting, 2 connected.
 */
package app.fennobex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;

import app.bluetooth.BluetoothPlugin;
import app.bluetooth.PurifierProtocol;
import app.util2.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for FennoBex purifiers controlled over a Bluetooth link.
 * Commands are queued and sent one at a time; the next one goes out
 * once a matching reply or a timeout has arrived.
 */
public abstract class BluetoothPurifier extends BaseFennoBexDevice {

    /**
     * Besides being message codes, MSG_POLL_STATUS (1) and MSG_CONNECTED (2) are the values of
     * currentCommand for connecting and connected, and every sending method checks for
     * MSG_CONNECTED.
     */
    private static final int MSG_POLL_STATUS = 1;
    private static final int MSG_CONNECTED = 2;
    private static final int MSG_COMMAND_RESULT = 3;
    private static final int MSG_CONNECTION_ERROR = 4;

    /**
     * These ride in messages: RESULT_TIMEOUT is a result code in arg2, RESULT_FILTER,
     * RESULT_SCHEDULE and RESULT_VERSION identify the command in arg1 of MSG_COMMAND_RESULT, and
     * RESULT_UNPAIRED is posted as a message what.
     */
    private static final int RESULT_TIMEOUT = 2;
    private static final int RESULT_FILTER = 6;
    private static final int RESULT_UNPAIRED = 5;
    private static final int RESULT_SCHEDULE = 4;
    /**
     * Posted after each matching reply or timeout so that busy is cleared and the next command is
     * sent on the main thread.
     */
    private static final int MSG_RELEASE_LINK = 13;
    private static final int RESULT_VERSION = 5;

    /** Get fan speed level command */
    protected DeviceCommand speedCommand = new DeviceCommand("getSpeed");
    /** Get AQI reading command */
    protected DeviceCommand aqiCommand = new DeviceCommand("getAQI");

    /** Lock for thread-safe queue operations */
    private final Object queueLock = new Object();
    /** Lock for thread-safe state operations */
    private final Object stateLock = new Object();
    /** Schedule query command */
    private DeviceCommand scheduleQueryCommand = new DeviceCommand("getSchedule");
    /** Flag indicating if a command is currently executing */
    private volatile boolean busy = false;
    /** Filter status query command */
    private DeviceCommand filterCommand = new DeviceCommand("getFilter");
    /** Version info query command */
    private DeviceCommand versionCommand = new DeviceCommand("getVersion");
    /** Set fan speed command */
    private DeviceCommand setSpeedCommand = new DeviceCommand("setSpeed");
    /** Set schedule command */
    private DeviceCommand setScheduleCommand = new DeviceCommand("setSchedule");
    /** Clear schedule command */
    private DeviceCommand clearScheduleCommand = new DeviceCommand("setSchedule");
    /** Set device time command */
    private DeviceCommand setTimeCommand = new DeviceCommand("setTime");
    /** Set device date command */
    private DeviceCommand setDateCommand = new DeviceCommand("setDate");

    /** Pending commands to send periodically */
    private ArrayList<DeviceCommand> pendingCommands = new ArrayList<>();
    /** Queue of commands waiting to be processed */
    private LinkedList<DeviceCommand> commandQueue = new LinkedList<>();

    /**
     * Built during field initialization with Handler's no-argument constructor, so it binds to the
     * looper of the thread creating this object; the constructor then requires that looper to be
     * the main one.
     */
    private UiHandler uiHandler = new UiHandler();
    private DeviceCallback callback;
    private PurifierProtocol codec;
    private BluetoothPlugin bluetoothLink;
    private App app;

    /** PM2.5 level names from the FennoBex_PM25Levels3 resource */
    private String[] pm25LevelNames;

    /** Last executed function name for response matching */
    private String lastFuncName;
    /** Whether periodic polling is active */
    private boolean polling;

    public BluetoothPurifier(BluetoothPlugin link) {
        super(1);
        // Listener callbacks are delivered through uiHandler, so building the object on any other
        // thread fails at once.
        if (Looper.getMainLooper() != uiHandler.getLooper()) {
            throw new IllegalStateException("Must be called from main thread");
        }

        callback = new DeviceCallback();
        codec = new PurifierProtocol();
        bluetoothLink = link;
        // From here on, link events and received data arrive at DeviceCallback.
        bluetoothLink.setCallback(callback);

        // dataStore, deviceMeta and getMacAddress are inherited; the stored metadata is looked up
        // by this device's MAC address.
        deviceMeta = dataStore.getDeviceMeta(getMacAddress());
        // Starts out in the connected state
        callback.onMessage("SUCCESS_MESSAGE_BLUETOOTH_CONNECT_OK");

        app = App.Companion.getInstance();
        // levelNameFor reads indexes 0 to 2, so the resource must split on "|" into at least three
        // names.
        pm25LevelNames = app.getString(R.string.FennoBex_PM25Levels3).split("\\|");
        // This runs inside the base constructor, before the subclass's own field initializers, so
        // the implementation can rely only on state that is already set up.
        initCommands(pendingCommands);
    }

    /**
     * Adds the whole polling list only when none of its commands is still queued; for example, if
     * getAQI from the last cycle is still waiting, this cycle adds nothing, so a slow link does
     * not pile up repeated queries.
     */
    private void queuePending() {
        for (DeviceCommand command : pendingCommands) {
            if (commandQueue.contains(command)) return; // Already in queue
        }
        synchronized (queueLock) {
            commandQueue.addAll(pendingCommands);
        }
    }

    /**
     * Subclasses fill the list with the query commands that each poll cycle sends.
     */
    protected abstract void initCommands(ArrayList<DeviceCommand> list);

    private void clearQueue() {
        synchronized (queueLock) {
            commandQueue.clear(); // Remove all pending commands
        }
    }

    /**
     * Reached from UiHandler on MSG_RELEASE_LINK, so clearing busy and sending the next command
     * both happen on the main thread.
     */
    private void onResultReady() {
        synchronized (stateLock) {
            busy = false; // Mark device as ready for next command
        }
        sendNextCommand(); // Process next queued command if any
    }

    /**
     * The request is cast to JSONObject, so command.request must be null or a JSONObject;
     * lastFuncName is set before the write so that a fast reply can already be matched.
     */
    private void executeCommand(DeviceCommand command) {
        synchronized (stateLock) {
            busy = true; // Mark device as busy
            lastFuncName = command.name; // Store command name for response matching
        }

        try {
            JSONObject payload = null;
            if (command.request != null) {
                payload = (JSONObject) command.request;
            }
            logDebug(String.format("ExecuteCommand - %s, %s, %s", command.name, payload, commandQueue));
            // DeviceCallback also implements PurifierProtocol.TimeoutListener, so passing it to
            // buildCommand lets the codec report a missing reply through onTimeout.
            if (bluetoothLink != null)
                bluetoothLink.execute("ACTION_BLUETOOTH_WRITE", codec.buildCommand(command.name, payload, callback), app, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bands: below 0 gives "--", 0 to 99 the first name, 100 to 299 the second, 300 and above the
     * third; for example, 250 gives pm25LevelNames[1]. These are the same bands as
     * getColorForValue.
     */
    private String levelNameFor(int value) {
        if (value < 0) {
            return "--";
        } else if (value < 100) {
            return pm25LevelNames[0];
        } else if (value < 300) {
            return pm25LevelNames[1];
        } else {
            return pm25LevelNames[2];
        }
    }

    /**
     * When busy or not connected, it returns and leaves the queue untouched, so the next release,
     * poll or request tries again.
     */
    private void sendNextCommand() {
        synchronized (stateLock) {
            if (busy) return; // Wait for current command to complete
            if (MSG_CONNECTED != currentCommand) return; // Not connected
        }

        synchronized (queueLock) {
            // poll removes the head, and the command is written while queueLock is still held.
            DeviceCommand command = commandQueue.poll(); // Get next command from queue
            if (command == null) return; // No commands to process

            executeCommand(command);
        }
    }

    /**
     * Only the two setting commands report here, with arg1 12 for setSchedule and 11 for setSpeed
     * and the result code in arg2; a timed-out setSpeed posts (MSG_COMMAND_RESULT, 11, 2).
     * Failures of queries are not reported.
     */
    private void notifyCommandResult(String funcName, int resultCode) {
        if ("setSchedule".equals(funcName)) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_COMMAND_RESULT, 12, resultCode));
            return;
        }

        if ("setSpeed".equals(funcName)) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_COMMAND_RESULT, 11, resultCode));
        }
    }

    /**
     * The value in aqiValue is capped at 999 so it fits three digits; for example, 1234 shows
     * as "999". The color comes from the device's own "color" code, while the level name is worked
     * out from the value. Missing keys read as 0.
     */
    private void applyAqiData(JSONObject data) {
        if (data == null) return;
        aqiValue = data.optInt("aqi");
        if (aqiValue > 999) aqiValue = 999;
        int colorCode = data.optInt("color");
        latestReading.value = String.format("%d", aqiValue);
        // The device's own code maps 0 to blue, 1 to yellow and 2 to red, and any other code to
        // gray.
        latestReading.color = colorForLevel(colorCode);
        latestReading.level = levelNameFor(aqiValue);
        // Each reading is stored with the current time and the capped value.
        dataStore.insertAqi(System.currentTimeMillis(), aqiValue);
    }

    private void applySpeedData(JSONObject data) {
        if (data == null) return;
        // A missing "speed" key sets speedLevel to 0.
        speedLevel = data.optInt("speed");
    }

    private void applyFilterData(JSONObject data) {
        if (data == null) return;
        filterUsageHours = data.optInt("filterUsageHour");
        data.optInt("batteryLevel");
    }

    private void applyScheduleData(JSONObject data) {
        if (data == null) return;
        // setSchedule writes mode 2 and clearSchedule writes mode 0, so a reply echoes one of
        // those.
        mode = data.optInt("mode");
        scheduleWeekdays = data.optString("specifiedDate");
        scheduleHour = data.optInt("startHour");
        scheduleMinute = data.optInt("startMinute");
        scheduleDuration = data.optInt("ScheduledTime");
    }

    private void applyVersionData(JSONObject data) {
        if (data == null) return;
        modelId = data.optInt("deviceModel");
        hardwareVersion = data.optInt("SWVersion");
        softwareVersion = data.optInt("HWVersion");
    }

    /**
     * Queries go to the tail, so they wait behind any settings and earlier queries.
     */
    private void enqueueCommand(DeviceCommand command) {
        synchronized (queueLock) {
            commandQueue.offer(command);
        }
    }

    /**
     * Settings go to the head, so they are sent right after the command in flight, ahead of queued
     * poll queries.
     */
    private void enqueueFirst(DeviceCommand command) {
        synchronized (queueLock) {
            commandQueue.addFirst(command);
        }
    }

    @Override
    public void startFan() {
    }

    @Override
    public void requestFilterStatus() {
        // While the link is not connected, the query is dropped rather than kept for later.
        if (MSG_CONNECTED != currentCommand) return;

        enqueueCommand(filterCommand);
        sendNextCommand();
    }

    @Override
    public void requestTrends() {
        // Trends come from loadTrends and send nothing over the link.
        loadTrends();
    }

    @Override
    public void requestSchedule() {
        if (MSG_CONNECTED != currentCommand) return;

        // Queue a schedule query
        enqueueCommand(scheduleQueryCommand);
        sendNextCommand();
    }

    @Override
    public void requestVersion() {
        if (MSG_CONNECTED != currentCommand) return;
        enqueueCommand(versionCommand);
        sendNextCommand();
    }

    @Override
    public void clearSchedule() {
        if (MSG_CONNECTED != currentCommand) return;

        try {
            // Reset schedule to mode 0
            JSONObject payload = new JSONObject();
            payload.put("mode", 0);
            payload.put("weekDay", "0000000");
            payload.put("hour", 0);
            payload.put("minute", 0);
            payload.put("duration", 0);

            clearScheduleCommand.request = payload;
            // A clear jumps ahead of queued polls in the same way as other settings.
            enqueueFirst(clearScheduleCommand);
            sendNextCommand();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void syncDateTime() {
        // There is no connection check here, so both commands stay queued until sendNextCommand
        // finds the link connected.
        try {
            // Set device date based on current date/time
            Calendar calendar = GregorianCalendar.getInstance();
            // Calendar numbers days 1 (Sunday) to 7 (Saturday), and ViewUtils converts that to the
            // code the device expects.
            int dayOfWeek = ViewUtils.toDayOfWeekCode(calendar.get(Calendar.DAY_OF_WEEK));

            JSONObject values = new JSONObject();
            values.put("year", calendar.get(Calendar.YEAR));
            // Calendar.MONTH counts from 0, so March (2) is sent as 3.
            values.put("month", calendar.get(Calendar.MONTH) + 1);
            values.put("day", calendar.get(Calendar.DAY_OF_MONTH));
            values.put("weekDay", dayOfWeek);

            setDateCommand.request = values;
            // Both commands use addFirst, so the time command added next ends up ahead of this
            // one, and the time is sent before the date.
            enqueueFirst(setDateCommand);

            // Set device time
            values = new JSONObject();
            // HOUR_OF_DAY gives 0 to 23, so 3 pm is sent as 15.
            values.put("hour", calendar.get(Calendar.HOUR_OF_DAY));
            values.put("minute", calendar.get(Calendar.MINUTE));
            values.put("second", calendar.get(Calendar.SECOND));

            setTimeCommand.request = values;
            enqueueFirst(setTimeCommand);

            sendNextCommand();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFanSpeed(int speed) {
        if (MSG_CONNECTED != currentCommand) return;
        try {
            JSONObject values = new JSONObject();
            // The speed value is sent as given, without a range check.
            values.put("speed", speed);

            setSpeedCommand.request = values;
            enqueueFirst(setSpeedCommand);
            sendNextCommand();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSchedule(String daysOfWeek, int hour, int minute, int duration) {
        if (MSG_CONNECTED != currentCommand) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("mode", 2);
            // daysOfWeek takes the same place as the seven-character "0000000" that clearSchedule
            // sends.
            payload.put("weekDay", daysOfWeek);
            payload.put("hour", hour);
            payload.put("minute", minute);
            payload.put("duration", duration);

            setScheduleCommand.request = payload;
            enqueueFirst(setScheduleCommand);
            sendNextCommand();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Initiates Bluetooth connection to the device
    @Override
    public void connect() {
        logDebug("connect FennoBex");

        // connect and disconnect lock the same interned string literal, so a state check and
        // change in one cannot interleave with the other.
        synchronized ("FennoBex") {
            // Only the disconnected state starts a connection; state 1 makes repeat calls return
            // until onMessage reports success or failure.
            if (0 != currentCommand) return;

            // Connect via Bluetooth plugin - result will be delivered via the callback
            if (bluetoothLink != null) {
                currentCommand = MSG_POLL_STATUS;
                bluetoothLink.execute("ACTION_BLUETOOTH_CONNECT", null, app, callback);
            }
        }
    }

    @Override
    public void setMode(int mode) {
        // The mode number is passed on unchanged as a fan speed.
        setFanSpeed(mode);
    }

    @Override
    public void release() {
        // Queued and polled commands are dropped first; after the references are nulled, the send
        // paths skip the link because bluetoothLink is null.
        if (null != pendingCommands) {
            pendingCommands.clear();
        }
        clearQueue();
        busy = false;

        if (bluetoothLink != null)
            bluetoothLink.execute(null, null, null, null);

        app = null;
        dataStore = null;
        callback = null;
        codec = null;
        bluetoothLink = null;
        super.release();
    }

    // closes Bluetooth connection to the device
    @Override
    public void disconnect() {
        synchronized ("FennoBex") {
            // The state drops to 0 at once, before the close completes, so sendNextCommand stops
            // writing right away.
            currentCommand = 0;

            // Close Bluetooth connection via plugin
            if (bluetoothLink != null)
                bluetoothLink.execute("ACTION_BLUETOOTH_CLOSE", null, app, callback);
        }
    }

    // Starts polling the device every 1.5 seconds
    @Override
    public void startPolling() {
        // A second start is ignored, and polling needs a connected link.
        if (polling || MSG_CONNECTED != currentCommand) return;
        polling = true;
        // Removing any queued poll keeps a single poll chain running.
        if (uiHandler.hasMessages(MSG_POLL_STATUS)) uiHandler.removeMessages(MSG_POLL_STATUS);
        uiHandler.sendEmptyMessage(MSG_POLL_STATUS);
    }

    // Stops polling the device
    @Override
    public void stopPolling() {
        // Clearing the flag also stops a poll message that is already being handled from
        // rescheduling itself, because handleMessage checks polling first.
        polling = false;
        if (!uiHandler.hasMessages(MSG_POLL_STATUS)) return;
        uiHandler.removeMessages(MSG_POLL_STATUS);
    }

    private int colorForLevel(int level) {
        switch (level) {
            case 0:
                return 0xff449fdd;

            case 1:
                return 0xffedb63f;

            case 2:
                return 0xffe02d49;
        }
        // Gray
        return 0xff888888;
    }

    @Override
    protected int getColorForValue(int ppb) {
        if (ppb < 0) {
            return 0xff888888; // Gray
        } else if (ppb < 100) {
            return 0xff449fdd; // Blue - good air quality
        } else if (ppb < 300) {
            return 0xffedb63f; // Yellow - moderate air quality
        } else {
            return 0xffe02d49; // Red - poor air quality
        }
    }

    /**
     * Handler for UI-related messages.
     * Processes poll requests, connection events, and command results.
     */
    private class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each cycle re-queues the polling list, tries a send and reschedules itself 1500
                // ms later, until polling is false.
                case MSG_POLL_STATUS: {
                    if (!polling) return; // Polling stopped
                    queuePending(); // Add pending commands to queue
                    sendNextCommand(); // Send next command
                    // Schedule next poll cycle
                    uiHandler.sendEmptyMessageDelayed(MSG_POLL_STATUS, 1500L);
                    break;
                }

                case MSG_CONNECTED: { // Device connected successfully
                    if (listener != null) listener.onConnected();
                    break;
                }

                case MSG_COMMAND_RESULT: { // Command completed with result
                    // arg1 names the command (2 for getSpeed, RESULT_FILTER, RESULT_SCHEDULE,
                    // RESULT_VERSION, 11 for setSpeed, 12 for setSchedule), and arg2 is 0 for
                    // success, 1 for a device error or RESULT_TIMEOUT.
                    notifyCommand(msg.arg1, msg.arg2);
                    break;
                }

                case MSG_CONNECTION_ERROR: { // Connection error occurred
                    if (listener != null) listener.onDisconnected();
                    break;
                }

                case RESULT_UNPAIRED:
                    if (listener != null) listener.onUnpaired();
                    break;

                case MSG_RELEASE_LINK:
                    // Release current command and process next queued command
                    onResultReady();
                    break;
            }
        }
    }

    /**
     * Callback class for Bluetooth communication events.
     * Implements both BluetoothPlugin.BluetoothCallback and PurifierProtocol.TimeoutListener.
     */
    private class DeviceCallback implements BluetoothPlugin.BluetoothCallback, PurifierProtocol.TimeoutListener {

        // Decodes the first 9 received values into a response object
        private JSONObject toJsonObject(JSONArray bytes) throws JSONException {
            // Replies with fewer than nine values yield null and are ignored; values past the
            // ninth are dropped before decoding.
            if (null == bytes || bytes.length() < 9) return null;

            JSONArray array = new JSONArray();
            for (int i = 0; i < 9; i++) {
                array.put(bytes.getInt(i));
            }
            return codec.handleResponse(array);
        }

        // Called when a command times out
        // Frees the link for the next command and reports the timeout
        @Override
        public void onTimeout(JSONObject timeoutObject) {
            // The release is posted before the report, so the queue moves on even when the
            // timed-out command is a query that reports nothing.
            uiHandler.sendEmptyMessage(MSG_RELEASE_LINK);

            String funcName = timeoutObject.optString("funcName");
            logDebug(String.format("onTimeout(%s)", funcName));
            notifyCommandResult(funcName, RESULT_TIMEOUT);
        }

        @Override
        public void onMessage(String message) {
            logDebug(String.format("onConnectResult(message = %s)", message));
            if ("SUCCESS_MESSAGE_BLUETOOTH_CONNECT_OK".equals(message)) {
                // The state changes on the delivering thread, while the listener is notified
                // through the main-thread handler.
                currentCommand = MSG_CONNECTED;
                uiHandler.sendEmptyMessage(MSG_CONNECTED);
                return;
            }

            if ("ERROR_MESSAGE_BLUETOOTH_CONNECT_FAIL".equals(message) ||
                    "CONNECTION_STATE_DISCONNECTED".equals(message) ||
                    "ERROR_MESSAGE_BLUETOOTH_DISABLE".equals(message)) {
                // Any of these three messages returns the state to 0, so a later connect() can
                // start over.
                currentCommand = 0;
                uiHandler.sendEmptyMessage(MSG_CONNECTION_ERROR);
                return;
            }

            if ("ERROR_MESSAGE_BLUETOOTH_UNPAIRED".equals(message)) { // Device is unpaired
                currentCommand = 0;
                uiHandler.sendEmptyMessage(RESULT_UNPAIRED);
                return;
            }
        }

        @Override
        public void onState(String state) {
            logDebug(String.format("onListenResult(%s)", state));
            if ("BLUETOOTH_STATE_ON".equals(state)) { // Bluetooth turned on: connect again
                // connect() acts only from state 0, so this does nothing while connecting or
                // connected.
                connect();
                return;
            }

            if ("BLUETOOTH_STATE_OFF".equals(state)) {
                // Bluetooth switching off takes the same path as a connection error.
                currentCommand = 0;
                uiHandler.sendEmptyMessage(MSG_CONNECTION_ERROR);
                return;
            }

            if ("BLUETOOTH_STATE_UNBONDED".equals(state)) { // Bluetooth is unbonded
                currentCommand = 0;
                uiHandler.sendEmptyMessage(MSG_CONNECTION_ERROR);
            }
        }

        @Override
        public void onData(JSONArray rawData) {
            try {
                JSONObject response = toJsonObject(rawData);
                logDebug(String.format("onResultUpload(%s, %s)", lastFuncName, response));
                if (response == null) return;

                String funcName = response.optString("funcName");
                // A reply for another function is ignored, and busy stays set until a matching
                // reply or a timeout arrives.
                if (!TextUtils.equals(lastFuncName, funcName)) return; // Response for different command
                uiHandler.sendEmptyMessage(MSG_RELEASE_LINK); // Response received - allow next command

                int resultCode = response.optInt("resultCode");
                // On a nonzero code the data is not applied, and only setSpeed and setSchedule
                // report it, with arg2 1.
                if (0 != resultCode) { // Command failed
                    notifyCommandResult(funcName, 1);
                    return;
                }

                if ("getSpeed".equals(funcName)) {
                    applySpeedData(response.optJSONObject("data"));
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_COMMAND_RESULT, 2, 0));
                    return;
                }

                if ("getAQI".equals(funcName)) {
                    // An AQI reply updates latestReading and storage but posts no result message.
                    applyAqiData(response.optJSONObject("data"));
                    return;
                }

                if ("getFilter".equals(funcName)) {
                    applyFilterData(response.optJSONObject("data"));
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_COMMAND_RESULT, RESULT_FILTER, 0));
                    return;
                }

                if ("getSchedule".equals(funcName)) {
                    applyScheduleData(response.optJSONObject("data"));
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_COMMAND_RESULT, RESULT_SCHEDULE, 0));
                    return;
                }

                if ("getVersion".equals(funcName)) {
                    applyVersionData(response.optJSONObject("data"));
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_COMMAND_RESULT, RESULT_VERSION, 0));
                    return;
                }

                if ("setSpeed".equals(funcName)) {
                    // The setSpeed reply carries the speed the device applied, and that value
                    // updates speedLevel.
                    applySpeedData(response.optJSONObject("data"));
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_COMMAND_RESULT, 11, 0));
                    return;
                }

                if ("setSchedule".equals(funcName)) {
                    // Replies to clearScheduleCommand also end up here, because it shares the name
                    // "setSchedule".
                    applyScheduleData(response.optJSONObject("data"));
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_COMMAND_RESULT, 12, 0));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
