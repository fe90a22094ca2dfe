/*
 * Lazily created singleton that wires the SDK's device, appliance, cloud session and user
 * registration managers to one shared PhilipsDeviceBridge and component. Each getter returns an
 * SDK instance that already exists and creates one only when none is present.
 */
package com.galrilor.airindex.philips;

import android.app.Application;
import android.content.Context;

import com.galrilor.airindex.App;

import app.cloud.ApplianceManager;
import app.cloud.CloudSession;
import app.philips.devicedisplay.AppLog;
import app.philips.devicedisplay.DeviceDisplayHelper;
import appliance.BaseAppliance;
import appliance.Device;
import appliance2.DeviceManager;
import io.bravotia.philips.ur.PhilipsUrClient;

public class PhilipsServiceManager {

    private static PhilipsServiceManager instance;

    private boolean cnRegion = false;

    private PHComponentImpl component;

    private PhilipsDeviceBridge deviceBridge;

    private PhilipsCredentialsProvider credentialsProvider;

    private PhilipsUrClient userRegistration;

    private PhilipsServiceManager() {
        // Creating the bridge here means every manager started through this object shares the same
        // bridge instance.
        AppLog.configure(false, true);
        deviceBridge = new PhilipsDeviceBridge();
        component = new PHComponentImpl();
    }

    public static final PhilipsServiceManager getInstance() {
        if (instance == null) {
            instance = new PhilipsServiceManager();
        }
        return instance;
    }

    /**
     * Checks the appliance manager first and then the device manager, returning null for a null id
     * or when neither has the device.
     */
    public Device findDeviceById(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        ApplianceManager applianceManager = ApplianceManager.getExistingInstance();
        if (applianceManager != null) {
            BaseAppliance appliance = applianceManager.getDevice(deviceId);
            if (appliance != null) {
                return appliance;
            }
        }
        DeviceManager deviceManager = DeviceManager.getInstance();
        return deviceManager == null ? null : deviceManager.getDeviceById(deviceId);
    }

    public DeviceManager initHandler(Context context) {
        // The region is checked only when no DeviceManager exists yet, so later region changes do
        // not switch the configuration, and cnRegion keeps the value from that first check.
        DeviceManager deviceHandler = DeviceManager.getInstance();
        if (deviceHandler == null) {
            String regionCode = App.Companion.getInstance().getRegionCode();
            cnRegion = DeviceDisplayHelper.isChinaRegion(regionCode);
            if (cnRegion) {
                // Both region configurations read the App settings when constructed here.
                deviceHandler = DeviceManager.initialize(
                        context, new AltRegionConfig(), deviceBridge, component);
            } else {
                deviceHandler = DeviceManager.initialize(
                        context, new StandardRegionConfig(), deviceBridge, component);
            }
        }
        return deviceHandler;
    }

    public ApplianceManager getApplianceManager(Context context) {
        ApplianceManager appliances = ApplianceManager.getExistingInstance();
        if (appliances == null) {
            // Passes the same bridge and component used for the DeviceManager.
            appliances = ApplianceManager.getInstance(context, deviceBridge, component);
        }
        return appliances;
    }

    public CloudSession getCloudSession(Application app) {
        CloudSession session = CloudSession.getInstance();
        if (session == null) {
            session = CloudSession.create(app, deviceBridge);
        }
        return session;
    }

    public PhilipsUrClient getUserRegistration(Context context) {
        // The provider and client are created once. The context passed on later calls is ignored.
        if (credentialsProvider == null) {
            credentialsProvider = new PhilipsCredentialsProvider();
        }
        if (userRegistration == null) {
            userRegistration = PhilipsUrClient.create(context, credentialsProvider);
        }
        return userRegistration;
    }
}
