package com.galrilor.airindex.base;

import com.galrilor.airindex.R;

import java.text.DateFormatSymbols;

/**
 * How the older weather screen shows a reading: colours by temperature, weekday names, wind icons.
 */
public class WeatherStyler {
    private static final WeatherStyler instance = new WeatherStyler();

    public static WeatherStyler getInstance() {
        return instance;
    }

    /** A colour from cold blue to hot red, in steps of ten degrees Celsius. */
    public int getTempColor(int celsius) {
        if (celsius < 0) return 0xFF1E88E5;
        if (celsius < 10) return 0xFF00897B;
        if (celsius < 20) return 0xFF43A047;
        if (celsius < 30) return 0xFFFB8C00;
        return 0xFFE53935;
    }

    /** The short name of a Calendar day of the week (1 is Sunday). */
    public String getWeekday(int dayOfWeek) {
        return new DateFormatSymbols().getShortWeekdays()[dayOfWeek];
    }

    /** The large wind icon; calm air has none (0). */
    public int getWindIconId(double speed) {
        return speed > 0 ? R.drawable.weather_summary_wind : 0;
    }

    /** The wind icon of a list row. */
    public int getListWindIconId(double speed) {
        return R.drawable.weather_summary_wind;
    }
}
