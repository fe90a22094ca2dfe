/*
 * Extends PHAirReading with several ways to build readings: factories for placeholder PM1, PM10,
 * PM2.5 and gas readings, a JSON constructor for server data, and Parcelable support. The
 * factories pull localized names and units from the App instance, so they need the application
 * object to exist. The JSON constructor assigns fields in sequence inside one try block, so a
 * failure partway leaves the earlier fields set and the rest at their defaults. writeToParcel and
 * the Parcel constructor move the same eight fields in the same order.
 */
package com.galrilor.airindex.bean;

import android.app.Application;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;

import io.bravotia.philips.model.PHAirReading;

import org.json.JSONObject;

import app.util2.ViewUtils;

public class ReadingBean extends PHAirReading {

    /**
     * Builds a placeholder reading with value "--" and a not-applicable level text until real data
     * replaces it. Kind and type are both pm1.
     */
    public static ReadingBean createPm1() {
        Application context = App.Companion.getInstance();
        ReadingBean bean = new ReadingBean();
        bean.kind = "pm1";
        bean.type = "pm1";
        bean.unit = context.getString(R.string.unit_ugm3_text);
        bean.name = context.getString(R.string.pm1);
        bean.levelTextRes = R.string.not_applicable;
        bean.value = "--";
        return bean;
    }

    public static ReadingBean createPm10() {
        Application context = App.Companion.getInstance();
        ReadingBean bean = new ReadingBean();
        bean.kind = "pm10";
        bean.type = "pm10";
        bean.unit = context.getString(R.string.unit_ugm3_text);
        bean.name = context.getString(R.string.pm10);
        bean.levelTextRes = R.string.not_applicable;
        bean.value = "--";
        return bean;
    }

    /**
     * Like the other factories, this one sets value to the placeholder.
     */
    public static ReadingBean createPm25() {
        Application context = App.Companion.getInstance();
        ReadingBean bean = new ReadingBean();
        bean.kind = "pm25";
        bean.type = "pm25";
        bean.unit = context.getString(R.string.unit_ugm3_text);
        bean.name = context.getString(R.string.pm25);
        bean.levelTextRes = R.string.not_applicable;
        bean.value = "--";
        return bean;
    }

    /**
     * Unlike the PM factories, kind and type differ here (microcube_tvoc versus tvoc), and unit is
     * never assigned.
     */
    public static ReadingBean createTvoc() {
        final ReadingBean tvoc = new ReadingBean();
        tvoc.kind = "microcube_tvoc";
        tvoc.type = "tvoc";
        tvoc.name = App.Companion.getInstance().getString(R.string.Philips_Gas);
        tvoc.levelTextRes = R.string.not_applicable;
        tvoc.value = "--";
        return tvoc;
    }


    public ReadingBean() {

    }

    /**
     * Only type is compared; kind plays no part.
     */
    public boolean isAllergy() {
        return "allergy".equals(this.type);
    }


    public static final Parcelable.Creator<ReadingBean> CREATOR = new Parcelable.Creator<ReadingBean>() {
        public ReadingBean createFromParcel(Parcel source) {
            return new ReadingBean(source);
        }

        public ReadingBean[] newArray(int size) {
            return new ReadingBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.kind);
        dest.writeString(this.name);
        dest.writeString(this.value);
        dest.writeString(this.level);
        dest.writeFloat(this.ratio);
        dest.writeInt(this.color);
        dest.writeString(this.unit);
    }

    public ReadingBean(JSONObject data) {
        this();
        // The no-argument constructor runs first, so a null object leaves every field at its
        // default.
        if (data == null) return;
        final String unit;
        try {
            name = data.optString("name");
            type = data.optString("type");
            kind = data.optString("kind");
            unit = ViewUtils.getString(data, "unit");
            this.unit = unit;
            ViewUtils.getString(data, "allergens");
            value = data.optString("value");
            level = data.optString("level");
            final String color = ViewUtils.getString(data, "color");
            // color is parsed only when non-empty and otherwise keeps its default. A string that
            // parseColor rejects throws, is caught below, and skips the ratio assignment.
            if (!TextUtils.isEmpty(color)) {
                this.color = Color.parseColor(color);
            }
            final String ratio = data.optString("ratio");
            this.ratio = ViewUtils.parseFloat(ratio);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    protected ReadingBean(Parcel in) {
        this.type = in.readString();
        this.kind = in.readString();
        this.name = in.readString();
        this.value = in.readString();
        this.level = in.readString();
        this.ratio = in.readFloat();
        this.color = in.readInt();
        this.unit = in.readString();
    }
}
