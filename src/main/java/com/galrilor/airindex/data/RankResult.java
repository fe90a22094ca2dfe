package com.galrilor.airindex.data;

import com.galrilor.airindex.bean.RankItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.api.BaseResponse;

/**
 * The older rank page's periods from the backend: the cities by their mean index over the last
 * month (the place list) and the last year (the device list), cleanest first.
 */
public class RankResult extends BaseResponse {
    private final ArrayList<RankItem> placeList = new ArrayList<>();
    private final ArrayList<RankItem> deviceList = new ArrayList<>();

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        read(json.getJSONArray("month"), placeList);
        read(json.getJSONArray("year"), deviceList);
        status = SUCCESS;
    }

    private static void read(JSONArray items, ArrayList<RankItem> list) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            list.add(new RankItem(item.getString("name"), item.getInt("index")));
        }
        list.sort((a, b) -> Integer.compare(a.firstTabValue, b.firstTabValue));
    }

    public ArrayList<RankItem> getPlaceList() {
        return placeList;
    }

    public ArrayList<RankItem> getDeviceList() {
        return deviceList;
    }
}
