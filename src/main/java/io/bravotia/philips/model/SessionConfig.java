package io.bravotia.philips.model;

import java.util.ArrayList;

import app.cloud.CloudDevice;
import appliance.AbstractDevice;

/**
 * Where the purifier layer keeps its account and devices: the signed-in user and token, the
 * backend it talks to, and the purifiers the app stores.
 */
public interface SessionConfig {
    PhilipsUser getUser();

    void setUser(PhilipsUser user);

    boolean isLoggedIn();

    String getUserId();

    String getUserKey();

    void setAccessToken(String token);

    BackendConfig getBackendConfig();

    PhilipsDevice getDevice(String id);

    boolean hasDevice(String id);

    ArrayList<CloudDevice> getCloudDevices();

    void addCloudDevice(CloudDevice device);

    void updateCloudDevice(CloudDevice device);

    void addAppliance(AbstractDevice device);

    void setDeviceName(String id, String name);

    void setDevicePair(String id, int pairId);

    void removeDevice(String id);

    void removeAllDevices();
}
