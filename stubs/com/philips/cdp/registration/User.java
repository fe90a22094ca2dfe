package com.philips.cdp.registration;

/** Stand-in for a user of the purifier maker's user registration (a sign-in service). */
public class User {
    private final String janrainUUID;
    private final String accessToken;

    public User(String janrainUUID, String accessToken) {
        this.janrainUUID = janrainUUID;
        this.accessToken = accessToken;
    }

    public String getJanrainUUID() {
        return janrainUUID;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
