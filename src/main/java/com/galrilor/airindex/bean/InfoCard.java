/*
 * Builds an AdviceCard from JSON: its kind, icon, color, title, description and action address.
 */
package com.galrilor.airindex.bean;

import android.graphics.Color;
import android.text.TextUtils;

import com.galrilor.airindex.App;

import ads.DrawableLookup;
import io.bravotia.philips.model.AdviceCard;
import app.util2.ViewUtils;

import org.json.JSONObject;

public class InfoCard extends AdviceCard {
    public InfoCard() {
        super();
    }

    public InfoCard(JSONObject json) {
        this();
        if(json == null) return;
        this.kind = json.optString("kind");
        this.iconAddress = ViewUtils.optStringOrNull(json, "icon_address");
        String icon = ViewUtils.optStringOrNull(json, "icon");
        // The icon name is resolved to a drawable id through the app's resources and stored
        // lowercased. An empty or missing icon leaves iconRes and iconName unchanged.
        if(!TextUtils.isEmpty(icon)) {
            App app = App.Companion.getInstance();
            this.iconRes = DrawableLookup.getDrawableId(app.getResources(), icon);
            this.iconName = icon.toLowerCase();
        }
        String color = ViewUtils.optStringOrNull(json, "color");
        // Color.parseColor accepts #RRGGBB, #AARRGGBB and some color names. It throws
        // IllegalArgumentException for anything else, which ends the constructor.
        if(color != null) this.color = Color.parseColor(color);
        this.title = json.optString("title");
        this.description = json.optString("description");
        // Precondition: the JSON contains an action object.
        JSONObject action = json.optJSONObject("action");
        String type = ViewUtils.optStringOrNull(action, "type");
        this.actionAddress = action.optString("address");
    }
}
