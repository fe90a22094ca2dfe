package io.bravotia.philips.model;

/**
 * One backend environment: its region code ("UK", "CN"), which is also the KPS setting, and its
 * name ("Testing", "Staging", "Production", ...), kept as the backend URL setting; plus the keys
 * of its cloud.
 */
public class BackendConfig {
    public final String regionCode;
    public final String backendUrl;
    public String primaryKey;
    public String secondaryKey;
    public String tertiaryKey;

    public BackendConfig(String regionCode, String backendUrl) {
        this.regionCode = regionCode;
        this.backendUrl = backendUrl;
    }

    public String getRegion() {
        return regionCode;
    }

    public String getKpsConfig() {
        return regionCode;
    }

    public String getName() {
        return backendUrl;
    }

    /** The purifier cloud of the China region does not serve the voice assistant. */
    public boolean isAlexaSupported() {
        return !"CN".equalsIgnoreCase(regionCode);
    }
}
