/*
 * Parses one air-quality detail response into place, latest readings, bulletins and chart
 * indicators, or copies the same fields from a DashboardBean. parse reads the "latest" object
 * twice: once through LatestBean, whose readings are split into two lists, and once for its
 * bulletins array. A JSONException from a malformed structure leaves the method before status is
 * set to SUCCESS.
 */
package com.galrilor.airindex.bean;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import app.api.BaseResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirQualityDetail extends BaseResponse {
    /**
     * Stays null when the response has no "place" object.
     */
    public PlaceBean place;
    @Nullable
    public LatestBean latest;
    @Nullable
    public ArrayList<BulletinBean> bulletins;
    @Nullable
    public ChartData pollen;
    @Nullable
    public ChartData index;
    @Nullable
    public ArrayList<ReadingBean> primaryReadings;
    @Nullable
    public ArrayList<ReadingBean> secondaryReadings;
    @Nullable
    public ArrayList<WeatherBean> forecast;

    /**
     * 解析公告
     */
    private void parseBulletins(JSONArray jsonArray) throws JSONException{
        // bulletins stays null for a missing or empty array, never an empty list.
        if (jsonArray == null) return;
        int length = jsonArray.length();
        if (length == 0) return;
        bulletins = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            JSONObject bulletinJson = jsonArray.getJSONObject(i);
            BulletinBean bulletin = new BulletinBean(bulletinJson);
            bulletins.add(bulletin);
        }
    }

    /**
     * 解析空气指数
     */
    private void parseIndicators(JSONArray jsonArray) throws JSONException {
        // Every entry becomes a ChartData, but only the pollen and index kinds are kept. A later
        // match overwrites an earlier one, so with two index entries the last wins.
        if (jsonArray == null) return;
        int length = jsonArray.length();
        if(length == 0) return;
        for (int i = 0; i < length; i++) {
            JSONObject indicatorJson = jsonArray.getJSONObject(i);
            ChartData indicator = new ChartData(indicatorJson);
            // kind is checked before type, so an entry with kind "pollen" goes to pollen even when
            // its type is "index".
            if ("pollen".equals(indicator.kind)) {
                pollen = indicator;
            } else if ("index".equals(indicator.type)) {
                index = indicator;
            }
        }
    }

    /**
     * 分类污染数据
     */
    private void splitReadings(LatestBean latestBean){
        // latest is assigned before the null check, so a null argument also clears the field.
        this.latest = latestBean;
        if(latestBean == null) return;
        ArrayList<ReadingBean> list = latestBean.readings;
        if(list == null) return;
        // Lists are created lazily. Readings [A allergy, B, C] give primary [A] and secondary [B,
        // C], and a group with no match stays null.
        for (ReadingBean item : list) {
            if(item.isAllergy()) {
                if(primaryReadings == null) primaryReadings = new ArrayList<>();
                primaryReadings.add(item);
            } else {
                if(secondaryReadings == null) secondaryReadings = new ArrayList<>();
                secondaryReadings.add(item);
            }
        }
    }

    @Override
    public void parse(String response) throws JSONException {
        JSONObject result = new JSONObject(response);
        JSONObject placeJson = result.optJSONObject("place");
        if(placeJson != null) {
            place = new PlaceBean(placeJson);
        }
        JSONObject latest = result.optJSONObject("latest");
        if(latest != null) {
            LatestBean item = new LatestBean(latest);
            splitReadings(item);
            // Bulletins come from the raw "latest" JSON, not from the LatestBean built above.
            parseBulletins(latest.optJSONArray("bulletins"));
        }
        //解析空气指数
        JSONArray jsonArray = result.optJSONArray("forecast");
        // parse never fills forecast; only copyFrom assigns it.
        parseIndicators(jsonArray);
        // Reached only when every JSON step above succeeded.
        this.status = SUCCESS;
    }

    /**
     * Assigns references, so this object and item share the same lists; fields map by position,
     * for example recentReadings to primaryReadings.
     */
    public void copyFrom(DashboardBean item){
        if(item == null) return;
        this.place = item.place;
        this.latest = item.latest;
        this.bulletins = item.bulletins;
        this.pollen = item.pollen;
        this.index = item.airIndex;
        this.primaryReadings = item.recentReadings;
        this.secondaryReadings = item.readings;
        this.forecast = item.dailyForecasts;
    }
}
