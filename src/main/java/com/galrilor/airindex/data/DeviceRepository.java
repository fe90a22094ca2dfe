package com.galrilor.airindex.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The older screens' data source: what they ask of the backend and what they keep on the device.
 */
public class DeviceRepository {
    private static DeviceRepository instance;
    private final Context context;

    private DeviceRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceRepository getInstance(Context context) {
        if (instance == null) instance = new DeviceRepository(context);
        return instance;
    }

    /** Counts how often the user did each tracked thing. */
    public void saveBehaviour(String action) {
        SharedPreferences behaviours = context.getSharedPreferences("behaviours", Context.MODE_PRIVATE);
        behaviours.edit().putInt(action, behaviours.getInt(action, 0) + 1).apply();
    }
}
