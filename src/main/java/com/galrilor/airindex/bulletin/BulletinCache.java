package com.galrilor.airindex.bulletin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the last bulletins the older main screen showed (by their key).
 */
public class BulletinCache {
    private final SharedPreferences store;

    private BulletinCache(Context context) {
        store = context.getApplicationContext().getSharedPreferences("older_bulletins", Context.MODE_PRIVATE);
    }

    public static BulletinCache getInstance(Context context) {
        return new BulletinCache(context);
    }

    public void save(String key) {
        store.edit().putString("shown", key).apply();
    }
}
