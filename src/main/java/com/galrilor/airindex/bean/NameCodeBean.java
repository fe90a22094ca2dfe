/*
 * Holds a code and name pair, set directly or read from JSON. A null JSON object leaves both
 * fields null.
 */
package com.galrilor.airindex.bean;

import org.json.JSONObject;

public class NameCodeBean {
	public String code;
	public String name;

	public NameCodeBean() {
	}

	public NameCodeBean(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public NameCodeBean(JSONObject json) {
		if (json == null) return;

		code = json.optString("code");
		name = json.optString("name");
	}
}
