package com.philips.dc1controller.api;

/**
 * Stand-in for the purifier cloud's reference to an app or an appliance.
 */
public class EntityReference {
    public final String provider;
    public final String id;
    public final String type;
    public final String credentials;

    public EntityReference(String provider, String id, String type, String credentials) {
        this.provider = provider;
        this.id = id;
        this.type = type;
        this.credentials = credentials;
    }
}
