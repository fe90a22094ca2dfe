/*
 * Keeps one DeviceDetail per device key for the process, seeded from the database's type-1 devices
 * when the single instance is first built. Lookups scan the list by deviceKey and append a new
 * detail on a miss, so later calls with the same key return the same object with its listeners and
 * loaded state. The listener methods fan out to every detail, starting or cancelling its fetches.
 */
package app.appliance;

import android.content.Context;
import android.text.TextUtils;

import app.db.AirDatabase;

import com.galrilor.airindex.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class DeviceRegistry {

    private static DeviceRegistry instance;

    private AirDatabase db;
    private ArrayList<DeviceDetail> details = new ArrayList<>();

    private DeviceDetail addDetail(DeviceBean device) {
        DeviceDetail detail = new DeviceDetail(device);
        details.add(detail);
        return detail;
    }

    private DeviceRegistry(Context context){
        this.db = AirDatabase.getInstance(context);
        loadDevices();
    }

    /**
     * Created on the first call; the context passed on later calls is ignored.
     */
    public static DeviceRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceRegistry(context);
        }
        return instance;
    }

    private void loadDevices() {
        List<DeviceBean> devices = db.getType1Devices();
        for (DeviceBean device : devices) {
            addDetail(device);
        }
    }

    /**
     * Loaded details fetch again through refresh; for the rest startLoad starts only idle ones, so
     * a detail already loading is left to finish and will notify this listener as well.
     */
    public void addListenerAndRefresh(DeviceDetail.DeviceListener listener) {
        for (DeviceDetail detail : details) {
            detail.addListener(listener);
            if (detail.isLoaded()) {
                detail.refresh();
            } else {
                detail.startLoad();
            }
        }
    }

    public void addListenerToAll(DeviceDetail.DeviceListener listener) {
        for (DeviceDetail detail : details) {
            detail.addListener(listener);
            detail.startLoad();
        }
    }

    /**
     * Cancels every detail's tasks and resets each to idle, even when other listeners are still
     * attached.
     */
    public void removeListenerFromAll(DeviceDetail.DeviceListener listener) {
        for (DeviceDetail detail : details) {
            detail.removeListener(listener);
            detail.cancelTasks();
        }
    }

    public DeviceDetail getDetail(DeviceBean device) {
        return findOrAdd(device);
    }

    /**
     * On a miss the device comes from the database, or else a bare DeviceBean holding only the
     * key, and the new detail is added to the list.
     */
    public DeviceDetail findByKey(String key) {
        for (DeviceDetail detail : details) {
            if (TextUtils.equals(detail.deviceKey, key)) {
                return detail;
            }
        }
        DeviceBean device = db.getDevice(key);
        if (device == null) {
            device = new DeviceBean();
            device.deviceId = key;
        }
        return addDetail(device);
    }

    public DeviceDetail findOrAdd(DeviceBean device) {
        // A null device returns null instead of adding an entry.
        if (device == null) return null;
        for (DeviceDetail detail : details) {
            if (TextUtils.equals(detail.deviceKey, device.deviceId)) {
                return detail;
            }
        }
        return addDetail(device);
    }
}
