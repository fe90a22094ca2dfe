/*
 * Binds a stored device to a live appliance from the device session, tracks its connection and
 * state, and loads up to 29 days of history. The constructor gets or creates the DeviceManager,
 * registers a discovery callback, looks up the appliance by id, attaches a state listener and
 * schedules a 10-second connection check. load serves cached history or sends a query through the
 * session. CommandCallback parses the reply, caches it by data type and posts onResult on the
 * handler's thread. release undoes these steps and nulls the fields the callbacks check, so late
 * callbacks stop early.
 */
package app.ads;

import android.os.Handler;
import android.os.Message;

import com.galrilor.airindex.App;
import com.galrilor.airindex.bean.AirLevelPalette;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.LevelDescription;
import com.galrilor.airindex.philips.AirQualityHistoryParser;
import com.galrilor.airindex.philips.PhilipsServiceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.philips.control.AirVibeControl;
import app.philips.control.ApplianceControl;
import app.util2.Log2;
import app.util2.ViewUtils;
import appliance.AbstractDevice;
import appliance2.DeviceManager;
import callback.ResultCallback;
import app.discovery.ApplianceDiscoveryListener;
import com.philips.cdp.dicommclient.appliance.DICommAppliance;
import port.Command;
import io.bravotia.philips.port.AirPort;
import io.bravotia.philips.port.SensorPort;

public class PhilipsControl extends DeviceControl {

    /**
     * Discovery callbacks replace this with the object they report when it equals the current one.
     */
    private ApplianceControl appliance;
    private DiscoveryCallback discoveryListener;
    private DeviceManager session;
    private DeviceStateListener stateListener;
    private CommandCallback commandCallback;
    /**
     * First 13 characters of the most recent query's start date, passed to the parser with the
     * reply; each new query overwrites it.
     */
    private String lastTimestamp;
    /**
     * Created in init without a Looper argument, so its messages and posted results run on the
     * constructing thread's Looper.
     */
    private PollHandler pollHandler;

    /**
     * History lists keyed by the parser's data type; load checks it before querying, and release
     * clears it and then nulls it.
     */
    private HashMap<String, ArrayList<LevelDescription>> cache = new HashMap<>();

    public PhilipsControl(DeviceBean device) {
        super(device);
        init();
    }

    @Override
    public ApplianceControl getDevice() {
        return appliance;
    }

    private void init() {
        pollHandler = new PollHandler();
        stateListener = new DeviceStateListener();
        boolean hasStarted = false;
        session = DeviceManager.getInstance();
        // With no existing manager, one is initialised from the service manager and its service is
        // stopped once the discovery callback is registered; release calls startController on
        // whichever manager was used.
        if(session == null) {
            hasStarted = true;
            session = PhilipsServiceManager.getInstance().initHandler(App.Companion.getInstance());
        }
        registerListeners();
        if(hasStarted) {
            session.stopService();
        }

        // Null when the session does not know this id; the state listener is then not attached,
        // and the poll reports onTimeout.
        appliance = (ApplianceControl) session.getDeviceById(device.deviceId);
        if(appliance != null) {
            appliance.addListener(stateListener);
        }
        pollHandler.schedulePoll();
    }

    @Override
    public String getName() {
        // Live name first, then the stored name, and null once both are released.
        return appliance != null ? appliance.getName(): (device == null ? null: device.name);
    }

    @Override
    protected String getModelCode() {
        String modelId = appliance == null ? null : appliance.getModelId();
        if(modelId == null) return super.getModelCode();

        return modelId;
    }

    @Override
    protected String getProductCode() {
        String deviceType = appliance == null ? null : appliance.getDeviceType();
        if(deviceType == null) return super.getProductCode();

        return deviceType;
    }
    @Override
    public void load(String beanType) {
        // With no listener there is nowhere to deliver a result, so nothing is queried.
        if(listener == null) return;

        // A cache hit answers at once with code 0 and sends nothing; a miss picks the query form
        // the appliance supports.
        ArrayList<LevelDescription> logs = cache.get(beanType);
        if(logs != null) {
            listener.onResult(0, beanType, logs);
        } else {
            // Without a device the scheduled poll reports onTimeout.
            if(appliance == null) return;
            if(appliance.usesAirQualityHistory()) {
                queryAirQuality();
            } else {
                queryHistoryByKey(beanType);
            }
        }
    }

    @Override
    public void release() {
        super.release();

        // The poll is cancelled and the listeners detached before the fields are nulled, because
        // those callbacks read the fields.
        pollHandler.cancelPoll();
        if(appliance != null) {
            appliance.removeListener(stateListener);
        }
        if(session != null) {
            session.startController();
        }
        unregisterListeners();
        cache.clear();

        cache = null;
        lastTimestamp = null;
        listener = null;
        pollHandler = null;
        appliance = null;
        session = null;
        stateListener = null;
        discoveryListener = null;
    }

    private void queryHistoryByKey(String beanType) {
        long currentTime = System.currentTimeMillis();
        Date time = new Date(currentTime);
        // The "le" prefix marks the upper bound and "ge" the lower, so the two timestamp
        // parameters form a range.
        String endTimestamp = String.format("le%sZ", ViewUtils.formatIsoDate(time));
        // 29 days in milliseconds is 2,505,600,000, above Integer.MAX_VALUE, so the long literal
        // 29L keeps the product from overflowing.
        time.setTime(currentTime - 29L * 24 * 60 * 60 * 1000);//29 days ago
        String startTime = ViewUtils.formatIsoDate(time);
        String startTimestamp = String.format("ge%sZ", startTime);
        // substring throws if the formatted date is shorter than 13 characters.
        lastTimestamp = startTime.substring(0, 13);

        StringBuilder builder = new StringBuilder();
        builder.append(appliance.getProposition())
                .append("&timestamp=")
                .append(startTimestamp)
                .append("&timestamp=")
                .append(endTimestamp)
                .append("&ownerid=")
                .append(appliance.getEui64())
                .append(String.format("&key=%s&_elements=timestamp,key,value&_count=8700", beanType));

        if(commandCallback == null) {
            commandCallback = new CommandCallback();
        }
        // One callback object is reused across queries and set before each send; the reply arrives
        // in CommandCallback.onResult.
        session.setCallback(commandCallback);
        session.setDeviceValue(builder.toString(), 4096);
    }
    /**
     * Send command to request history data
     */
    private void queryAirQuality() {
        long currentTime = System.currentTimeMillis();
        Date time = new Date(currentTime);
        // Both dates carry the same fixed fractional suffix; beanType is not sent, so the parser
        // sets the reply's data type.
        String endTimestamp = String.format("%s.1508314Z", ViewUtils.formatIsoDate(time));

        time.setTime(currentTime - 29L * 24 * 60 * 60 * 1000);//29 days ago
        String startTime = String.format("%s.1508314Z", ViewUtils.formatIsoDate(time));
        lastTimestamp = startTime.substring(0, 13);

        StringBuilder builder = new StringBuilder();
        builder.append(String.format("Clientid=%s;datatype=airquality.1;",appliance.getEui64()))
                .append("startDate=")
                .append(startTime)
                .append(";endDate=")
                .append(endTimestamp);
        if(commandCallback == null) {
            commandCallback = new CommandCallback();
        }
        session.setCallback(commandCallback);
        session.setDeviceValue(builder.toString(), 4096);
    }

    private class DeviceStateListener implements AbstractDevice.DeviceListener {

        @Override
        public void onPortChanged(AbstractDevice aDevice, Command<?> port) {
            // Air or sensor port updates cancel the pending timeout check and report onLost;
            // device port updates report onStateChanged; other ports are ignored.
            if(port instanceof AirPort || port instanceof SensorPort) {
                if (pollHandler != null) pollHandler.cancelPoll();
                if (listener != null) listener.onLost();
            } else if(port instanceof com.philips.cdp.dicommclient.port.common.DevicePort) {
                if (listener != null) {
                    listener.onStateChanged();
                }
            }
        }

        @Override
        public void onNameChanged(AbstractDevice aDevice, String name) {
            //Update devices in the database
            store.updateDeviceName(name, aDevice.getEui64());

            if (listener != null) {
                listener.onNameChanged(name);
            }
        }
    }

    private class CommandCallback implements ResultCallback {

        @Override
        public void onResult(final int code, String result) {
            // Created for every reply, so a non-zero code still posts onResult with whatever type
            // and records an unparsed parser holds.
            final AirQualityHistoryParser parser = new AirQualityHistoryParser();

            if (code == 0) {
                AirLevelPalette brand = getBrand();
                // With no palette selected, the reply is dropped and the listener gets no result.
                if(brand == null) return;

                // Chooses the parser: the air quality series when the appliance uses that history,
                // device history for AirVibeControl, and general history otherwise.
                if(appliance.usesAirQualityHistory()) {
                    parser.parseIaqiSeries(result, lastTimestamp, brand);
                } else {
                    if(appliance instanceof AirVibeControl) {
                        parser.parseDeviceHistory(appliance, result, lastTimestamp, brand);
                    } else {
                        parser.parseHistory(appliance, result, lastTimestamp, brand);
                    }
                }

                // cache is null after release.
                if(cache != null && parser.records != null) {
                    cache.put(parser.dataType, parser.records);
                }
            }

            // pollHandler is null after release, so nothing is posted; otherwise onResult runs on
            // the handler's thread, not the callback's.
            if(pollHandler == null) return;

            pollHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) listener.onResult(code, parser.dataType, parser.records);
                }
            });
        }
    }

    private void registerListeners() {
        if(discoveryListener == null) {
            discoveryListener = new DiscoveryCallback();
        }
        session.setListener(discoveryListener);
    }

    private void unregisterListeners() {
        if (session != null) {
            if (discoveryListener != null) {
                session.removeListener(discoveryListener);
            }
        }
    }

    private class DiscoveryCallback implements ApplianceDiscoveryListener {

        @Override
        public void onDeviceLost(DICommAppliance device) {
            Log2.logVerbose("PhilipsControl", String.format("DEBUG---Philips-Discovery Lost listener - %s", device));

            // Acts only when the lost device is this appliance and reports itself disconnected;
            // the reported object replaces the field before it is unsubscribed and onDisconnected
            // fires.
            if (device.equals(appliance) && !device.isDeviceConnected()) {
                appliance = (ApplianceControl) device;
                appliance.unsubscribe();
                if (listener != null) {
                    listener.onDisconnected();
                }
            }
        }

        @Override
        public void onDeviceFound(DICommAppliance device) {

            Log2.logVerbose("PhilipsControl", String.format("DEBUG---Philips-Discovery Found listener - %s", device));
            // Found and updated events are handled the same way.
            onDeviceUpdated(device);
        }

        @Override
        public void onDeviceUpdated(DICommAppliance device) {

            Log2.logVerbose("PhilipsControl", String.format("DEBUG---Philips-Discovery Update listener - %s", device));

            if (device.equals(appliance)) {
                // A matching device replaces the stored reference and is subscribed again.
                appliance = (ApplianceControl) device;
                // Set subscribe
                appliance.subscribe();
            }
        }
    }

    private class PollHandler extends Handler {
        // Message 1 checks whether the device connected in time
        void cancelPoll() {
            removeMessages(1);
        }
        void schedulePoll() {
            // Message 1 is delivered after 10 × 1000 = 10,000 ms.
            sendEmptyMessageDelayed(1, 10 * 1000);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    // Times out when a listener remains and the appliance is missing, not
                    // connected or not available; a connected, available appliance triggers no
                    // callback.
                    if (listener != null && (appliance == null || !appliance.isConnected() || !appliance.isAvailable())) {
                        listener.onTimeout();
                    }

                    break;
            }
        }
    }
}
