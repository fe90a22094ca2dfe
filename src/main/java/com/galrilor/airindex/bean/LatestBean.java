/*
 * Holds the latest readings and weather for one place, parsed from JSON and passed in a Parcel.
 * The lookup methods scan readings in list order and return the first match, or null or false when
 * the list is null. The JSON constructor also builds updateTimeText, a display string for the
 * update time.
 */
package com.galrilor.airindex.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.util2.ViewUtils;

import com.galrilor.airindex.App;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LatestBean implements Parcelable {
    public ArrayList<ReadingBean> readings;
    public WeatherBean weather;
    public Date updateTime;// 数据更新时间

    public String updateTimeText;

    public LatestBean() {
    }

    public ReadingBean findIndexReading() {
        if (readings == null)
            return null;

        for (ReadingBean r : readings) {
            if ("index".equals(r.type))
                return r;
        }

        return null;
    }

    public ReadingBean findAllergyReading() {
        if (readings == null)
            return null;

        for (ReadingBean r : readings) {
            if ("allergy".equals(r.type))
                return r;
        }

        return null;
    }


    public ReadingBean getReading(int index) {
        if (ViewUtils.isIndexOutOfRange(readings, index))
            return null;
        return readings.get(index);
    }

    /*
     * 用于参数的类别或名称获取“”Reading
     */
    public ReadingBean findReading(String paramet) {
        // Each reading is checked by name first, then by type, so the earliest reading that
        // matches either way wins. A type match on the second reading beats a name match on the
        // fifth.
        if (readings == null)
            return null;

        for (ReadingBean r : readings) {
            if (TextUtils.equals(paramet, r.name))
                return r;

            if (TextUtils.equals(paramet, r.type))
                return r;
        }
        return null;
    }

    public boolean hasAllergyReading() {
        if (readings == null)
            return false;

        for (ReadingBean r : readings) {
            if ("allergy".equals(r.type))
                return true;
        }
        return false;
    }

    /**
     * Readings of type index count here as well.
     */
    public boolean hasPollutantReading() {
        if (readings == null)
            return false;

        for (ReadingBean r : readings) {
            if ("pollutant".equals(r.type) || "index".equals(r.type))
                return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.readings);
        dest.writeParcelable(this.weather, flags);
        dest.writeSerializable(this.updateTime);
    }

    /**
     * Parsing stops early when readings is missing or empty, leaving readings, weather and
     * updateTime null. Weather and time are read only after at least one reading has been parsed.
     */
    public LatestBean(JSONObject json) {
        if (json == null)
            return;

        try {
            JSONArray readingsJson = json.optJSONArray("readings");
            if (readingsJson == null)
                return;

            int length = readingsJson.length();
            if (length < 1)
                return;

            readings = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                // getJSONObject throws on an element that is not an object. The catch below then
                // keeps the readings added so far and skips weather and time.
                ReadingBean reading = new ReadingBean(readingsJson.getJSONObject(i));
                readings.add(reading);
            }

            JSONObject weatherJson = json.optJSONObject("weather");
            if (weatherJson != null) {
                weather = new WeatherBean(weatherJson);
            }

            // When no update time is parsed, the method returns here and updateTimeText stays
            // null.
            updateTime = ViewUtils.parseDate(ViewUtils.optJsonString(json, "update_time"), 0);

            if (updateTime == null)
                return;

            // A time from today shows only the clock time. Any other day shows a medium date with
            // a short time in the default locale.
            if (DateUtils.isToday(updateTime.getTime())) {
                Context app = App.Companion.getInstance();
                updateTimeText = DateUtils.formatDateTime(app, updateTime.getTime(), DateUtils.FORMAT_SHOW_TIME);
            } else {
                DateFormat dateInstance = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                updateTimeText = dateInstance.format(updateTime);
            }

        } catch (Exception e) {
            // Any failure is only logged, so the bean may be left partly filled.
            e.printStackTrace();
        }
    }

    protected LatestBean(Parcel in) {
        this.readings = in.createTypedArrayList(ReadingBean.CREATOR);
        this.weather = in.readParcelable(WeatherBean.class.getClassLoader());
        this.updateTime = (Date) in.readSerializable();
    }

    public static final Creator<LatestBean> CREATOR = new Creator<LatestBean>() {
        @Override
        public LatestBean createFromParcel(Parcel source) {
            return new LatestBean(source);
        }

        @Override
        public LatestBean[] newArray(int size) {
            return new LatestBean[size];
        }
    };
}
