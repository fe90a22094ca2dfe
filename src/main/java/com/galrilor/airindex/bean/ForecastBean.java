/*
 * Holds one forecast series: unit, interval, type, kind, name, and the level points parsed from
 * the JSON "data" array. Parcelling carries only the five strings, in the order writeToParcel
 * writes them, so dataPoints is null in any copy rebuilt from a Parcel.
 */
package com.galrilor.airindex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 预报数据
 */

public class ForecastBean implements Parcelable {
    public String unit;
    public String interval;
    public String type;
    public String kind;
    public String name;
    /**
     * Null when the JSON had no "data" array or an empty one, so readers must check for null and
     * not just for an empty list.
     */
    public ArrayList<LevelDescription> dataPoints;

    public ForecastBean() {}

    /**
     * jsonObject is used without a null check; optString gives "" for any missing string key.
     */
    public ForecastBean(JSONObject jsonObject) {
        unit = jsonObject.optString("unit");
        interval = jsonObject.optString("interval");
        type = jsonObject.optString("type");
        kind = jsonObject.optString("kind");
        name = jsonObject.optString("name");

        JSONArray data = jsonObject.optJSONArray("data");
        if (data!=null) {
            int len = data.length();
            if (len > 0) {
                // The list is created only when there is at least one entry.
                dataPoints = new ArrayList<>();
                for (int i=0; i<len; i++) {
                    // A non-object entry yields null, which still gives a point.
                    JSONObject obj = data.optJSONObject(i);
                    LevelDescription dp = LevelDescription.fromJson(obj);
                    dataPoints.add(dp);
                }
            }
        }
    }

    /**
     * Reads the strings in writeToParcel order; dataPoints is not restored.
     */
    protected ForecastBean(Parcel in) {
        unit = in.readString();
        interval = in.readString();
        type = in.readString();
        kind = in.readString();
        name = in.readString();
    }

    public static final Creator<ForecastBean> CREATOR = new Creator<ForecastBean>() {
        @Override
        public ForecastBean createFromParcel(Parcel in) {
            return new ForecastBean(in);
        }

        @Override
        public ForecastBean[] newArray(int size) {
            return new ForecastBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(unit);
        dest.writeString(interval);
        dest.writeString(type);
        dest.writeString(kind);
        dest.writeString(name);
    }
}
