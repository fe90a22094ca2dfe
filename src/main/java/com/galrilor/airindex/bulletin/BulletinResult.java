package com.galrilor.airindex.bulletin;

import java.util.ArrayList;

/**
 * The cards the bulletin task adds to the older main screen, and the key of what they show.
 */
public class BulletinResult {
    private final ArrayList cards = new ArrayList();
    private final String deviceKey;

    BulletinResult(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public ArrayList getCards() {
        return cards;
    }

    public boolean isValid() {
        return !cards.isEmpty();
    }

    public String getDeviceKey() {
        return deviceKey;
    }
}
