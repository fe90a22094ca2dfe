/*
 * Describes a saved subscription to a place or a device, read from a database row or turned into a
 * request JSON object. type selects both what id means and which keys toJson writes.
 */
package com.galrilor.airindex.bean;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceSubscription  {
    /**
     * type 1:PLACE, 其他:DEVICE
     */
    public int type = 1;
    /**地区Id / 设备ID*/
    public String id;
    /**
     * 地区名称
     */
    public String name;
    /** 设备key */
    public String deviceAccessKey;
    /**是否订阅*/
    public boolean subscribed;

    public PlaceSubscription() {
    }

    /***
     * 收藏的对象转为json
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        // type 1 sends only place_id; any other value sends device_id together with
        // device_access_key.
        if(1 == this.type) {
            obj.put("place_id", this.id);
        }else {
            obj.put("device_id", this.id);
            obj.put("device_access_key", this.deviceAccessKey);
        }
        return obj;
    }

    public PlaceSubscription(JSONObject json) {
        String key = json.optString("key");
        int threshold_level = json.optInt("threshold_level");
        String direction = json.optString("direction");
    }

    /**
     * 数据库读取的数据
     */
    public PlaceSubscription(Cursor cursor) {
        // A null cursor leaves all defaults, including type 1.
        if(cursor == null) return;
        this.id = cursor.getString(cursor.getColumnIndex("PLACE_ID"));
        this.name = cursor.getString(cursor.getColumnIndex("NAME"));
        String subscription = cursor.getString(cursor.getColumnIndex("SUBSCRIPTION"));
        // Only the exact text "Y" counts as subscribed; null or anything else is false.
        this.subscribed = "Y".equals(subscription);
    }
}
