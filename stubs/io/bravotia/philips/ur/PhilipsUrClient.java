package io.bravotia.philips.ur;

import android.content.Context;

import app.registration.SettingsStore;

import com.philips.cdp.registration.User;
import com.philips.platform.appinfra.AppInfra;
import com.philips.platform.pif.chi.datamodel.ConsentDefinition;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for the purifier maker's user registration (a sign-in service that can't be had): one
 * client per run, which accepts the products the app registers. The user signed in on its sign-in
 * screen (URInterface) stays signed in for the run, as the service keeps it, until logout.
 */
public class PhilipsUrClient {
    private static PhilipsUrClient instance;
    private static User user;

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

    /** Signs a user in, with an id and a token made for this sign-in. */
    public static void signIn() {
        user = new User(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public User getUser() {
        return user;
    }

    public String getUserId() {
        return user == null ? null : user.getJanrainUUID();
    }

    public String getAccessToken() {
        return user == null ? null : user.getAccessToken();
    }

    public void refresh() {
    }

    public void registerDevice(String deviceId, String model) {
    }

    public void logout() {
        user = null;
    }

    public void clear() {
    }

    public void release() {
        instance = null;
    }
}
