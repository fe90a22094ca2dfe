package com.galrilor.airindex.bean;

import com.galrilor.airindex.model.AirIndex;
import com.galrilor.airindex.model.City;

/**
 * A city on the older rank page: its readings in the order of the page's tabs (index, PM2.5, PM10,
 * O3, SO2, NO2, CO), -1 where it has none.
 */
public class RankItem {
    public String displayName;
    public int firstTabValue = -1;
    public int secondTabValue = -1;
    public int thirdTabValue = -1;
    public int fourthTabValue = -1;
    public int fifthTabValue = -1;
    public int sixthTabValue = -1;
    public int seventhTabValue = -1;
    private final String name;

    public RankItem(City city, AirIndex readings) {
        name = city.getName();
        if (readings == null) return;
        firstTabValue = readings.aqi;
        secondTabValue = readings.pm25;
        thirdTabValue = readings.pm10;
        fourthTabValue = readings.o3;
        fifthTabValue = readings.so2;
        sixthTabValue = readings.no2;
        seventhTabValue = readings.co;
    }

    /** A city with its mean index over a period. */
    public RankItem(String name, int index) {
        this.name = name;
        displayName = name;
        firstTabValue = index;
    }

    public String getName() {
        return name;
    }

    /** The reading of a tab (1 to 7). */
    public int getValue(int type) {
        switch (type) {
            case 2: return secondTabValue;
            case 3: return thirdTabValue;
            case 4: return fourthTabValue;
            case 5: return fifthTabValue;
            case 6: return sixthTabValue;
            case 7: return seventhTabValue;
            default: return firstTabValue;
        }
    }
}
