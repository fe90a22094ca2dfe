/*
 * Holds one pollutant reading: type, kind, name, value, level, unit, ratio and colour. It can be
 * built from JSON, from a type, kind and name, or from factory methods that fill placeholder text
 * from app string resources. Parcelling writes eight fields in a fixed order that the Parcel
 * constructor reads back the same way. Equality and hashing look only at type and kind, so two
 * readings with different values but the same type and kind count as duplicates in sets and as the
 * same map key.
 */
package com.galrilor.airindex.bean;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.text.TextUtils;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;

import io.bravotia.philips.model.PHAirReading;

import java.util.Objects;

import org.json.JSONObject;

import app.util2.ViewUtils;

/**
 * 单个污染物传感器数据，包括类型、名称、数值、颜色、等级
 */
public class AirReading extends PHAirReading {

    public AirReading() {
    }

    public AirReading(String type, String kind, String name) {
        this.type = type;
        this.kind = kind;
        this.name = name;
    }

    public AirReading(JSONObject jsonObject) {
        // A null object leaves every field at its default.
        if (jsonObject==null) {
            return;
        }
        this.name = jsonObject.optString("name");
        this.type = jsonObject.optString("type");
        this.kind = jsonObject.optString("kind");
        this.unit = ViewUtils.getString(jsonObject, "unit");
        this.allergens = ViewUtils.getString(jsonObject, "allergens");
        this.value = jsonObject.optString("value");
        this.level = jsonObject.optString("level");

        String color = ViewUtils.getString(jsonObject, "color");
        // Colour is parsed only when present, so a missing key keeps the default; Color.parseColor
        // throws IllegalArgumentException on a string it cannot parse.
        if (!TextUtils.isEmpty(color))
            this.color = Color.parseColor(color);
        // optString yields an empty string for a missing key, so ViewUtils.parseFloat gets ""
        // rather than null.
        this.ratio = ViewUtils.parseFloat(jsonObject.optString("ratio"));
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. allergens and levelTextRes are
     * not in the parcel, so they keep their defaults here.
     */
    protected AirReading(Parcel in) {
        this.type = in.readString();
        this.kind = in.readString();
        this.name = in.readString();
        this.value = in.readString();
        this.level = in.readString();
        this.ratio = in.readFloat();
        this.color = in.readInt();
        this.unit = in.readString();
    }

    public static final Creator<AirReading> CREATOR = new Creator<AirReading>() {
        @Override
        public AirReading createFromParcel(Parcel in) {
            return new AirReading(in);
        }

        @Override
        public AirReading[] newArray(int size) {
            return new AirReading[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each field must be written at the same position the Parcel constructor reads it, and a
        // new field has to be added to both at matching spots.
        dest.writeString(this.type);
        dest.writeString(this.kind);
        dest.writeString(this.name);
        dest.writeString(this.value);
        dest.writeString(this.level);
        dest.writeFloat(this.ratio);
        dest.writeInt(this.color);
        dest.writeString(this.unit);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals an AirReading.
        if (o==null || getClass() != o.getClass()) return false;
        AirReading that = (AirReading) o;
        // Only type and kind decide equality; value, level and the other fields are ignored.
        if (!Objects.equals(type, that.type)) return false;
        return Objects.equals(kind, that.kind);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only type and kind, with null counting as 0: for type "pm25"
        // and kind "pm25" with hash h, the result is 31*h + h.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (kind != null ? kind.hashCode() : 0);
        return result;
    }


    public boolean isAllergy() {
        // Calling equals on the literal returns false for a null type instead of throwing.
        return "allergy".equals(this.type);
    }

    public static AirReading createPm1Reading() {
        // The application instance must already exist, since the unit and name strings are loaded
        // from it.
        Context context = App.Companion.getInstance();

        AirReading item = new AirReading();
        item.kind = "pm1";
        item.type = "pm1";
        item.unit = context.getString(R.string.unit_ugm3_text);
        item.name = context.getString(R.string.pm1);
        item.levelTextRes = R.string.not_applicable;
        // "--" is the placeholder shown until a real value arrives.
        item.value = "--";
        return item;
    }

    public static AirReading createPm10Reading() {
        Context context = App.Companion.getInstance();

        AirReading item = new AirReading();
        item.kind = "pm10";
        item.type = "pm10";
        item.unit = context.getString(R.string.unit_ugm3_text);
        item.name = context.getString(R.string.pm10);
        item.levelTextRes = R.string.not_applicable;
        item.value = "--";
        return item;
    }

    public static AirReading createPm25Reading() {
        Context context = App.Companion.getInstance();

        AirReading item = new AirReading();
        item.kind = "pm25";
        item.type = "pm25";
        item.unit = context.getString(R.string.unit_ugm3_text);
        item.name = context.getString(R.string.pm25);
        item.levelTextRes = R.string.not_applicable;
        return item;
    }

    public static AirReading createTvocReading() {
        AirReading item = new AirReading();
        // Here kind and type differ, and equality needs both to match; no unit is set.
        item.kind = "microcube_tvoc";
        item.type = "tvoc";
        item.name = App.Companion.getInstance().getString(R.string.Philips_Gas);
        item.levelTextRes = R.string.not_applicable;
        item.value = "--";
        return item;
    }
}
