package com.galrilor.airindex.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrilor.airindex.App;
import com.galrilor.airindex.bean.AccountBean;
import com.galrilor.airindex.bean.AppConfig;
import com.galrilor.airindex.bean.FIInterstitialAd;
import com.galrilor.airindex.card.PlaceEntry;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * What the older screens keep on the device: the user's place cards, in their order.
 */
public class AppDataStore {
    private final SharedPreferences store;

    private AppDataStore(Context context) {
        store = context.getApplicationContext().getSharedPreferences("older_cards", Context.MODE_PRIVATE);
    }

    /** A view on the store of the given app; it holds nothing of its own. */
    public static AppDataStore getInstance(Context context) {
        return new AppDataStore(context);
    }

    public ArrayList getPlaceEntries() {
        ArrayList entries = new ArrayList();
        try {
            JSONArray list = new JSONArray(store.getString("place_entries", "[]"));
            for (int i = 0; i < list.length(); i++) entries.add(new PlaceEntry(list.getJSONObject(i)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entries;
    }

    public void savePlaceEntries(ArrayList entries) {
        JSONArray list = new JSONArray();
        try {
            for (Object entry : entries) list.put(((PlaceEntry) entry).toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        store.edit().putString("place_entries", list.toString()).apply();
    }

    /** The signed-in user, null for none. */
    public AccountBean getUser() {
        return App.getInstance().getIndexConfig();
    }

    /** The splash poster of the app's configuration, null for none. */
    public FIInterstitialAd getSplashAd() {
        return AppConfig.getInstance().splashAd;
    }

    /** Adds the cards after the ones kept already. */
    public void addCards(ArrayList cards) {
        ArrayList entries = getPlaceEntries();
        entries.addAll(cards);
        savePlaceEntries(entries);
    }
}
