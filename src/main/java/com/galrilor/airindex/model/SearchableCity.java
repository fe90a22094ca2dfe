package com.galrilor.airindex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A station of the older city list, which the picker finds by name as well.
 */
public class SearchableCity extends City {
    SearchableCity(JSONObject json, String category) throws JSONException {
        super(json, category);
    }
}
