/*
 * Holds one device entry and converts it between server JSON, a local JSON list format, a database
 * row and an Android Parcel. The numeric type decides which keys are read and written:
 * loadFromJson sets it from the deviceType string, toJson turns it back into a string, and
 * loadBrandInfo resets it to 1. Brand fields come from applyBrand, which copies a BrandBean that
 * App.getBrand looks up by key, so each loader sets a key before applying. Equality and hashing
 * use deviceId alone, so two entries with the same id count as one in sets and list lookups.
 */
package com.galrilor.airindex.bean;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.api.BaseResponse;
import app.util2.ViewUtils;

import com.galrilor.airindex.App;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBean extends BaseResponse implements Parcelable {
	public int type;// Default=1; Philips=2; FennoBex=3; AirVibe=4. Philips devices: 2,4,6,7
	// "Y" when loaded from the database
	public String inDatabase = "N";

	public double longitude;
	public double latitude;
	public int sharingEnabled;
	public String brandKey;
	public String deviceId;
	public String description;
	public String displayBrandModel;
	public String brandId;
	public String brandName;
	public String brandUrl;
	public String brandLogoUrl;
	public String brandIcon;
	public String modelNumber;
	public String modelId;
	public String homeSsid;
	public String addressDetails;
	public String idfv;
	public String accessKey;
	public String name;
	public String channel;

	public int followers;
	public int priority;
	public int orderIndex;
	public long joinTime;
	public String notes;

	public String brandSmallLogoUrl;
	public String brandIconUrl;
	public String brandAppIconUrl;

	// Parcelable需要的参数
	public static final Parcelable.Creator<DeviceBean> CREATOR = new Parcelable.Creator<DeviceBean>() {
		@Override
		public DeviceBean createFromParcel(Parcel source) {
			return new DeviceBean(source);
		}

		@Override
		public DeviceBean[] newArray(int size) {
			return new DeviceBean[size];
		}
	};

	public DeviceBean() { }

	/**
	 * Two beans are equal when their deviceId strings match. TextUtils.equals treats two nulls as
	 * equal, so all beans without an id compare equal. Every other field, including type, is
	 * ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (this == obj)
			return true;

		if (!(obj instanceof DeviceBean))
			return false;

		DeviceBean bean = (DeviceBean) obj;
		return TextUtils.equals(deviceId, bean.deviceId);
	}

	@Override
	public int hashCode() {
		// Kept in step with equals: a null id hashes to 0, which matches the null-equals-null case
		// there.
		return deviceId != null ? deviceId.hashCode() : 0;
	}

	/**
	 * Reads a server response whose device data sits under appliance_info. If that key is absent,
	 * loadBrandInfo returns without changes, but status is still set to SUCCESS. A malformed
	 * response string throws JSONException before status is touched.
	 */
	@Override
	public void parse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		JSONObject applianceJson = json.optJSONObject("appliance_info");
		loadBrandInfo(applianceJson);
		status = SUCCESS;
	}

	/**
	 * These four codes all take the first branch of toJson.
	 */
	public boolean isPhilipsDevice() {
		// h-m:2,4,6,7
		return 2 == type || 4 == type || 6 == type || 7 == type;
	}

	/**
	 * Only types 2 and 4, the two codes that loadFromJson assigns before calling applyPhilipsJson.
	 */
	public boolean isPhilipsOrAirVibe() {
		return 2 == type || 4 == type;
	}

	/**
	 * Reads an entry in the format toJson writes. The deviceType string picks the type code and
	 * the keys to read. An absent or unknown deviceType falls to the last branch, type 1. A null
	 * object leaves the bean unchanged.
	 */
	public void loadFromJson(JSONObject object) {
		if (object == null)
			return;

		String deviceType = ViewUtils.optJsonString(object, "deviceType");
		// toJson writes this same string for types 2, 4, 6 and 7, and this branch maps it to 2. So
		// after a round trip each of those types reads back as 2.
		if ("philips".equals(deviceType)) {// Philips
			type = 2;// h-m:2,4,6,7
			applyPhilipsJson(object);

		} else if ("philips_airvibe".equals(deviceType)) {// Philips AirVibe
			type = 4;// h-m:2,4,6,7
			applyPhilipsJson(object);

		} else if ("philips_fennobex".equals(deviceType)) {// FennoBex
			type = 3;
			// As in applyPhilipsJson, idfv takes the app's API token and the brand is looked up
			// under a fixed key. If no brand is found, applyBrand ignores the null and the brand
			// fields stay as they were.
			App app = App.Companion.getInstance();
			idfv = app.getApiToken();
			BrandBean brand = app.getBrand("philips");
			applyBrand(brand);
			// modelNumber falls back to a fixed default label when its key is missing. The id read
			// on the next line may be empty, which the check below handles.
			modelNumber = ViewUtils.optJsonString(object, "fennobex_model", "FennoBex");
			deviceId = ViewUtils.optJsonString(object, "deviceId");
			// A FennoBex entry without deviceId gets the fixed id "philips_fennobex", so all such
			// beans are equal under equals.
			if (TextUtils.isEmpty(deviceId))
				deviceId = "philips_fennobex";
		} else {
			// Type 1 entries carry their own deviceId and accessKey, and brand fields are not
			// touched here.
			deviceId = ViewUtils.optJsonString(object, "deviceId");
			accessKey = ViewUtils.optJsonString(object, "accessKey");
			type = 1;
		}
		// Read after the branch so that every type gets it. It overwrites any name set earlier.
		name = ViewUtils.optJsonString(object, "name");
	}

	/**
	 * Reads one element of the server device list: id and access key at the top level, display and
	 * brand data under info. type becomes 1 only when info is present, because loadBrandInfo sets
	 * it.
	 */
	public void loadFromDeviceList(JSONObject obj) {
		if (obj == null)
			return;

		deviceId = ViewUtils.optJsonString(obj, "device_id");
		accessKey = ViewUtils.optJsonString(obj, "access_key");
		JSONObject info = obj.optJSONObject("info");
		loadBrandInfo(info);
	}

	/**
	 * Overwrites name, description, location and counters from the server info object, then
	 * resolves the brand by brand_key. optDouble gives NaN for a missing lat or lon, and the
	 * Parcel constructor later turns NaN into 0.
	 */
	public void loadBrandInfo(JSONObject info) {
		if (info == null)
			return;

		brandKey = info.optString("brand_key");
		latitude = info.optDouble("lat");
		longitude = info.optDouble("lon");
		name = info.optString("display_name");
		description = info.optString("display_description");
		displayBrandModel = info.optString("display_brand_model");
		followers = info.optInt("followers");
		sharingEnabled = info.optInt("sharing_enabled");
		// type is reset to 1 here, so calling this on a bean of type 2, 3 or 4 changes its type.
		type = 1;

		App app = App.Companion.getInstance();
		BrandBean brand = app.getBrand(brandKey);
		applyBrand(brand);
	}

	public boolean hasBrandKey() {
		return !TextUtils.isEmpty(brandKey);
	}

	/**
	 * Copies brand identity and image URLs from a BrandBean. displayBrandModel falls back to the
	 * brand name only when empty, so a value already loaded from server info or a cursor is kept.
	 * brandKey is replaced by the brand's own key.
	 */
	public void applyBrand(BrandBean brand) {
		if (brand == null)
			return;

		brandId = brand.id;
		brandName = brand.name;
		if (TextUtils.isEmpty(displayBrandModel)) {
			displayBrandModel = brandName;
		}
		brandUrl = brand.url;
		brandLogoUrl = brand.logoUrl;
		brandSmallLogoUrl = brand.smallLogoUrl;
		brandAppIconUrl = brand.appIconUrl;
		brandIconUrl = brand.iconUrl;
		brandIcon = brand.icon;
		brandKey = brand.key;
	}

	/**
	 * Shared by types 2 and 4. The device id is read from apCppId rather than deviceId, the same
	 * key toJson writes for these types.
	 */
	private void applyPhilipsJson(JSONObject obj) {
		App app = App.Companion.getInstance();
		idfv = app.getApiToken();
		BrandBean brand = app.getBrand("philips");
		applyBrand(brand);
		homeSsid = ViewUtils.optJsonString(obj, "homeSSID");
		deviceId = ViewUtils.optJsonString(obj, "apCppId");
		modelId = ViewUtils.optJsonString(obj, "modelId");
		modelNumber = ViewUtils.optJsonString(obj, "modelNumber");

	}

	/**
	 * Leaves id, type, keys and brand data untouched, so the target keeps its identity under
	 * equals. A null source is ignored.
	 */
	public void copyUserFields(DeviceBean bean) {
		if (bean == null)
			return;

		name = bean.name;
		description = bean.description;
		longitude = bean.longitude;
		latitude = bean.latitude;
		sharingEnabled = bean.sharingEnabled;
	}

	// 转化成 JSON:
	public JSONObject toJson() throws JSONException {
		// Produces the list format that loadFromJson reads back. Each branch writes its own set of
		// keys for its type code.
		JSONObject json = new JSONObject();
		if (isPhilipsDevice()) {// h-m:2,4,6,7
			json.put("deviceType", "philips");
			// Type 6 is written as "belderix" and the other Philips types as "murata". All four are
			// written with deviceType "philips".
			json.put("phkCoreType", 6 == type ? "belderix" : "murata");
			json.put("apCppId", deviceId);
			json.put("name", name);
			json.put("homeSSID", homeSsid);
			json.put("modelId", modelId);
			json.put("modelNumber", modelNumber);

		} else if (3 == type) {// FennoBex
			json.put("deviceType", "philips_fennobex");
			json.put("deviceId", deviceId);
			json.put("name", name);
			json.put("model", modelId);
			json.put("fennobex_model", modelNumber);

		} else {
			json.put("deviceType", "default");
			json.put("deviceId", deviceId);
			json.put("name", name);
			// accessKey is written only when it is non-empty, so the output has no accessKey key
			// otherwise.
			if (!TextUtils.isEmpty(accessKey)) {
				json.put("accessKey", accessKey);
			}
		}
		return json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of writes is the contract with the Parcel constructor. Each write needs a read
		// of the same kind at the same position, or every later field is misread.
		dest.writeString(brandKey);
		dest.writeString(brandId);
		dest.writeString(brandName);
		dest.writeString(brandUrl);
		dest.writeString(this.brandSmallLogoUrl);
		dest.writeString(brandIconUrl);
		dest.writeString(brandLogoUrl);
		dest.writeString(brandAppIconUrl);
		dest.writeString(brandIcon);
		dest.writeString(modelNumber);
		dest.writeString(modelId);
		dest.writeInt(type);
		dest.writeString(homeSsid);
		dest.writeString(idfv);
		dest.writeString(accessKey);
		dest.writeString(deviceId);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(displayBrandModel);
		dest.writeString(channel);
		dest.writeString(inDatabase);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeInt(followers);
		dest.writeInt(sharingEnabled);
		dest.writeLong(joinTime);
	}

	/**
	 * Builds a bean from one database row, so the cursor must already be positioned on that row.
	 * getColumnIndex returns -1 for an absent column, so each column named here must be in the
	 * query's projection. modelNumber is filled from the MODEL_TYPE column.
	 */
	public DeviceBean(Cursor c) {
		if (c == null)
			return;

		deviceId = c.getString(c.getColumnIndex("DEVICE_ID"));

		brandId = c.getString(c.getColumnIndex("BRAND_ID"));
		brandKey = c.getString(c.getColumnIndex("BRAND_KEY"));
		brandName = c.getString(c.getColumnIndex("BRAND_NAME"));
		brandUrl = c.getString(c.getColumnIndex("BRAND_URL"));
		brandLogoUrl = c.getString(c.getColumnIndex("BRAND_LOGO_URL"));
		brandSmallLogoUrl = c.getString(c.getColumnIndex("BRAND_SMALL_LOGO_URL"));
		brandAppIconUrl = c.getString(c.getColumnIndex("BRAND_APP_ICON_URL"));

		type = c.getInt(c.getColumnIndex("TYPE"));

		modelNumber = c.getString(c.getColumnIndex("MODEL_TYPE"));
		modelId = c.getString(c.getColumnIndex("MODEL_ID"));

		homeSsid = c.getString(c.getColumnIndex("HOME_SSID"));
		idfv = c.getString(c.getColumnIndex("IDFV"));
		accessKey = c.getString(c.getColumnIndex("ACCESS_KEY"));

		// User info
		name = c.getString(c.getColumnIndex("DEVICE_NAME"));
		description = c.getString(c.getColumnIndex("DEVICE_DESCRIPTION"));
		displayBrandModel = c.getString(c.getColumnIndex("DISPLAY_BRAND_MODEL"));

		latitude = c.getDouble(c.getColumnIndex("LAT"));
		longitude = c.getDouble(c.getColumnIndex("LON"));
		addressDetails = c.getString(c.getColumnIndex("ADDRESS_DETAILS"));
		followers = c.getInt(c.getColumnIndex("FOLLOWERS"));
		sharingEnabled = c.getInt(c.getColumnIndex("SHARING_ENABLED"));

		orderIndex = c.getInt(c.getColumnIndex("ORDER_INDEX"));
		joinTime = c.getLong(c.getColumnIndex("JOIN_TIME"));

		channel = c.getString(c.getColumnIndex("CHANNEL"));
		inDatabase = "Y";

	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them.
	 */
	protected DeviceBean(Parcel in) {
		brandKey = in.readString();
		brandId = in.readString();
		brandName =  in.readString();
		brandUrl = in.readString();
		brandSmallLogoUrl = in.readString();
		brandIconUrl = in.readString();
		brandLogoUrl = in.readString();
		brandAppIconUrl = in.readString();
		brandIcon = in.readString();
		modelNumber = in.readString();
		modelId = in.readString();
		type = in.readInt();
		homeSsid = in.readString();
		idfv = in.readString();
		accessKey = in.readString();
		deviceId = in.readString();
		name = in.readString();
		description = in.readString();
		displayBrandModel = in.readString();
		channel = in.readString();
		inDatabase = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		// NaN values, such as optDouble gives for a missing lat or lon in loadBrandInfo, become 0
		// here.
		latitude = Double.isNaN(latitude) ? 0 : latitude;
		longitude = Double.isNaN(longitude) ? 0 : longitude;
		followers = in.readInt();
		sharingEnabled = in.readInt();
		joinTime = in.readLong();
	}
}
