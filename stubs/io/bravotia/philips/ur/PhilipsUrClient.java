package io.bravotia.philips.ur;

import android.content.Context;

import app.registration.SettingsStore;

import com.philips.cdp.registration.User;
import com.philips.platform.appinfra.AppInfra;
import com.philips.platform.pif.chi.datamodel.ConsentDefinition;

import java.util.ArrayList;

/**
 * Stand-in for the purifier maker's user registration (a sign-in service that can't be had): one
 * client per run, which accepts the products the app registers and forgets nothing it keeps. Nobody
 * is signed in to it.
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

    private final AppInfra appInfra = new AppInfra();

    public AppInfra getAppInfra() {
        return appInfra;
    }

    public ArrayList<ConsentDefinition> getConsentDefinitions() {
        return new ArrayList<>();
    }

    public boolean isLoggedIn() {
        return false;
    }

    /** The signed-in user: nobody. */
    public User getUser() {
        return null;
    }

    public String getUserId() {
        return null;
    }

    public String getAccessToken() {
        return null;
    }

    public void refresh() {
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
