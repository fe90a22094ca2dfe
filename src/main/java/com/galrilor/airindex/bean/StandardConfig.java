/*
 * A process-wide singleton holding the air-level palette for every standard, keyed by standard
 * name in the order the server sent them. isLocalOnly tries to fill it from the request cache
 * stored under storageKey. parse fills it from a fresh response and writes that response to the
 * cache only when parsing succeeded. Both routes go through parseStandards, which sets the
 * inherited status.
 */
package com.galrilor.airindex.bean;

import android.text.TextUtils;

import com.galrilor.airindex.App;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.BaseResponse;
import app.db.AirDatabase;

public class StandardConfig extends BaseResponse {

	public static String storageKey = "standard";

	private static StandardConfig instance;
	public LinkedHashMap<String, AirLevelPalette> standards;

	private StandardConfig() {
		standards = new LinkedHashMap<>();
	}

	/**
	 * The instance is created on the first call, and later calls return the same object.
	 */
	public static StandardConfig getInstance() {
		if (instance == null) {
			instance = new StandardConfig();
		}
		return instance;
	}

	@Override
	public boolean isLocalOnly() {
		// try to get standard data from db storage
		try {
			AirDatabase db = AirDatabase.getInstance(App.Companion.getInstance());
			String temp = db.getRequestCache(storageKey);
			if (!TextUtils.isEmpty(temp)) {
				return parseStandards(new JSONObject(temp));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void parse(String result) throws JSONException {
		// try to parse as JSONObject
		JSONObject json = new JSONObject(result);
		boolean success = parseStandards(json);

		// saving the response to database for later use
		if (success) {
			AirDatabase db = AirDatabase.getInstance(App.Companion.getInstance());
			db.saveRequestCache(storageKey, result);
		}
	}

	/**
	 * Entries are added without clearing the map, so re-parsing overwrites matching keys in place
	 * and keeps the others. Each palette receives its key, its string value and the whole
	 * response. A missing standards object sets PARSE_ERROR and returns false.
	 */
	public boolean parseStandards(JSONObject json) {
		try {

			// parse standards
			JSONObject standardsData = json.optJSONObject("standards");
			if (standardsData == null) {
				status = PARSE_ERROR;
				return false;
			}
			Iterator<String> iterator = standardsData.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String info = standardsData.getString(key);
				AirLevelPalette entry = new AirLevelPalette(key, info, json);
				standards.put(key, entry);
			}

			status = SUCCESS;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			status = PARSE_ERROR;
			return false;
		}
	}
}
