package com.galrilor.airindex.bulletin;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

import app.api.BravoTiaApiClient;

/**
 * The older main screen's bulletins: each city's from the backend.
 */
public class DeviceRepository {
    private final Context context;

    private DeviceRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DeviceRepository getInstance(Context context) {
        return new DeviceRepository(context);
    }

    /** An empty result for the cards on screen; its key is the day and the layout. */
    public BulletinResult buildResult(ArrayList cards, boolean phoneLayout) {
        return new BulletinResult(String.format("%tF|%s|%s", System.currentTimeMillis(), cards.size(), phoneLayout));
    }

    /** The city's bulletins; null when the backend has none for it. */
    public BulletinItem findBulletinItem(String cityNameEn) {
        BulletinItem item = BravoTiaApiClient.getInstance(context).fetchBulletins(Uri.encode(cityNameEn));
        return item.isAvailable() ? item : null;
    }
}
