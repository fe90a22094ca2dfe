/*
 * SettingsStore that answers with fixed per-region maps keyed "CN" and "default"; each call builds
 * a new HashMap. The store and put methods discard their input, and isEmpty always reports data
 * present.
 */
package com.galrilor.airindex.philips;

import com.galrilor.airindex.App;

import app.registration.SettingsStore;

import java.util.HashMap;

public class PhilipsCredentialsProvider implements SettingsStore {

    @Override
    public boolean hasData() {
        // True only when the app version equals one of the two listed strings. Every other version
        // reports no data.
        final String version = App.Companion.getInstance().getVersion();
        return "4.2.1".equals(version) || "4.2.2".equals(version);
    }

    @Override
    public HashMap<String, String> getPrimaryMap() {
        HashMap<String,String> map = new HashMap<>();
        map.put("CN","YOUR_CN_CLIENT_SECRET");
        map.put("default","YOUR_CLIENT_SECRET");
        return map;
    }

    @Override
    public HashMap<String, String> getSecondaryMap() {
        HashMap<String,String> map = new HashMap<>();
        map.put("CN","YOUR_CN_CLIENT_ID");
        map.put("default","YOUR_CLIENT_ID");
        return map;
    }

    /**
     * Per-region base addresses for the user registration service, selected by the same "CN" and
     * "default" keys as the other maps.
     */
    @Override
    public HashMap<String, String> getTertiaryMap() {
        HashMap<String,String> map = new HashMap<>();
        map.put("CN","https://user-registration-assembly-production.cn1.philips-healthsuite.com.cn");
        map.put("default","https://user-registration-assembly-production.eu-west.philips-healthsuite.com");
        return map;
    }

    @Override
    public HashMap<String, String> getRawMap() {
        HashMap<String,String> map = new HashMap<>();
        map.put("CN","YOUR_APP_ID");
        map.put("default","YOUR_APP_ID");
        return map;
    }

    @Override
    public void storeData(String key, String value) {

    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void putEntry(String key, String value) {

    }
}
