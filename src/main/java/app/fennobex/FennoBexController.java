package app.fennobex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.util2.ViewUtils;

import ble.BleConnection;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.LevelDescription;

import fennobex.request.CommandRequest;
import fennobex.request.DateRequest;
import fennobex.request.FuncRequest;
import fennobex.request.OtaDataRequest;
import fennobex.request.ScheduleRequest;
import fennobex.request.SpeedRequest;
import fennobex.request.TimeRequest;

import fennobex.response.AirVolumeResponse;
import fennobex.response.AqiHistoryResponse;
import fennobex.response.AqiMonthlyResponse;
import fennobex.response.CommandResult;
import fennobex.response.DeviceInfoResponse;
import fennobex.response.GasInfoResponse;
import fennobex.response.PmReading;
import fennobex.response.ReadingData;
import fennobex.response.ScheduleResponse;
import fennobex.response.ScheduleSetting;
import fennobex.response.SpeedSetting;
import fennobex.response.VersionResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Drives one device over a BleConnection. Only one command is on the air at a time: each write
 * marks the slot busy, and message 13 (a response or a timeout) frees it and pulls the next queued
 * command. All results are handed to listeners through the main-thread handler.
 */
public abstract class FennoBexController extends BaseFennoBexDevice {
    /**
     * commandLock guards commandQueue. runLock guards commandRunning and currentFuncName.
     */
    private final Object commandLock = new Object(), runLock = new Object();
    protected DeviceCommand statusCmd = new DeviceCommand("getStatus");
    protected DeviceCommand pmCmd = new DeviceCommand("getPM");
    private DeviceCommand scheduleInfoCmd = new DeviceCommand("getScheduleInfo");
    private DeviceCommand deviceInfoCmd = new DeviceCommand("getDeviceInfo");
    private DeviceCommand versionInfoCmd = new DeviceCommand("getVersionInfo");
    private DeviceCommand aqiHistory24hCmd = new DeviceCommand("getAqiHistoryBy24Hours");
    private DeviceCommand aqiAverageMonthCmd = new DeviceCommand("getAqiAverageByMonth");
    private DeviceCommand setSpeedCmd = new DeviceCommand("setSpeed");
    private DeviceCommand setScheduleInfoCmd = new DeviceCommand("setScheduleInfo");
    private DeviceCommand setScheduleStatusCmd = new DeviceCommand("setScheduleInfo");
    private DeviceCommand setOtaModeCmd = new DeviceCommand("setOTAMode");
    private DeviceCommand setOtaDataCmd = new DeviceCommand("setOTAData");
    private DeviceCommand setTimeCmd = new DeviceCommand("setTime");
    private DeviceCommand setDateCmd = new DeviceCommand("setDate");
    private DeviceCommand airVolumeCmd = new DeviceCommand("getAirVolumn");
    protected DeviceCommand gasInfoCmd = new DeviceCommand("getGasInfo");

    private BleConnection bleManager;
    private final LinkedList<DeviceCommand> commandQueue = new LinkedList<>();
    private final ArrayList<DeviceCommand> commandList = new ArrayList<>();
    /**
     * One firmware chunk is 0x78 = 120 bytes. The same array is handed to every OtaDataRequest and
     * refilled on each read, so after a short final read its tail still holds bytes from the
     * previous chunk; the length field gives the valid count.
     */
    private final byte[] firmwareChunk = new byte[0x78];
    private Calendar calendar;
    private File firmwareFile;
    private BleCallback bleCallback;
    private MessageHandler handler = new MessageHandler();
    /**
     * chunkSent is a 1-based chunk index, chunkTotal is ceil(file length / 120), and retryCount
     * counts resends of the current chunk (at most 20).
     */
    private int chunkSent = 0, chunkTotal = 0, retryCount = 0;
    private FileInputStream firmwareStream;
    /**
     * True means the last chunk was acknowledged and the next one may be read. False means the
     * current chunk must be resent.
     */
    private boolean firstPush = true;
    /**
     * True from the moment a command is written until its matching response or timeout posts
     * message 13.
     */
    private volatile boolean commandRunning = false;
    private boolean pollingActive;
    private String currentFuncName;
    private FuncRequest pendingWrite;

    protected void onGasInfo(GasInfoResponse info) {
    }

    protected void onPmInfo(PmReading response) {
    }

    protected int getColorForLevel(int level) {
        switch (level) {
            case 0:
                return 0xff449fdd;
            case 1:
                return 0xffedb63f;
            case 2:
                return 0xffe02d49;
            case 3:
                return 0xff31cd31;
            case 4:
                return 0xffe88019;
            case 5:
                return 0xffb126bd;
            case 6:
                return 0xff800040;
            default:
                return 0xff888888;
        }
    }
    public FennoBexController(BleConnection bleManager) {
        super(2);
        // The handler field is created before this check and binds to the constructing thread's
        // looper. All message handling below relies on that being the main thread.
        if (Looper.getMainLooper() != this.handler.getLooper())
            throw new IllegalStateException("Must be called from main thread");
        final BleCallback callback = new BleCallback();
        this.bleCallback = callback;
        this.bleManager = bleManager;
        this.bleManager.setListener(callback);
        // load the stored record for this device
        this.deviceMeta = this.dataStore.getDeviceMeta(getMacAddress());
        // The link is treated as already up. This sets the state to 2, queues a status query and a
        // time sync, and posts the connected message. The polling list is filled only afterwards,
        // so no periodic commands are queued here.
        callback.onConnectionStateChanged(1);

        fillCommandList(this.commandList);
    }

    protected abstract void fillCommandList(ArrayList<DeviceCommand> list);

    protected abstract void onStatusInfo(ReadingData data);

    @Override
    public void connect() {
        this.logDebug("Connect FennoBex");
        // currentCommand acts as the link state: 0 disconnected, 1 connecting, 2 connected. Most
        // requests are dropped unless it is 2.
        synchronized ("FennoBex") {
            // A connect request is sent only from state 0, so repeated calls while connecting or
            // connected do nothing.
            if (this.currentCommand == 0) {
                if (null != bleManager) {
                    this.currentCommand = 1;
                    this.bleManager.handleAction("ACTION_BLE_CONNECT", null);
                }
            }
        }
    }

    @Override
    public String getMacAddress() {
        return bleManager == null ? null : bleManager.getDeviceAddress();
    }

    /**
     * The whole polling list is appended only when none of its commands is still queued. This
     * keeps the queue from growing on each 1500 ms tick when the device answers slowly.
     */
    private void queuePending() {
        for (DeviceCommand cmd : this.commandList) {
            if (this.commandQueue.contains(cmd))
                return;
        }
        synchronized (this.commandLock) {
            this.commandQueue.addAll(this.commandList);
        }
    }

    /**
     * The busy flag must be cleared before draining, or runCommandLoop would return without
     * sending anything.
     */
    private void releaseAndDrain() {
        synchronized (runLock) {
            this.commandRunning = false;
        }
        runCommandLoop();
    }

    /**
     * currentFuncName is recorded so that responses for any other command are ignored, except
     * setSpeed. One FuncRequest object is reused for every write, and its name and request are
     * overwritten each time.
     */
    private void executeCommand(DeviceCommand command) {
        String func;
        synchronized (runLock) {
            this.commandRunning = true;
            func = command.name;
            this.currentFuncName = func;
        }
        if (null == pendingWrite) {
            pendingWrite = new FuncRequest(func, (CommandRequest) command.request);
        } else {
            pendingWrite.setFuncName(func);
            pendingWrite.setRequest((CommandRequest) command.request);
        }
        if (bleManager != null)
            bleManager.handleAction("ACTION_BLE_WRITE", pendingWrite);
    }

    /**
     * When a command finished, call {@code releaseAndDrain} to continue execute others
     */
    protected void runCommandLoop() {
        synchronized (this.runLock) {
            this.logDebug(String.format("LoopCommand - Running = %s, Commands = %s", this.commandRunning, this.commandQueue.toString()));
            if (this.commandRunning)
                return;
        }
        // An empty queue simply leaves the loop idle until the next enqueue.
        synchronized (this.commandLock) {
            final DeviceCommand command = commandQueue.poll();
            if (null == command) {
                return;
            } else {
                executeCommand(command);
            }
        }
    }

    protected void clearQueue() {
        synchronized (this.commandLock) {
            this.commandQueue.clear();
        }
    }

    /**
     * Puts the command at the head of the queue and skips the auto-mode filter in enqueueCommand.
     */
    private void enqueueFirst(DeviceCommand command) {
        synchronized (this.commandLock) {
            this.commandQueue.addFirst(command);
        }
    }

    /**
     * In auto mode (speedLevel 255, firmware flashing) only getStatus and the two OTA commands are
     * accepted. Anything else is dropped without notice.
     */
    protected void enqueueCommand(DeviceCommand command) {
        synchronized (commandLock) {
            if (!isAutoMode()) {
                commandQueue.offer(command);
            } else {
                if ("getStatus".equals(command.name)
                        || "setOTAData".equals(command.name)
                        || "setOTAMode".equals(command.name)) {
                    commandQueue.offer(command);
                }
            }
        }
    }

    public void queryStatus() {
        if (this.currentCommand != 2)
            return;
        enqueueCommand(this.statusCmd);
        runCommandLoop();
    }

    @Override
    public void resetState() {
        if (!supportsPm1())
            return;
        enqueueCommand(this.airVolumeCmd);
        runCommandLoop();
    }

    @Override
    public void startFan() {
        enqueueCommand(this.aqiAverageMonthCmd);
        runCommandLoop();
    }

    @Override
    public void requestFilterStatus() {
        if (this.currentCommand != 2)
            return;
        enqueueCommand(this.deviceInfoCmd);
        runCommandLoop();
    }

    @Override
    public void stopPolling() {
        // Clearing the flag also stops a tick that has already been dispatched, because message 1
        // checks it first.
        pollingActive = false;
        if (this.handler.hasMessages(1))
            this.handler.removeMessages(1);
    }

    @Override
    public void startPolling() {
        // The pollingActive guard keeps a second polling loop from starting. Message 1 re-arms
        // itself every 1500 ms until stopPolling clears the flag.
        if (pollingActive)
            return;
        if (this.currentCommand != 2)
            return;
        pollingActive = true;
        if (this.handler.hasMessages(1)) {
            this.handler.removeMessages(1);
        }
        handler.sendEmptyMessage(1);
    }

    @Override
    public void requestTrends() {
        if (hasDualSensors()) {
            enqueueCommand(this.aqiHistory24hCmd);
            runCommandLoop();
        } else {
            loadTrends();
        }
    }

    @Override
    public void requestSchedule() {
        if (this.currentCommand != 2)
            return;
        enqueueCommand(this.scheduleInfoCmd);
        runCommandLoop();
    }

    @Override
    public void requestVersion() {
        if (this.currentCommand != 2)
            return;
        enqueueCommand(this.versionInfoCmd);
        runCommandLoop();
    }

    @Override
    public void clearSchedule() {
        setScheduleStatus(0);
    }

    @Override
    public void syncDateTime() {
        // Date and time come from one Calendar snapshot. Calendar.MONTH is 0-based, hence the +1.
        final Calendar cc = GregorianCalendar.getInstance();
        final int dayOfWeek7 = ViewUtils.toDeviceDayOfWeek(cc.get(Calendar.DAY_OF_WEEK));
        if (null == this.setDateCmd.request)
            this.setDateCmd.request = new DateRequest(cc.get(Calendar.YEAR), cc.get(Calendar.MONTH) + 1, cc.get(Calendar.DATE), dayOfWeek7);
        else {
            DateRequest r = (DateRequest) this.setDateCmd.request;
            r.setYear(cc.get(Calendar.YEAR));
            r.setMonth(cc.get(Calendar.MONTH) + 1);
            r.setDay(cc.get(Calendar.DATE));
            r.setDayOfWeek(dayOfWeek7);
        }
        if (null == this.setTimeCmd.request)
            this.setTimeCmd.request = new TimeRequest(cc.get(Calendar.HOUR_OF_DAY), cc.get(Calendar.MINUTE), cc.get(Calendar.SECOND));
        else {
            TimeRequest r = (TimeRequest) this.setTimeCmd.request;
            r.setHour(cc.get(Calendar.HOUR_OF_DAY));
            r.setMinute(cc.get(Calendar.MINUTE));
            r.setSecond(cc.get(Calendar.SECOND));
        }
        // Both are pushed to the front: the date first, then the time ahead of it, so the time is
        // sent before the date.
        enqueueFirst(this.setDateCmd);
        enqueueFirst(this.setTimeCmd);
        runCommandLoop();
    }

    @Override
    public void setFanSpeed(int speedLevel) {
        if (this.currentCommand != 2)
            return;
        // The request object is shared. A second call before the write goes out changes the value
        // carried by the entry that is already queued.
        if (this.setSpeedCmd.request == null)
            this.setSpeedCmd.request = new SpeedRequest(speedLevel);
        else {
            final SpeedRequest r = (SpeedRequest) this.setSpeedCmd.request;
            r.setSpeed(speedLevel);
        }
        enqueueFirst(this.setSpeedCmd);
        runCommandLoop();
    }

    @Override
    public void setScheduleStatus(int status) {//设备设置
        if (this.currentCommand != 2)
            return;
        if (null == this.setScheduleStatusCmd.request)
            this.setScheduleStatusCmd.request = new ScheduleRequest(status);
        else {
            ScheduleRequest r = (ScheduleRequest) this.setScheduleStatusCmd.request;
            r.setStatus(status);
        }
        enqueueFirst(this.setScheduleStatusCmd);
        runCommandLoop();
    }

    @Override
    public void setMode(int mode) {
        setFanSpeed(mode);
    }

    @Override
    public void setSchedule(String daysOfWeek, int hour, int minute, int duration) {
        if (this.currentCommand != 2)
            return;
        if (null == this.setScheduleInfoCmd.request)
            this.setScheduleInfoCmd.request = new ScheduleRequest(2, hour, minute, duration, daysOfWeek);
        else {
            ScheduleRequest r = (ScheduleRequest) this.setScheduleInfoCmd.request;
            r.setStatus(2);
            r.setHour(hour);
            r.setMinute(minute);
            r.setMode(duration);
            r.setWeekdays(daysOfWeek);
        }
        enqueueFirst(this.setScheduleInfoCmd);
        runCommandLoop();
    }

    @Override
    public void startFirmwareUpdate(File firmware) {
        // Polling is stopped and the queue emptied so that no status traffic competes with the
        // firmware transfer.
        stopPolling();//结束数据监听
        clearQueue();//清空命令队列
        startFirmware(firmware);
    }

    void startFirmware(File file) {
        closeFirmwareStream();
        this.firmwareFile = file;
        // Example: a 1000-byte file gives (999 / 120) + 1 = 9 chunks.
        this.chunkTotal = (int) ((file.length() - 1) / firmwareChunk.length + 1);
        // If the device is already in OTA mode, setOTAMode is skipped. After 1500 ms a message 12
        // with arg2 0 starts the first chunk.
        if (isAutoMode()) {
            handler.sendMessageDelayed(handler.obtainMessage(12, 14, 0), 1500);
        } else {
            enqueueFirst(this.setOtaModeCmd);
            runCommandLoop();
            // Setting 255 puts the controller in auto mode, so enqueueCommand now rejects
            // everything but status and OTA commands.
            this.speedLevel = 255;
        }
    }

    @Override
    public void disconnect() {
        synchronized ("FennoBex") {
            // The state is reset before the close request, so calls made meanwhile are refused.
            this.currentCommand = 0;
            if (null != this.bleManager)
                this.bleManager.handleAction("ACTION_BLE_CLOSE", null);
        }
    }

    @Override
    public void release() {
        stopPolling();
        if (null != this.bleManager)
            this.bleManager.setListener(null);
        this.commandList.clear();
        this.clearQueue();
        this.closeFirmwareStream();
        this.commandRunning = false;
        this.dataStore = null;
        this.bleCallback = null;
        this.pendingWrite = null;
        this.bleManager = null;
        super.release();
    }

    private class BleCallback implements BleConnection.ConnectionListener {
        @Override
        public void onAdapterState(int state) {
            // Adapter state 0 triggers a connect. State 1 is reported as a disconnect.
            if (state == 0) {
                connect();
            } else if (state == 1) {
                currentCommand = 0;
                handler.sendEmptyMessage(4);
            }
        }

        @Override
        public void onConnectionStateChanged(int result) {
            logDebug(String.format("onConnectResult(result = %s, speed = %s)", result, speedLevel));
            if (1 == result) {
                currentCommand = 2;
                // Outside a flash, a fresh link gets a status query and a time sync. During a
                // flash, if the last chunk was not acknowledged, the transfer restarts from the
                // first chunk.
                if (!isAutoMode() || null == firmwareFile) {
                    queryStatus();//状态查询
                    syncDateTime();//时间日期同步
                } else {
                    if (!firstPush) {
                        retryFlashFirmware();
                    }
                }
                handler.sendEmptyMessage(2);
            } else if (6 == result) {
                currentCommand = 0;
                handler.sendEmptyMessage(4);
            } else if (3 == result) {// reconnect while flashing firmware
                currentCommand = 0;
                if (!isAutoMode() || null == firmwareFile) {
                    handler.sendEmptyMessage(4);
                } else {
                    handler.post(BleCallback.this::reconnectDevice);
                }
            } else if (4 == result) {
                currentCommand = 0;
                handler.sendEmptyMessage(4);
            } else if (5 == result) {
                currentCommand = 0;
                handler.sendEmptyMessage(4);
            }
        }

        private void reconnectDevice() {
            connect();
        }

        @Override //on timeout.
        public void onDataSent(CommandResult result) {
            handler.sendEmptyMessage(13);
            final String funcName = result.getMessage();
            logDebug(String.format("onTimeout(FuncName= %s , ResultCode = %s)", funcName, result.getCode()));
            this.sendFailureMessage(funcName, 2);
        }

        @Override
        public void onDataReceived(CommandResult result) {
            final String funcName = result.getMessage();
            final int code = result.getCode();
            logDebugWithTime(String.format("onResultUpload(FuncName = %s, %s, ResultCode = %s)", currentFuncName, funcName, code), false);//服务命令返回
            // setSpeed results always update speedLevel, even when another command is in flight.
            // Only a setSpeed that is the current command frees the slot or reports failure.
            if ("setSpeed".equals(funcName)) {
                if (TextUtils.equals(currentFuncName, funcName)) {
                    handler.sendEmptyMessage(13);
                    if (code != 0) {
                        this.sendFailureMessage(funcName, 1);
                        return;
                    }
                }
                final SpeedSetting keeper = (SpeedSetting) result.getData();
                speedLevel = keeper.getSpeed();
                handler.sendMessage(handler.obtainMessage(3, 11, 0));
                return;
            }

            // Any other response whose name does not match the command in flight is ignored and
            // does not free the slot.
            if (!TextUtils.equals(currentFuncName, funcName))
                return;
            handler.sendEmptyMessage(13);
            if (0 != code) {
                this.sendFailureMessage(funcName, 1);
                return;
            }
            if ("getStatus".equals(funcName)) {
                // Status readings are not passed on while a firmware file is set.
                if (null == firmwareFile) {
                    onStatusInfo((ReadingData) result.getData());
                    handler.sendMessage(handler.obtainMessage(3, 1, 0));
                }
            } else if ("getPM".equals(funcName)) {
                onPmInfo((PmReading) result.getData());
            } else if ("getGasInfo".equals(funcName)) {
                onGasInfo((GasInfoResponse) result.getData());
            } else if ("getDeviceInfo".equals(funcName)) {
                final DeviceInfoResponse deviceInfo = (DeviceInfoResponse) result.getData();
                filterUsageHours = deviceInfo.getMajor();
                ionizerState = deviceInfo.getMinor();
                handler.sendMessage(handler.obtainMessage(3, 6, 0));//设备信息查询返回
            } else if ("getVersionInfo".equals(funcName)) {
                final VersionResponse versionInfo = (VersionResponse) result.getData();
                modelId = versionInfo.getMajor();
                submodelId = versionInfo.getMinor();
                hardwareVersion = versionInfo.getBuild();
                softwareVersion = versionInfo.getPatch();
                logDebugWithTime(String.format("Model=%s, %s SoftVersion=%s", modelId, submodelId, hardwareVersion), false);
                handler.sendMessage(handler.obtainMessage(3, 5, 0));//设备版本信息查询返回
            } else if ("getScheduleInfo".equals(funcName)) {
                final ScheduleResponse inf = (ScheduleResponse) result.getData();
                mode = inf.getStatus();
                scheduleWeekdays = inf.getWeekdays();
                scheduleHour = inf.getHour();
                scheduleMinute = inf.getMinute();
                scheduleDuration = inf.getMode();
                handler.sendMessage(handler.obtainMessage(3, 4, 0));//设备定时信息返回
            } else if ("getAqiHistoryBy24Hours".equals(funcName)) {
                handleHourlyAqi((AqiHistoryResponse) result.getData());
            } else if ("getAqiAverageByMonth".equals(funcName)) {
                handleMonthlyAqi((AqiMonthlyResponse) result.getData());
            } else if ("getAirVolumn".equals(funcName)) {
                final AirVolumeResponse keeperkPVolume = (AirVolumeResponse) result.getData();
                fanSpeed = keeperkPVolume.getTarget();
                runHours = keeperkPVolume.getCurrent();
                handler.sendMessage(handler.obtainMessage(3, 9, 0));//air volume.
            } else if ("setOTAMode".equals(funcName)) {
                handler.sendMessage(handler.obtainMessage(11, 13, 0));// start flash firmware.
            } else if ("setOTAData".equals(funcName)) {
                handler.sendMessage(handler.obtainMessage(12, 14, 0));// push firmware chunk.
            } else if ("setScheduleInfo".equals(funcName)) {
                final ScheduleSetting set = (ScheduleSetting) result.getData();
                mode = set.getStatus();
                handler.sendMessage(handler.obtainMessage(3, 12, 0));//设置定时或者背光亮度后返回
            }
        }

        /**
         * Only these commands produce a failure notification. A failure of any other command just
         * frees the slot.
         */
        private void sendFailureMessage(String funcName, int failType) {
            if ("setScheduleInfo".equals(funcName)) {
                handler.sendMessage(handler.obtainMessage(3, 12, failType));//设置定时或者背光亮度命令错误
            } else if ("setSpeed".equals(funcName)) {
                handler.sendMessage(handler.obtainMessage(3, 11, failType));//风扇设置命令错误
            } else if ("setOTAMode".equals(funcName)) {
                handler.sendMessage(handler.obtainMessage(11, 13, failType));// start flash firmware fail.
            } else if ("setOTAData".equals(funcName)) {
                handler.sendMessage(handler.obtainMessage(12, 14, failType));// push firmware chunk fail.
            } else if ("getVersionInfo".equals(funcName)) {
                handler.sendMessage(handler.obtainMessage(3, 5, failType));//设备版本信息查询读取错误
            }
        }
    }

    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:// polling: queue the periodic commands
                    if (!pollingActive)
                        return;
                    queuePending();
                    runCommandLoop();
                    this.sendEmptyMessageDelayed(1, 1500);
                    break;
                case 2:// connected
                    if (null == listener)
                        return;
                    listener.onConnected();
                    break;
                case 3:// command result
                    notifyCommand(msg.arg1, msg.arg2);
                    break;
                case 4:// disconnected
                    if (null == listener)
                        return;
                    listener.onDisconnected();
                    break;
                case 8:// firmware progress
                    if (null == listener)
                        return;
                    listener.onOtaProgress(msg.arg1);
                    break;
                case 9:// firmware finished
                    if (null != listener)
                        listener.onOtaFinished();
                    // Once flashing has finished, periodic polling starts again.
                    startPolling();
                    break;
                case 10:// firmware failed
                    if (null == listener)
                        return;
                    listener.onOtaFailed();
                    break;
                // On success, auto mode is entered and the first chunk is sent. On failure,
                // setOTAMode is queued again; the auto-mode filter lets it through.
                case 11:// OTA mode result
                    if (msg.arg2 == 0) {
                        speedLevel = 255;
                        firstPush = true;
                        pushFirmwareChunk();
                    } else {
                        // OTA mode not confirmed, request it again.
                        enqueueCommand(setOtaModeCmd);
                        runCommandLoop();
                    }
                    break;
                case 12:// OTA data result
                    // arg2 0 (success) advances to the next chunk. Any failure type resends the
                    // same chunk.
                    firstPush = (msg.arg2 == 0);
                    pushFirmwareChunk();
                    break;
                case 13:// receive response or timeout.
                    releaseAndDrain();
                    break;
                default:
                    break;
            }
        }
    }

    // ---------------------------------Model support functions-------------------------------
    @Override
    public boolean isPowerLocked() {
        // These are exactly the codes that getStatusTextId maps to a status string.
        final int num = this.speedLevel;
        return (12 == num)
                || (204 == num)
                || (13 == num)
                || (15 == num)
                || (14 == num)
                || (255 == num)
                || (10 == num)
                || (11 == num);
    }

    @Override
    public boolean isAutoMode() {
        return (255 == this.speedLevel);
    }

    @Override
    public int cycleFanSpeed() {
        int level;
        // The condition reduces to "not 5": a current level of 5 gives 4, and every other level
        // gives 5. The chosen level is also sent to the device.
        if (4 == this.speedLevel || 5 != this.speedLevel) {
            level = 5;
        } else {
            level = 4;
        }
        setFanSpeed(level);
        return level;
    }

    @Override
    public int getStatusTextId(boolean ignored) {
        switch (this.speedLevel) {
            case 204:
                return R.string.FennoBex_Status_Low_Voltage;
            case 255:
                return R.string.FennoBex_StatusOTAMode;
            case 10:
                return R.string.FennoBex_Status_Low_Temperature;
            case 11:
                return R.string.FennoBex_Status_Over_Temperature;
            case 12:
                return R.string.FennoBex_Status_Over_Voltage;
            case 13:
                return R.string.FennoBex_Status_Not_Filter;
            case 14:
                return R.string.FennoBex_Status_Calibration;
            case 15:
                return R.string.FennoBex_Status_Not_Cover;
            default:
                return 0;
        }
    }

    private void closeFirmwareStream() {

        // Counters are reset even when no stream is open, so the next push starts again from chunk
        // 1.
        this.chunkSent = 0;
        this.chunkTotal = 0;
        this.retryCount = 0;
        this.firstPush = true;
        if (null == this.firmwareStream)
            return;
        try {
            this.firmwareStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            firmwareStream = null;
        }
    }

    private void pushFirmwareChunk() {
        try {
            if (this.firstPush) {
                // A new chunk starts its own retry count from zero.
                this.retryCount = 0;
                this.chunkSent += 1;
                if (null == this.firmwareStream)
                    this.firmwareStream = new FileInputStream(this.firmwareFile);
                final int size = this.firmwareStream.read(this.firmwareChunk);
                // End of file: the controller leaves auto mode (speedLevel 5), drops the file and
                // reports completion. chunkSent has been incremented one past the last chunk at
                // this point.
                if (-1 == size) {
                    closeFirmwareStream();
                    this.speedLevel = 5;
                    this.firmwareFile = null;
                    this.handler.sendEmptyMessage(9);
                } else {
                    // Example: chunk 1 of 9 gives 3 / 11 × 100, rounded to 27 %.
                    int progress = this.chunkSent + 2;
                    this.handler.sendMessage(this.handler.obtainMessage(8, Math.round(progress / (this.chunkTotal + 2f) * 100f), 0));
                    if (null == this.setOtaDataCmd.request)
                        this.setOtaDataCmd.request = new OtaDataRequest(this.chunkSent, this.chunkTotal, size, this.retryCount, this.firmwareChunk);
                    else {
                        final OtaDataRequest data = (OtaDataRequest) this.setOtaDataCmd.request;
                        data.setPacketIndex(this.chunkSent);
                        data.setPacketCount(this.chunkTotal);
                        data.setDataLength(size);
                        data.setCommandType(this.retryCount);
                        data.setData(this.firmwareChunk);
                    }
                    logDebug(String.format("PushFirmware --- %s , %s , %s", this.chunkSent, this.chunkTotal, size));
                    enqueueCommand(this.setOtaDataCmd);
                    runCommandLoop();
                }
            } else {
                logDebug(String.format("Re-PushFirmware --- %s , %s , %s", this.chunkSent, this.chunkTotal, this.retryCount));
                // The same request, with its index and data unchanged, is resent up to 20 times
                // before the flash is reported as failed.
                if (this.retryCount < 20) {
                    stopPolling();//结束数据监听
                    clearQueue();//清空命令队列
                    this.retryCount++;
                    enqueueCommand(this.setOtaDataCmd);
                    runCommandLoop();
                } else {
                    closeFirmwareStream();
                    this.firmwareFile = null;
                    this.handler.sendEmptyMessage(10);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeFirmwareStream();
            this.firmwareFile = null;
            this.handler.sendEmptyMessage(10);
        }
    }

    private LevelDescription createRecord(int proto, int color, long timestamp) {
        final LevelDescription entry = new LevelDescription();
        // Negative input marks a gap: value -1000, ratio 0, and no color set.
        if (proto < 0) {
            entry.value = -1000;
            entry.ratio = 0f;
        } else {
            entry.color = color;
            // A value of 0 is shown as 1. The ratio is max(value, 2) / 1000, capped at 1.
            // Examples: 150 gives 0.15, 0 gives 0.002, 1500 gives 1.
            entry.value = proto == 0 ? 1 : proto;
            entry.ratio = (proto < 2 ? 2 : proto) / 1000f;
            if (entry.ratio > 1f)
                entry.ratio = 1f;
        }
        entry.time = new Date(timestamp);
        return entry;
    }

    private void handleMonthlyAqi(AqiMonthlyResponse response) {
        List<AqiMonthlyResponse.AqiMonthlyEntry> listResponse = response.getEntries();
        filterDailyAqi(listResponse);
        if (null == this.calendar) {
            this.calendar = GregorianCalendar.getInstance();
        }
        if (null == this.dailyTrends)
            this.dailyTrends = new ArrayList<>();
        else {
            this.dailyTrends.clear();
        }
        long timeStamp = System.currentTimeMillis();
        if (!ViewUtils.isEmpty(listResponse)) {
            LevelDescription entry;
            calendar.setTimeInMillis(timeStamp);
            // Entries are walked from the end and prepended, so dailyTrends ends up oldest first.
            // timeStamp moves back one day per slot written.
            for (int i = listResponse.size() - 1; i > -1; i--) {
                AqiMonthlyResponse.AqiMonthlyEntry monthlyEntry = listResponse.get(i);
                int aqi = monthlyEntry.getAqi();
                int month = monthlyEntry.getMonth();
                // A month later than the one currently held by the calendar must belong to the
                // previous year.
                if (month > (this.calendar.get(Calendar.MONTH) + 1)) {
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
                }
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, monthlyEntry.getDay());
                // The calendar keeps the current time of day, so this counts whole missing days.
                // Each one is filled with a gap entry before the reading.
                long delay = (timeStamp - calendar.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;
                if (delay > 0) {
                    for (int j = 0; j < delay; j++) {
                        entry = createRecord(-1, 0, timeStamp);
                        this.dailyTrends.add(0, entry);
                        timeStamp -= DateUtils.DAY_IN_MILLIS;
                    }
                }
                entry = createRecord(aqi, getColorForValue(aqi), timeStamp);
                this.dailyTrends.add(0, entry);
                timeStamp -= DateUtils.DAY_IN_MILLIS;
            }
        }
        int pushNum = this.dailyTrends.size();
        // The list is padded with gap entries to at least 180 days. A longer list is not cut.
        if ((pushNum < 180)) {
            int delay = 180 - pushNum;
            LevelDescription entry;
            for (int j = 0; j < delay; j++) {
                entry = createRecord(-1, 0, timeStamp);
                this.dailyTrends.add(0, entry);
                timeStamp -= DateUtils.DAY_IN_MILLIS;
            }
        }
        this.handler.sendMessage(handler.obtainMessage(3, 8, 0));//AQI month
    }

    private void handleHourlyAqi(AqiHistoryResponse response) {
        List<AqiHistoryResponse.AqiHistoryEntry> responseList = response.getEntries();
        filterHourlyAqi(responseList);
        if (this.calendar == null) {
            this.calendar = GregorianCalendar.getInstance();
        }
        if (null == this.hourlyTrends)
            this.hourlyTrends = new ArrayList<>();
        else {
            this.hourlyTrends.clear();
        }
        long timeStamp = System.currentTimeMillis();
        if (!ViewUtils.isEmpty(responseList)) {
            LevelDescription entry;
            int preHour = -1;
            calendar.setTimeInMillis(timeStamp);
            for (int i = responseList.size() - 1; i > -1; i--) {
                AqiHistoryResponse.AqiHistoryEntry historyEntry = responseList.get(i);
                int hour = historyEntry.getHour();
                // Repeated consecutive hours are taken only once, using the later entry in the
                // list.
                if (hour != preHour) {
                    int aqi = historyEntry.getAqi();
                    // An hour later than the calendar's current hour belongs to the previous day.
                    if (hour > (this.calendar.get(Calendar.HOUR_OF_DAY))) {
                        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 1);
                    }
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    // Minutes are ignored, and the calendar keeps the current minute. Example: at
                    // 14:20, an entry for hour 12 gives a delay of 2, so gaps are added at 14:20
                    // and 13:20 and the reading lands at 12:20.
                    long delayHours = (timeStamp - calendar.getTimeInMillis()) / DateUtils.HOUR_IN_MILLIS;
                    if (delayHours > 0) {
                        for (int j = 0; j < delayHours; j++) {
                            entry = createRecord(-1, 0, timeStamp);
                            this.hourlyTrends.add(0, entry);
                            timeStamp -= DateUtils.HOUR_IN_MILLIS;
                        }
                    }
                    entry = createRecord(aqi, getColorForValue(aqi), timeStamp);
                    this.hourlyTrends.add(0, entry);
                    timeStamp -= DateUtils.HOUR_IN_MILLIS;
                    preHour = hour;
                }
            }
        }
        int pushNum = this.hourlyTrends.size();
        // The list is padded with gap entries to at least 24 hours.
        if (pushNum < 24) {
            LevelDescription entry;
            int itemCount = 24 - pushNum;
            for (int j = 0; j < itemCount; j++) {
                entry = createRecord(-1, 0, timeStamp);
                this.hourlyTrends.add(0, entry);
                timeStamp -= DateUtils.HOUR_IN_MILLIS;
            }
        }
        this.handler.sendMessage(handler.obtainMessage(3, 7, 0));//AQI hour
    }

    private void filterDailyAqi(List<AqiMonthlyResponse.AqiMonthlyEntry> list) {
        if (ViewUtils.isEmpty(list)) {
            return;
        }
        StringBuilder sb = null;
        if (this.debugEnabled) {
            sb = new StringBuilder("Daily Historical data: \n");
        }
        // Iteration runs backwards so that removals do not shift entries still to be visited. The
        // caller's list is changed in place.
        for (int i = list.size() - 1; i > -1; i--) {
            AqiMonthlyResponse.AqiMonthlyEntry entry = list.get(i);
            int month = entry.getMonth();
            int day = entry.getDay();
            int aqi = entry.getAqi();
            if (null != sb) {
                sb.append(String.format("Month = %s , Day = %s , AQI = %s", month, day, aqi));
            }
            // An aqi of 0xffff, or a month or day of 0xff or 0, causes the entry to be dropped.
            if (0xffff == aqi || 0xff == month || 0xff == day || month == 0 || day == 0) {
                list.remove(i);
            }
        }
        if (null != sb) {
            this.logDebug(sb.toString());
        }
    }

    private void filterHourlyAqi(List<AqiHistoryResponse.AqiHistoryEntry> list) {
        if (ViewUtils.isEmpty(list)) {
            return;
        }
        StringBuilder sb = null;
        if (this.debugEnabled) {
            sb = new StringBuilder("Hourly Historical data: \n");
        }
        for (int i = list.size() - 1; i > -1; i--) {
            AqiHistoryResponse.AqiHistoryEntry entry = list.get(i);
            int hour = entry.getHour();
            int day = entry.getDay();
            int aqi = entry.getAqi();
            if (null != sb) {
                sb.append(String.format("Hour = %s , Day = %s , AQI = %s", hour, day, aqi));
            }
            // A day of 0 also causes the entry to be dropped.
            if (0xffff == aqi || 0xff == hour || 0xff == day || day == 0) {
                list.remove(i);
            }
        }
        if (null != sb) {
            this.logDebug(sb.toString());
        }
    }

    private void retryFlashFirmware() {
        logDebug("RetryFlashFirmware");
        this.stopPolling();
        this.clearQueue();
        this.closeFirmwareStream();
        // closeFirmwareStream has reset chunkSent and set firstPush, so the next push reopens the
        // file and sends chunk 1. firmwareFile must be set; the caller checks this.
        this.chunkTotal = (int) ((this.firmwareFile.length() - 1) / this.firmwareChunk.length + 1);
        pushFirmwareChunk();
    }
}
