package com.galrilor.airindex.bulletin;

import com.galrilor.airindex.bean.Bulletin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.api.BaseResponse;

/**
 * A city's bulletins from the backend, newest first, and its live alerts.
 */
public class BulletinItem extends BaseResponse {
    private final ArrayList<Bulletin> bulletins = new ArrayList<>();
    private final ArrayList<String> alerts = new ArrayList<>();

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        JSONArray list = json.optJSONArray("bulletins");
        for (int i = 0; list != null && i < list.length(); i++) bulletins.add(new Bulletin(list.getJSONObject(i)));
        JSONArray live = json.optJSONArray("alerts");
        for (int i = 0; live != null && i < live.length(); i++) alerts.add(live.getString(i));
        status = SUCCESS;
    }

    /** Whether the backend answered with bulletins. */
    public boolean isAvailable() {
        return isSuccess() && !bulletins.isEmpty();
    }

    public Bulletin getLatest() {
        return bulletins.isEmpty() ? null : bulletins.get(0);
    }

    public ArrayList<Bulletin> getBulletins() {
        return bulletins;
    }

    public ArrayList<String> getAlerts() {
        return alerts;
    }
}
