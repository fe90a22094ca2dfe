package com.galrilor.airindex.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A device brand of the app config ("brands" of the appliance section, see AppConfig): its key, names,
 * links, art and the device models it makes.
 */
public class BrandBean {
	/** The brand's key ("philips", ...), which AppConfig maps brands by. */
	public String key;
	public String id;
	public String name;
	public String url;
	public String purchaseUrl;
	/** The brand's help and support page. */
	public String supportUrl;
	public String privacyPolicyUrl;
	public String termsUrl;
	public String logoUrl;
	public String smallLogoUrl;
	public String appIconUrl;
	public String iconUrl;
	public String icon;
	public ArrayList<DeviceModelBean> models;

	public BrandBean(JSONObject json) {
		if (json == null) return;

		key = json.optString("key");
		id = json.optString("id", key);
		name = json.optString("name");
		url = json.optString("url");
		purchaseUrl = json.optString("purchase_url");
		supportUrl = json.optString("support_url");
		privacyPolicyUrl = json.optString("privacy_url");
		termsUrl = json.optString("terms_url");
		logoUrl = json.optString("logo_url");
		smallLogoUrl = json.optString("small_logo_url");
		appIconUrl = json.optString("app_icon_url");
		iconUrl = json.optString("icon_url");
		icon = json.optString("icon");
		JSONArray array = json.optJSONArray("models");
		if (array != null) {
			models = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				models.add(new DeviceModelBean(array.optJSONObject(i)));
			}
		}
	}
}
