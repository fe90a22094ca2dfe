package com.galrilor.airindex.bean;

import java.util.ArrayList;

/**
 * A series of readings for the older screens' chart: one list a pollutant, oldest first, the last
 * reading taken at time ("yyyy-MM-dd HH:mm" for hourly series, "yyyy-MM-dd" for daily ones).
 */
public class AirQualityData {
    public String time;
    public ArrayList aqiList;
    public ArrayList aqhiList;
    public ArrayList pm25List;
    public ArrayList pm10List;
    public ArrayList o3List;
    public ArrayList so2List;
    public ArrayList no2List;
    public ArrayList coList;
}
