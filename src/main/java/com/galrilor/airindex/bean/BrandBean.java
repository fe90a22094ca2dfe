package com.galrilor.airindex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A device brand of the app config ("brands" of the appliance section, see AppConfig): its key, names,
 * links, art and the device models it makes.
 */
public class BrandBean implements Parcelable {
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

	protected BrandBean(Parcel in) {
		key = in.readString();
		id = in.readString();
		name = in.readString();
		url = in.readString();
		purchaseUrl = in.readString();
		supportUrl = in.readString();
		privacyPolicyUrl = in.readString();
		termsUrl = in.readString();
		logoUrl = in.readString();
		smallLogoUrl = in.readString();
		appIconUrl = in.readString();
		iconUrl = in.readString();
		icon = in.readString();
		models = in.createTypedArrayList(DeviceModelBean.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(url);
		dest.writeString(purchaseUrl);
		dest.writeString(supportUrl);
		dest.writeString(privacyPolicyUrl);
		dest.writeString(termsUrl);
		dest.writeString(logoUrl);
		dest.writeString(smallLogoUrl);
		dest.writeString(appIconUrl);
		dest.writeString(iconUrl);
		dest.writeString(icon);
		dest.writeTypedList(models);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<BrandBean> CREATOR = new Creator<BrandBean>() {
		@Override
		public BrandBean createFromParcel(Parcel in) {
			return new BrandBean(in);
		}

		@Override
		public BrandBean[] newArray(int size) {
			return new BrandBean[size];
		}
	};
}
