package com.galrilor.airindex.utils;

/**
 * The older screens' names of places: the backend's city list is asked in the app's language, so
 * its names are already the ones to show.
 */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();

    public static ConfigManager getInstance() {
        return instance;
    }

    public String getDisplayName(String name) {
        return name;
    }
}
