package com.philips.dc1controller;

/**
 * Stand-in for the purifier cloud controller's configuration, which the app gives per region.
 */
public abstract class KpsConfiguration {
    public abstract String getCountryCode();

    public abstract String getLanguage();

    public abstract String getPackageName();

    public abstract int getMaxDevices();

    public abstract int getProtocolVersion();

    public abstract int getDefaultMode();

    public abstract String getEndpointUrl();

    public abstract String getPrimaryKey();

    public abstract String getSecondaryKey();

    public abstract String getTertiaryKey();

    public abstract String getTokenKey();

    public abstract String getServiceKey();
}
