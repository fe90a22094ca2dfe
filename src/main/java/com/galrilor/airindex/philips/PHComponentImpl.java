/*
 * Supplies the device-display module's AppContext with app-level values: preferences, locale,
 * region, resources and device metadata. Locale and region are read from the App singleton on
 * every call. getDeviceInfo reads metadata from the local AirDatabase, and findDeviceInfo fills
 * that database by querying the remote API and saving what comes back.
 */
package com.galrilor.airindex.philips;

import android.content.res.Resources;

import com.galrilor.airindex.App;
import com.galrilor.airindex.bean.DeviceMetaBean;

import app.api.BravoTiaApiClient;
import app.db.AirDatabase;
import app.db.Preferences;
import app.philips.devicedisplay.AppContext;
import appliance.AbstractDevice;
import appliance.BaseAppliance;
import appliance.Device;
import io.bravotia.philips.model.DeviceInfo;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PHComponentImpl implements AppContext {

    private App app;
    private Resources resources;
    private ArrayList<String> deviceTypes;
    private AirDatabase deviceStore;

    /**
     * Needs the App singleton to exist at construction. Resources and the database handle are
     * captured once here.
     */
    public PHComponentImpl() {
        this.app = App.Companion.getInstance();
        this.resources = app.getResources();
        this.deviceStore = AirDatabase.getInstance(app);
    }

    @Override
    public String getDeviceProperty(String key) {
        return Preferences.getInstance().getString(key);
    }

    @Override
    public DeviceInfo getDeviceInfo(String deviceId) {
        return deviceStore.getDeviceMeta(deviceId);
    }

    @Override
    public Locale getLocale() {
        return this.app.getAppLocale();
    }

    @Override
    public ArrayList<String> getSupportedProducts() {
        // The list is built on the first call and then reused, so every caller gets the same
        // mutable list.
        if (deviceTypes == null) {
            deviceTypes = new ArrayList<String>() {{
                add("AirPurifier");
                add("AirVibe");
            }};
        }
        return deviceTypes;
    }

    @Override
    public String getRegionCode() {
        return this.app.getRegionCode();
    }

    @Override
    public boolean isCloudEnabled() {
        return app.isAutoLocate();
    }

    @Override
    public Resources getAppResources() {
        return resources;
    }

    @Override
    public DeviceInfo findDeviceInfo(Device device) {
        try {
            JSONObject request = new JSONObject();
            request.put("brand", "philips");
            request.put("device_id", device.getEui64());
            request.put("model_name", device.getModelId());
            request.put("model_family", device.getAlias());
            request.put("wifi_version", device.getWifiVersion());
            request.put("firmware_version", device.getSwVersion());
            request.put("mac_address", device.getMacAddress());
            // The platform entry depends on the device's class, checked in this order. A device
            // that is neither type is sent with no platform key.
            if (device instanceof AbstractDevice) {
                request.put("philips_platform", "murata");
            } else if (device instanceof BaseAppliance) {
                request.put("philips_platform", "belderix");
            }
            // A non-null result is saved under its own device ID, the key that getDeviceInfo reads
            // from.
            DeviceMetaBean deviceMeta = BravoTiaApiClient.getInstance(this.app).fetchDeviceMeta(request).meta;
            if (deviceMeta != null) {
                deviceStore.saveDeviceMeta(deviceMeta.deviceId, deviceMeta.rawJson);
            }
            return deviceMeta;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
