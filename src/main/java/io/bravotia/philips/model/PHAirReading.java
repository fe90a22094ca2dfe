package io.bravotia.philips.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.galrilor.airindex.R;

/**
 * One air reading (PM2.5, humidity, TVOC, ...) as the reading views show it: its kind and type, the
 * display name, value text, level, unit, level colour and the ratio of the value on its scale.
 */
public class PHAirReading implements Parcelable {
    public String type;
    public String kind;
    public String name;
    public String value;
    public String level;
    public String unit;
    public String allergens;
    public float ratio;
    public int color;
    /** The string resource of the level text, used while there is no level from data. */
    public int levelTextRes;
    /** Opens the reading's explanation; null when it has none. */
    public String detailKey;
    /** The history series of the reading. */
    public String trendKey;

    public PHAirReading() {
    }

    /** Reads the fields in the order writeToParcel writes them. */
    protected PHAirReading(Parcel in) {
        type = in.readString();
        kind = in.readString();
        name = in.readString();
        value = in.readString();
        level = in.readString();
        ratio = in.readFloat();
        color = in.readInt();
        unit = in.readString();
        allergens = in.readString();
        levelTextRes = in.readInt();
        detailKey = in.readString();
        trendKey = in.readString();
    }

    public static final Creator<PHAirReading> CREATOR = new Creator<PHAirReading>() {
        @Override
        public PHAirReading createFromParcel(Parcel in) {
            return new PHAirReading(in);
        }

        @Override
        public PHAirReading[] newArray(int size) {
            return new PHAirReading[size];
        }
    };

    private static PHAirReading create(String kind, String name, String unit) {
        PHAirReading reading = new PHAirReading();
        reading.kind = kind;
        reading.type = kind;
        reading.name = name;
        reading.unit = unit;
        reading.value = "--";
        reading.levelTextRes = R.string.not_applicable;
        reading.detailKey = kind;
        reading.trendKey = kind;
        return reading;
    }

    /** The purifier's indoor allergen index, under the purifier's key, as its history is kept. */
    public static PHAirReading createPrimary(Resources res) {
        return create("iaql", res.getString(R.string.indoor_allergen_index), null);
    }

    /** The purifier's PM2.5 reading, beside the index. */
    public static PHAirReading createSecondary(Resources res) {
        return createPm25Reading(res);
    }

    public static PHAirReading createPm25Reading(Resources res) {
        return create("pm25", res.getString(R.string.pm25), res.getString(R.string.unit_ugm3_text));
    }

    public static PHAirReading createCo2Reading(Resources res) {
        return create("co2", res.getString(R.string.co2_text), "ppm");
    }

    public static PHAirReading createHumidityReading(Resources res) {
        return create("rh", res.getString(R.string.humidity), res.getString(R.string.unit_percent_text));
    }

    public static PHAirReading createTemperatureReading(Resources res, boolean celsius) {
        return create("temp", res.getString(R.string.temperature),
                res.getString(celsius ? R.string.unit_celsius_text : R.string.unit_fahrenheit_text));
    }

    public static PHAirReading createTvocReading(Resources res) {
        return create("tvoc", res.getString(R.string.Philips_Gas), null);
    }

    public static PHAirReading createIndoorAirReading(Resources res) {
        return create("aqi", res.getString(R.string.indoor_air_quality), null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(kind);
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(level);
        dest.writeFloat(ratio);
        dest.writeInt(color);
        dest.writeString(unit);
        dest.writeString(allergens);
        dest.writeInt(levelTextRes);
        dest.writeString(detailKey);
        dest.writeString(trendKey);
    }
}
