package com.galrilor.airindex.bean;

import org.json.JSONObject;

/**
 * A device brand of the app config ("brands" of the appliance section, see AppConfig).
 */
public class BrandBean {
	/** The brand's key ("philips", ...), which AppConfig maps brands by. */
	public String brandKey;
	public String id;
	public String name;

	public BrandBean(JSONObject json) {
		if (json == null) return;

		brandKey = json.optString("key");
		id = json.optString("id", brandKey);
		name = json.optString("name");
	}

	public String getKey() {
		return brandKey;
	}
}
