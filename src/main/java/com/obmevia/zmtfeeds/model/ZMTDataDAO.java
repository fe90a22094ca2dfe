/*
 * Process-wide string key-value store backed by a private SharedPreferences file. getInstance
 * lazily creates one instance with double-checked locking, and later calls ignore the Context they
 * pass. Every write or clear is followed by commit.
 */
package com.obmevia.zmtfeeds.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class ZMTDataDAO {
    /**
     * 写入/读取数据的编辑器
     */
    private SharedPreferences.Editor editor;
    /**
     * 存储数据的SharedPreferences
     */
    private SharedPreferences preference;
    private static ZMTDataDAO mInstance;

    /**
     * One editor is opened here and reused for every later write; commit writes synchronously, and
     * its success flag is ignored.
     */
    @SuppressLint("CommitPrefEdits")
    public ZMTDataDAO(Context context) {
        preference = context.getSharedPreferences("zmtfeedssdk_zmtdatadao", Context.MODE_PRIVATE);
        editor = preference.edit();
    }

    public static ZMTDataDAO getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ZMTDataDAO.class) {
                if (mInstance == null) {
                    mInstance = new ZMTDataDAO(context);
                }
            }
        }
        return mInstance;
    }

    public void clear() {
        // Removes every key in this preferences file, not just those set through this class.
        editor.clear();
        editor.commit();
    }

    public String getObject(String key) {
        // A missing key reads as an empty string, not null.
        return preference.getString(key, "");
    }

    public void setObject(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

}
