/*
 * Shared state and plumbing for the purifier models: subclasses fill the reading fields and call
 * notifyCommand, which routes each event to the one registered DeviceListener. Two AsyncTasks run
 * their work in the background and deliver on the main thread: LoadTrendsTask loads stored PM
 * history, and FetchMetaTask sends buildDeviceInfoJson to BravoTiaApiClient. A mode event with
 * value 0 starts the metadata fetch, and fetching stops after the first success. Events that
 * arrive while no listener is set are dropped, so set the listener before polling starts.
 */
package app.fennobex;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;

import app.api.BravoTiaApiClient;
import app.api.DeviceMetaResponse;
import app.db.AirDatabase;
import app.util2.ViewUtils;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.DeviceMetaBean;
import com.galrilor.airindex.bean.DeviceModelBean;
import com.galrilor.airindex.bean.LevelDescription;
import com.galrilor.airindex.bean.ReadingBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for FennoBex purifiers. It holds the readings, the trend lists and the fetched metadata, and
 * routes device events to a single DeviceListener. Int fields that start at -1 mean the value has
 * not been read yet.
 */
public abstract class BaseFennoBexDevice {
    private static final String TAG_LOG = "FennoBex";
    /**
     * Prefix for the FAQ and manual links that the subclasses here build in getFaqUrl and
     * getFaqUrlTemplate.
     */
    protected static final String BASE_FENNOBEX_URL = "https://app-host.example/app/philips/fennobex/";

    public int scheduleDuration;

    public int mode;

    public int aqiValue = -1;

    protected int fanSpeed;

    public int speedLevel = -1;

    public int ionizerState;

    public int runHours;

    public int filterUsageHours;

    public int scheduleMinute;

    /**
     * isConnected reports true only when this equals 2; it starts at 0, so a new device is not
     * connected.
     */
    protected int currentCommand = 0;

    public int submodelId = -1;

    public int modelId = -1;

    /**
     * Major and minor are packed into the high and low byte: getFirmwareVersionText turns 0x107
     * (263) into "1.7".
     */
    public int hardwareVersion = -1;

    public String scheduleWeekdays;

    public int softwareVersion = -1;

    /**
     * latest PM2.5 reading of the device
     */
    public int pm25Value = -1;

    /**
     * Not assigned in this class; notifyCommand hands the current hourly list to the listener for
     * event 7 and the daily list for event 8.
     */
    protected ArrayList<LevelDescription> hourlyTrends;

    protected ArrayList<LevelDescription> dailyTrends;

    public int scheduleHour;

    public int deviceState;

    protected String modelName;

    /**
     * Kept so cancelTrendsTask can stop a load in progress; cleared once the listener has received
     * the trends.
     */
    private LoadTrendsTask trendsTask;
    /**
     * Lets startMetaTask refuse a second concurrent fetch; set to null after each response is
     * handled.
     */
    private FetchMetaTask metaTask;

    /**
     * Set by FetchMetaTask on success; getModelDisplayName prefers its name over the brand model
     * list.
     */
    protected DeviceMetaBean deviceMeta;

    private StringBuilder logBuffer;
    protected final boolean debugEnabled = false;
    /**
     * Becomes true after the first successful metadata fetch and is never reset here, so later
     * triggers are ignored; a failed fetch leaves it false, so the next trigger retries.
     */
    private boolean taskStarted;

    /**
     * Created as a PM2.5 reading in the constructor; subclasses overwrite its value, color and
     * level text on each status reply.
     */
    public ReadingBean latestReading;
    protected DeviceListener listener;
    /**
     * Shared AirDatabase instance used for trend history, metadata storage and the PM inserts made
     * by subclasses.
     */
    protected AirDatabase dataStore;

    /**
     * App.Companion.getInstance() must already be available, because the database is obtained from
     * it here.
     */
    public BaseFennoBexDevice(int lastFanSpeed) {
        this.taskStarted = false;
        this.latestReading = ReadingBean.createPm25();
        this.dataStore = AirDatabase.getInstance(App.Companion.getInstance());
    }

    public abstract int getLayoutId();
    public abstract String getModelFamily();

    public abstract void startFan();
    public abstract void requestFilterStatus();
    public abstract void requestTrends();
    public abstract void requestSchedule();
    public abstract void requestVersion();
    public abstract void clearSchedule();
    public abstract void syncDateTime();
    public abstract void setFanSpeed(int fanSpeed);
    public abstract void disconnect();
    public abstract void startPolling();
    public abstract void setMode(int mode);
    public abstract void setSchedule(String daysOfWeek, int hour, int minute, int duration);

    public abstract int cycleFanSpeed();
    public abstract void stopPolling();
    public abstract void connect();

    public int getMenuId() { return -1; }

    public int getLast2HoursTitleId() { return R.string.detail_hourly_text; }
    public abstract String getFaqUrl();
    public abstract String getFaqUrlTemplate();
    /**
     * createTrendPoint calls this for each non-negative point; each subclass chooses its own PM
     * bands.
     */
    protected abstract int getColorForValue(int pmValue);
    public int getInCarTitleId() { return R.string.FennoBex_InCar; }
    public abstract String getAqiType();

    /**
     * True only for a task that exists, is not cancelled and is PENDING or RUNNING; a finished
     * task left in a field counts as idle.
     */
    private boolean isTaskRunning(AsyncTask task) {
        if (task == null) {
            return false;
        }

        return !task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Only a running task is cancelled and dropped. A cancelled AsyncTask skips onPostExecute, so
     * the listener gets no trends from it.
     */
    private void cancelTrendsTask() {
        if (isTaskRunning(trendsTask)) {
            trendsTask.cancel(true);
            trendsTask = null;
        }
    }

    public int getStatusTextId(boolean isPressed) { return 0; };
    public void startFirmwareUpdate(File firmwarePath) {}

    /**
     * Returns early after a successful fetch, or while a fetch is pending or running, so repeated
     * mode-0 events start at most one fetch at a time.
     */
    protected void startMetaTask() {
        if (taskStarted) {
            return;
        }

        if (isTaskRunning(metaTask)) {
            return;
        }

        metaTask = new FetchMetaTask();
        metaTask.execute();
    }

    protected void logDebug(String msg) {
        logDebugWithTime(msg, true);
    }

    /**
     * Does nothing unless debugEnabled. Otherwise it logs under TAG_LOG and, when attachTime is
     * set, appends a timestamped line ending in an HTML break to logBuffer for getDebugInfo.
     */
    protected void logDebugWithTime(String msg, boolean attachTime) {
        if (!debugEnabled) { return; }

        Log.i(TAG_LOG, msg);
        if (attachTime) {
            logBuffer.append(new Date().toLocaleString());
            logBuffer.append(msg);
            logBuffer.append("\n<br>");
        }
    }

    /**
     * Event 7 hands over the hourly trends, 8 the daily trends, 5 reports a mode change and 9 a
     * status; any other cmd goes to onCommand with its value. With no listener the event is
     * dropped, including the mode-0 metadata fetch.
     */
    protected void notifyCommand(int cmd, int value) {
        final DeviceListener listener = this.listener;
        if (listener == null) { return; }

        if (7 == cmd) {
            listener.onHourlyTrends(hourlyTrends);
        } else if (8 == cmd) {
            listener.onDailyTrends(dailyTrends);
        } else if (5 == cmd) {
            // A mode value of 0 is what triggers the metadata fetch; startMetaTask ignores
            // repeats.
            if (value == 0) startMetaTask();
            this.listener.onModeChanged(this, value);
        } else if (9 == cmd) {
            listener.onStatus(this, value);
        } else {
            listener.onCommand(this, cmd, value);
        }
    }

    /**
     * A null argument is ignored rather than clearing the listener; use removeListener or release
     * to detach.
     */
    public void setListener(DeviceListener listener) {
        if (listener == null) { return; }

        this.listener = listener;
    }

    /**
     * The listener is cleared first, so a trends load that still completes has nobody to notify. A
     * pending FetchMetaTask is not cancelled and will still store its metadata.
     */
    public void release() {
        listener = null;
        cancelTrendsTask();
    }

    /**
     * Each call replaces trendsTask with a new task, so cancelTrendsTask can reach only the most
     * recent load.
     */
    protected void loadTrends() {
        trendsTask = new LoadTrendsTask();
        trendsTask.execute();
    }

    /**
     * Request body for FetchMetaTask. brand and model_family are always present; the numeric
     * entries are added only when positive, so unread (-1) or zero values are left out. Example:
     * modelId 3, submodelId -1 and softwareVersion 0 give three keys. Returns null if a put throws
     * JSONException.
     */
    public JSONObject buildDeviceInfoJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("brand", "fennobex");
            json.put("model_family", getModelFamily());

            if (modelId > 0) {
                json.put("fennobex_model", modelId);
            }

            if (submodelId > 0) {
                json.put("fennobex_submodel", submodelId);
            }

            if (softwareVersion > 0) {
                json.put("fennobex_hardware_version", softwareVersion);
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A negative reading becomes a gap: value -1000, ratio 0 and no color. Otherwise 0 is shown as
     * 1, the color comes from the original value, and ratio is value/1000 with a floor of 0.002
     * and a cap of 1. So 0 gives 0.002, 150 gives 0.15 and 1500 gives 1.
     */
    public LevelDescription createTrendPoint(int pm25, long time) {
        LevelDescription point = new LevelDescription();
        if (pm25 < 0) {
            point.value = -1000;
            point.ratio = 0f;
        } else {
            point.value = pm25 == 0 ? 1 : pm25;
            point.color = getColorForValue(pm25);

            pm25 = pm25 < 2 ? 2 : pm25;  // min ratio is 2/1000
            point.ratio = (float) pm25 / 1000;

            if (point.ratio > 1) {
                point.ratio = 1;
            }
        }
        point.time = new Date(time);
        return point;
    }

    /**
     * Looks up the name in this order: cached name, fetched metadata, then the "philips" brand
     * models matched by model family. The "FennoBex" fallback is not cached, so a later call can
     * still find the real name.
     */
    public String getModelDisplayName() {
        if (modelName != null) {
            return modelName;
        }

        // If the fetched name is null, this returns null and the next call repeats the lookup.
        if (deviceMeta != null) {
            modelName = deviceMeta.name;
            return modelName;
        }

        final String modelFamily = getModelFamily();
        final BrandBean brand = App.Companion.getInstance().getBrand("philips");
        if (brand == null) { return "FennoBex"; }

        ArrayList<DeviceModelBean> models = brand.models;
        if (ViewUtils.isEmpty(models)) { return "FennoBex"; }

        for (DeviceModelBean bean: models) {
            // TextUtils.equals is null-safe, so a null family matches only a model whose model
            // field is also null.
            if (TextUtils.equals(modelFamily, bean.model)) {
                modelName = bean.name;
                return modelName;
            }
        }

        return "FennoBex";
    }

    /**
     * @return the device's MAC address
     */
    public String getMacAddress() {
        return null;
    }

    public boolean isSleepMode() {
        return false;
    }

    public boolean isAutoMode() {
        return false;
    }

    public boolean isConnected() {
        return currentCommand == 2;
    }

    /**
     * The filter's hours of use (filterUsageHours): 315 of its 350 hours, as FennoBexFilterReceiver
     * counts them. An unread filter (0) never counts as expired.
     */
    public boolean isFilterExpired() {
        return filterUsageHours >= 315;
    }

    public boolean isPowerLocked() {
        return false;
    }

    /**
     * return true if current model supported PM1
     */
    public boolean supportsPm1() { return false; }

    public boolean supportsTrends() {
        return true;
    }

    public boolean hasDualSensors() { return false; }

    public boolean hasFilterIndicator() { return false; }

    public boolean isBasicModel() { return false; }

    /**
     * Uses hardwareVersion. The -1 check matters because integer division and remainder would
     * otherwise format -1 as "0.-1".
     */
    public String getFirmwareVersionText() {
        if (-1 == hardwareVersion) {
            return "";
        }
        return String.format("%s.%s", hardwareVersion / 256, hardwareVersion % 256);
    }


    /**
     * Clears the field only when the same instance is still registered, so an old caller cannot
     * remove a newer listener.
     */
    public void removeListener(DeviceListener listener) {
        if (listener != null) {
            if (this.listener == listener) {
                this.listener = null;
            }
        }
    }

    public String getDebugInfo() {
        if (!debugEnabled) { return null; }

        return String.format("Mac=%s, Model=%s(%s), SoftVersion=%s, " +
                "Hardware=%s ,filter=%s, Speed=%s, Mode=%s\n\n</br></br>%s",
                getMacAddress(), modelId, submodelId, hardwareVersion, softwareVersion,
                aqiValue, speedLevel, mode, logBuffer.toString());
    }

    public DeviceMetaBean getDeviceMeta() { return deviceMeta; }

    /**
     * Adds the in-car and outside trend entries; the models here override this with their own
     * sets.
     */
    public Menu addCarTrendMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.trends_car_id, Menu.NONE, R.string.FennoBex_InCar);
        menu.add(Menu.NONE, R.id.trends_outdoor_id, Menu.NONE, R.string.FennoBex_Outside);
        return menu;
    }

    public Menu addHourlyTrendMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.trends_hourly_id, Menu.NONE, R.string.detail_hourly_text);
        menu.add(Menu.NONE, R.id.trends_daily_id, Menu.NONE, R.string.detail_daily_text);
        return menu;
    }

    /**
     * The base default is the hourly/daily pair; 7101 overrides it with a single hourly entry.
     */
    public Menu addDefaultTrendMenu(Menu menu) {
        return addHourlyTrendMenu(menu);
    }

    /**
     * Base versions return null; 9101 overrides getReadings with its PM1/PM10 list.
     */
    public ReadingBean getLatestReading() { return null; }
    public ArrayList<ReadingBean> getReadings() { return null; }
    public void resetState() {};

    public int getPmValue() { return pm25Value; }
    public void setScheduleStatus(int status) {}

    /**
     * In this class notifyCommand raises onHourlyTrends, onDailyTrends, onModeChanged, onStatus
     * and onCommand. The two tasks raise onTrendsLoaded and onMetaLoaded on the main thread.
     */
    public interface DeviceListener {

        void onConnected();
        void onDisconnected();
        void onStateChanged(int state);
        void onRefresh();
        void onError();

        void onHourlyTrends(ArrayList<LevelDescription> trends);
        void onDailyTrends(ArrayList<LevelDescription> trends);
        void onMetaLoaded(DeviceMetaBean deviceMeta);
        void onReady();
        void onTrendsLoaded(ArrayList<LevelDescription> trends);

        void onCommand(BaseFennoBexDevice sender, int cmd, int value);
        void onStatus(BaseFennoBexDevice sender, int status);
        void onModeChanged(BaseFennoBexDevice sender, int mode);

        void onOtaProgress(int percent);
        void onOtaFinished();
        void onOtaFailed();
        void onUnpaired();
    }

    /**
     * toString shows only the command name, not the request.
     */
    protected class DeviceCommand {
        String name;
        /**
         * The constructor does not set this, so it stays null unless assigned.
         */
        Object request;
        public DeviceCommand(String cmd) {
            name = cmd;
        }

        @Override
        public String toString() {
            return "DeviceCommand{" +
                    "name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * Reads stored history off the main thread and delivers it through onTrendsLoaded.
     */
    private class LoadTrendsTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<LevelDescription> trends;

        @Override
        protected Void doInBackground(Void... params) {
            // isEmpty is called without a null check, so getAqiHistory must return a list; an
            // empty one is padded with gap points.
            trends = dataStore.getAqiHistory(BaseFennoBexDevice.this);
            if (trends.isEmpty()) {
                // no history yet: two hours of empty points, one every 20 seconds
                long time = System.currentTimeMillis();
                for (int i = 0; i < 360; ++i) {
                    trends.add(createTrendPoint(-1, time));
                    time -= 20000L;
                }
                // Points were added newest first while stepping back in time; reversing leaves
                // them oldest first, ending at the current time.
                Collections.reverse(trends);
            }

            try {
                // Delivery is held back for one second. An interrupt from cancel(true) only prints
                // the stack trace.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Nothing is delivered when the task is cancelled, the list is empty or no listener is
            // set. In those cases trendsTask still points at the finished task, which
            // isTaskRunning treats as idle.
            if (isCancelled()) { return; }

            if (ViewUtils.isEmpty(trends)) { return; }

            DeviceListener listener = BaseFennoBexDevice.this.listener;
            if (listener == null) { return; }

            listener.onTrendsLoaded(trends);
            trendsTask = null;
        }
    }

    /**
     * Posts the device info JSON in the background and applies the response on the main thread.
     */
    private class FetchMetaTask extends AsyncTask<Void, Void, DeviceMetaResponse> {

        @Override
        protected DeviceMetaResponse doInBackground(Void... params) {
            BravoTiaApiClient client = BravoTiaApiClient.getInstance(App.Companion.getInstance());
            return client.fetchDeviceMeta(buildDeviceInfoJson());
        }

        @Override
        protected void onPostExecute(DeviceMetaResponse response) {
            // Success sets taskStarted even when meta is null, and the listener then receives
            // null. The raw JSON is saved under getMacAddress(), which returns null in this base
            // class.
            if (!isCancelled() && response.isSuccess()) {
                taskStarted = true;
                DeviceMetaBean meta = response.meta;
                if (meta != null) {
                    deviceMeta = meta;
                    dataStore.saveDeviceMeta(getMacAddress(), meta.rawJson);
                }

                final DeviceListener listener = BaseFennoBexDevice.this.listener;
                if (listener != null) {
                    listener.onMetaLoaded(meta);
                }
            }
            // Runs for failures too; clearing metaTask lets startMetaTask try again.
            response.reset();
            metaTask = null;
        }
    }
}
