/*
 * Implements the SDK's SessionConfig callbacks on top of the app's AirDatabase and the App
 * singleton. Login state and the user id come from App.getSecondaryConfig, while getUser reads the
 * account stored in the database, so the two can disagree. Cloud devices and locally found
 * appliances are both stored as DeviceBean rows, but with different type numbers. Backend keys are
 * chosen by region and backend name.
 */
package com.galrilor.airindex.philips;

import com.galrilor.airindex.App;
import com.galrilor.airindex.bean.AccountBean;
import com.galrilor.airindex.bean.DeviceBean;
import com.philips.cdp.dicommclient.networknode.NetworkNode;

import app.cloud.CloudDevice;
import app.db.AirDatabase;
import app.philips.devicedisplay.DeviceDisplayHelper;
import app.util2.ViewUtils;
import appliance.AbstractDevice;
import io.bravotia.philips.model.BackendConfig;
import io.bravotia.philips.model.PhilipsDevice;
import io.bravotia.philips.model.PhilipsUser;
import io.bravotia.philips.model.SessionConfig;

import java.util.ArrayList;

public class PhilipsDeviceBridge implements SessionConfig {

    private App app;

    private AirDatabase deviceStore;

    public PhilipsDeviceBridge() {
        app = App.Companion.getInstance();
        deviceStore = AirDatabase.getInstance(app);
    }

    @Override
    public void setDeviceName(String id, String name) {
        deviceStore.updateDeviceName(id, name);
    }

    @Override
    public String getUserKey() {
        AccountBean account = app.getSecondaryConfig();
        if (account == null) {
            return String.format("", app.getApiToken());
        } else {
            String userId = account.userId;
            // Logged-in users are keyed by their account user id with a fixed prefix.
            return String.format("PHILIPS:%s", userId);
        }
    }

    @Override
    public void removeDevice(String id) {
        deviceStore.deleteDevice(id);
    }

    @Override
    public void removeAllDevices() {
        deviceStore.deleteDevicesOfType6();
    }

    @Override
    public PhilipsUser getUser() {
        // Reads the stored account row, not the App config that isLoggedIn checks.
        AccountBean bean = deviceStore.getAccountM();
        if (bean == null) {
            return null;
        } else {
            return bean.toCredentials();
        }
    }

    @Override
    public boolean isLoggedIn() {
        AccountBean account = app.getSecondaryConfig();
        return account != null;
    }

    @Override
    public void setUser(PhilipsUser user) {
        AccountBean account = new AccountBean();
        account.setCredentials(user);
        deviceStore.saveUser(account);
    }

    @Override
    public PhilipsDevice getDevice(String id) {
        return deviceStore.getDeviceInfo(id);
    }

    @Override
    public void setAccessToken(String token) {
        deviceStore.updateAccessToken(token);
    }

    @Override
    public String getUserId() {
        AccountBean account = app.getSecondaryConfig();
        return account == null ? null : account.userId;
    }

    @Override
    public void setDevicePair(String id, int pairId) {
        deviceStore.updateDevicePair(id, pairId);
    }

    @Override
    public void addCloudDevice(CloudDevice device) {
        App app = App.Companion.getInstance();
        DeviceBean deviceData = new DeviceBean();
        deviceData.applyBrand(app.getBrand("philips"));
        deviceData.priority = device.priority;
        deviceData.deviceId = device.deviceId;
        deviceData.name = device.name;
        deviceData.homeSsid = device.homeSsid;
        // Cloud devices get type 6, while addAppliance uses 2 or 4, so the two sources can be told
        // apart in the store.
        deviceData.type = 6;
        deviceData.modelId = device.modelId;
        deviceData.modelNumber = device.modelNumber;
        deviceData.notes = device.notes;
        deviceData.idfv = app.getApiToken();
        // Copies the brand name set by applyBrand above, so applyBrand must run first.
        deviceData.displayBrandModel = deviceData.brandName;
        deviceStore.addDevice(deviceData);
    }

    @Override
    public void updateCloudDevice(CloudDevice device) {
        deviceStore.updateDeviceInfo(device);
    }

    @Override
    public boolean hasDevice(String id) {
        return deviceStore.hasDevice(id);
    }

    @Override
    public void addAppliance(AbstractDevice device) {
        App app = App.Companion.getInstance();
        NetworkNode netNode = device.getNetworkNode();
        DeviceBean deviceData = new DeviceBean();
        deviceData.applyBrand(app.getBrand("philips"));
        deviceData.deviceId = netNode.getCppId();
        deviceData.homeSsid = netNode.getNetworkSsid();
        deviceData.name = device.getName();
        // A null pin fails the "".equals check, so it is stored as type 2, the same as a device
        // with a pin.
        String pinCode = device.getNetworkNode().getPin();
        // devices without a pin code get a different type
        if ("".equals(pinCode))
            deviceData.type = 4;
        else
            deviceData.type = 2;
        deviceData.modelNumber = device.getDeviceType();
        deviceData.modelId = device.getModelId();
        deviceData.idfv = app.getApiToken();
        deviceData.displayBrandModel = deviceData.brandName;
        deviceStore.addDevice(deviceData);
    }

    @Override
    public BackendConfig getBackendConfig() {
        String regionCode = app.getRegionCode();
        String backendUrl = app.getBackendUrl();
        BackendConfig config = new BackendConfig(regionCode, backendUrl);
        if (DeviceDisplayHelper.isChinaRegion(regionCode)) {
            // In the China region the primary key does not depend on the backend, and only the
            // other two keys vary.
            config.primaryKey = ViewUtils.getValue("");
            if ("Development".equals(backendUrl)) {
                config.secondaryKey = ViewUtils.getValue("");
                config.tertiaryKey = ViewUtils.getValue("");
            }
            else if ("Testing".equals(backendUrl)) {
                config.secondaryKey = ViewUtils.getValue("");
                config.tertiaryKey = ViewUtils.getValue("");
            }
            else if ("Staging".equals(backendUrl)) {
                config.secondaryKey = ViewUtils.getValue("");
                config.tertiaryKey = ViewUtils.getValue("");
            }
            else {
                config.secondaryKey = ViewUtils.getValue("");
                config.tertiaryKey = ViewUtils.getValue("");
            }
        }
        else if ("Development".equals(backendUrl)) {
            config.primaryKey = ViewUtils.getValue("");
            config.secondaryKey = ViewUtils.getValue("");
            config.tertiaryKey = ViewUtils.getValue("");
        }
        else if ("Testing".equals(backendUrl)) {
            config.primaryKey = ViewUtils.getValue("");
            config.secondaryKey = ViewUtils.getValue("");
            config.tertiaryKey = ViewUtils.getValue("");
        }
        else if ("Staging".equals(backendUrl)) {
            config.primaryKey = ViewUtils.getValue("");
            config.secondaryKey = ViewUtils.getValue("");
            config.tertiaryKey = ViewUtils.getValue("");
        }
        else {
            config.primaryKey = ViewUtils.getValue("");
            config.secondaryKey = ViewUtils.getValue("");
            config.tertiaryKey = ViewUtils.getValue("");
        }
        return config;
    }

    @Override
    public ArrayList<CloudDevice> getCloudDevices() {
        return deviceStore.getDeviceInfos();
    }
}
