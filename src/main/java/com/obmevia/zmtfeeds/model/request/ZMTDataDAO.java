/*
 * String key-value cache for request results, kept in the private SharedPreferences file
 * zmtfeedssdk_data. getInstance lazily creates one shared instance from the first context passed;
 * setObject writes and commits one string per key, getObject reads it back, and clear removes
 * every entry.
 */
package com.obmevia.zmtfeeds.model.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 请求返回的数据Preference存储模型
 */
public class ZMTDataDAO {

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    private static ZMTDataDAO mInstance;
    private SharedPreferences preference;
    private SharedPreferences.Editor editor;

    @SuppressLint("CommitPrefEdits")
    public ZMTDataDAO(Context context) {
        preference = context.getSharedPreferences("zmtfeedssdk_data", Context.MODE_PRIVATE);
        editor = preference.edit();
    }

    public static ZMTDataDAO getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ZMTDataDAO(context);
        }
        return mInstance;
    }

//-----------------------------------------------------------------------------------------------
//  公有方法
//-----------------------------------------------------------------------------------------------

    public void clear() {
        editor.clear();
        editor.commit();
    }

    public String getObject(String key) {
        // Returns an empty string rather than null for an absent key, so a caller cannot tell a
        // missing key from a stored empty value.
        return preference.getString(key, "");
    }

    public void setObject(String key, String object) {
        editor.putString(key, object);
        editor.commit();
    }
}
