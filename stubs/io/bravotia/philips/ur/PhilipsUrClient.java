package io.bravotia.philips.ur;

import android.content.Context;

import app.registration.SettingsStore;

/**
 * Stand-in for the purifier maker's user registration (a sign-in service that can't be had): one
 * client per run, which accepts the products the app registers and forgets nothing it keeps.
 */
public class PhilipsUrClient {
    private static PhilipsUrClient instance;

    private PhilipsUrClient() {
    }

    public static PhilipsUrClient create(Context context, SettingsStore settings) {
        if (instance == null) instance = new PhilipsUrClient();
        return instance;
    }

    public static PhilipsUrClient getInstance() {
        return instance;
    }

    public void registerDevice(String deviceId, String model) {
    }

    public void logout() {
    }

    public void clear() {
    }

    public void release() {
        instance = null;
    }
}
