package com.galrilor.airindex.bulletin;

import com.galrilor.airindex.bean.Bulletin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.api.BaseResponse;

/**
 * A city's latest bulletin and the ones before it from the backend, newest first, and its live alerts.
 */
public class BulletinItem extends BaseResponse {
    private final ArrayList<Bulletin> bulletins = new ArrayList<>();
    private final ArrayList<String> alerts = new ArrayList<>();
    private Bulletin latest;

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        if (json.has("latest")) latest = new Bulletin(json.getJSONObject("latest"));
        JSONArray list = json.optJSONArray("bulletins");
        for (int i = 0; list != null && i < list.length(); i++) bulletins.add(new Bulletin(list.getJSONObject(i)));
        JSONArray live = json.optJSONArray("alerts");
        for (int i = 0; live != null && i < live.length(); i++) alerts.add(live.getString(i));
        status = SUCCESS;
    }

    /** Whether the backend answered with a bulletin. */
    public boolean isAvailable() {
        return isSuccess() && latest != null;
    }

    public Bulletin getLatest() {
        return latest;
    }

    public ArrayList<Bulletin> getBulletins() {
        return bulletins;
    }

    public ArrayList<String> getAlerts() {
        return alerts;
    }
}
