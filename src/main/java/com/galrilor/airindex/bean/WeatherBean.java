/*
 * Holds one weather observation or forecast read from JSON, with temperatures kept in Celsius and
 * Fahrenheit side by side. The temperature, high, low and wind getters format in metric or
 * imperial units depending on isMetric, which reads the app's auto-locate setting; the temperature
 * formatters return N/A for the -1000 marker. The value getters pass the Celsius readings to
 * DisplayUtils.aqiColor. Parcel writing and reading move thirteen fields in the same order, with
 * the Date sent as a Serializable.
 */
package com.galrilor.airindex.bean;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ads.DisplayUtils;
import app.util2.ViewUtils;

public class WeatherBean implements Parcelable {
    public String weather;
    public String icon;
    public int tempC;
    private int tempF;
    private int highC;
    private int highF;
    private int lowC;
    private int lowF;
    public int windDegrees;
    public int windKph;
    public int precipChance;
    public String humidity;
    public Date time;

    public WeatherBean() {

    }

    public WeatherBean(JSONObject data) throws JSONException {
        if (data == null) return;
        windDegrees = data.optInt("wind_degrees");
        // windKph falls back to -1 when the key is absent, unlike the other ints, which fall back
        // to 0.
        windKph = data.optInt("wind_kph", -1);
        // pop is read only when present and not JSON null; otherwise precipChance stays 0, so
        // getPrecipText shows 0%. A non-numeric pop makes getInt throw, and the constructor passes
        // that on.
        if (!data.isNull("pop")) precipChance = data.getInt("pop");
        humidity = data.optString("humidity");
        final String strtime = ViewUtils.getString(data, "time");
        time = ViewUtils.parseDate(strtime, 0);
        icon = data.optString("icon");
        // isNull is true for both an absent key and an explicit null, and either case becomes N/A.
        if (data.isNull("weather")) weather = "N/A";
        else weather = data.optString("weather");

        // -1000 marks a missing temperature
        tempC = data.optInt("temp_c", -1000);
        highC = data.optInt("high", -1000);
        lowC = data.optInt("low", -1000);
        // The Fahrenheit copies are computed once here by DisplayUtils.toFahrenheit and are not
        // recomputed if the Celsius fields change later.
        tempF = DisplayUtils.toFahrenheit(tempC);
        highF = DisplayUtils.toFahrenheit(highC);
        lowF = DisplayUtils.toFahrenheit(lowC);

        if (!data.isNull("visibility_km")) {
            String visibility=data.getString("visibility_km");
        }

        if (!data.isNull("relative_humidity")) {
            String relative_humidity=data.getString("relative_humidity");
        }
    }

    /**
     * Returns N/A when res is null or the value is the -1000 marker; otherwise it fills the
     * Celsius format string with the number.
     */
    private String formatCelsius(Resources res, int celsius) {
        if (res == null || celsius == -1000) return "N/A";
        else return res.getString(R.string.temperature_format_celsius, celsius);
    }

    private String formatFahrenheit(Resources res, int fahrenheit) {
        if (res==null || fahrenheit == -1000) return "N/A";
        else return res.getString(R.string.temperature_format_fahrenheit, fahrenheit);
    }

    private boolean isMetric() {
        App aqi = App.Companion.getInstance();
        return aqi.isAutoLocate();
    }

    /**
     * For example, a precipChance of 40 gives "40%".
     */
    public String getPrecipText() {
        return precipChance + "%";
    }

    public String getTemperature(Resources res) {
        if (isMetric()) {
            return formatCelsius(res, tempC);
        } else {
            return formatFahrenheit(res, tempF);
        }
    }

    /**
     * Unlike the temperature getters, this needs a non-null res. The imperial branch converts with
     * DisplayUtils.kmToMiles.
     */
    public String getWindSpeed(Resources res) {
        if (isMetric()) {
            return res.getString(R.string.windspeed_format_metric, windKph);
        } else {
            return res.getString(R.string.windspeed_format_imperial, DisplayUtils.kmToMiles(windKph));
        }
    }

    public String getHigh(Resources res) {
        if (isMetric()) {
            return formatCelsius(res, highC);
        } else {
            return formatFahrenheit(res, highF);
        }
    }

    /**
     * Passes the Celsius high to DisplayUtils.aqiColor and returns its result; a missing high
     * reaches it as -1000.
     */
    public int getHighValue() {
        return DisplayUtils.aqiColor(highC);
    }

    /**
     * Null or empty humidity gives "0". A trailing percent sign triggers replaceAll, which strips
     * every percent sign, so "65%" becomes "65".
     */
    public String getHumidityValue() {
        if (TextUtils.isEmpty(humidity)) {
            return "0";
        } else {
            if (humidity.endsWith("%")) {
                return humidity.replaceAll("%", "");
            } else {
                return humidity;
            }
        }
    }

    public String getLow(Resources res) {
        if (isMetric()) {
            return formatCelsius(res, lowC);
        } else {
            return formatFahrenheit(res, lowF);
        }
    }

    public int getLowValue() {
        return DisplayUtils.aqiColor(lowC);
    }

    public int getTemperatureValue() {
        return DisplayUtils.aqiColor(tempC);
    }



    public static final Parcelable.Creator<WeatherBean> CREATOR = new Parcelable.Creator<WeatherBean>() {
        public WeatherBean createFromParcel(Parcel source) {
            return new WeatherBean(source);
        }

        public WeatherBean[] newArray(int size) {
            return new WeatherBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.weather);
        dest.writeString(this.icon);
        dest.writeInt(this.tempC);
        dest.writeInt(this.tempF);
        dest.writeInt(this.highC);
        dest.writeInt(this.highF);
        dest.writeInt(this.lowC);
        dest.writeInt(this.lowF);
        dest.writeString(this.humidity);
        dest.writeInt(this.windDegrees);
        dest.writeInt(this.windKph);
        dest.writeInt(this.precipChance);
        dest.writeSerializable(this.time);
    }

    protected WeatherBean(Parcel in) {
        this.weather = in.readString();
        this.icon = in.readString();
        this.tempC = in.readInt();
        this.tempF = in.readInt();
        this.highC = in.readInt();
        this.highF = in.readInt();
        this.lowC = in.readInt();
        this.lowF = in.readInt();
        this.humidity = in.readString();
        this.windDegrees = in.readInt();
        this.windKph = in.readInt();
        this.precipChance = in.readInt();
        this.time = (Date) in.readSerializable();
    }
}
