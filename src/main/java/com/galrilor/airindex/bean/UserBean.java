/*
 * Wraps the user profile JSON object and reads and edits it in place. Getters return null when the
 * object or a needed nested part is missing, and setters create the root on demand before putting
 * values. The nested user_info object comes from getOrCreateUserInfo, which seeds it with the
 * app's selected standard id and the metric flag; the preference, trial and subscription setters
 * all write through it. getJson returns the same live object the setters change.
 */
package com.galrilor.airindex.bean;

import com.galrilor.airindex.App;

import app.util2.ViewUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBean {

	private JSONObject json;

	public UserBean(JSONObject json) {
		if (json == null) {
			return;
		}
		this.json = json;
	}

	/**
	 * Creates the root and user_info when they are absent. The seeded preferred_standard is the
	 * App's selected id at the time of that first call.
	 */
	private JSONObject getOrCreateUserInfo() throws JSONException {
		if (json == null) {
			json = new JSONObject();
		}
		JSONObject userInfo = json.optJSONObject("user_info");
		if (userInfo == null) {
			final App context = App.Companion.getInstance();
			userInfo = new JSONObject();
			userInfo.put("preferred_standard", context.getSelectedId());
			userInfo.put("use_metric_system", true);
			json.put("user_info", userInfo);
		}
		return userInfo;
	}

	public String getImageUrl() {
		if (json == null) {
			return null;
		}
		return json.optString("image_url");
	}

	/**
	 * Returns null, not an empty list, when device_list is missing or empty. With filterPhilips
	 * set, entries whose deviceType equals either excluded string are skipped, so the result can
	 * still be an empty list.
	 */
	public ArrayList<DeviceBean> getDevices(boolean filterPhilips) {
		if (json == null) {
			return null;
		}

		final JSONArray device_list = json.optJSONArray("device_list");
		ArrayList<DeviceBean> list = null;
		if (device_list != null) {
			int count = device_list.length();
			if (count > 0) {
				list = new ArrayList<>();
				if (filterPhilips) {
					for (int i = 0; count > i; ++i) {
						JSONObject data = device_list.optJSONObject(i);

						final String deviceType = ViewUtils.getString(data, "deviceType");
						if ("philips".equals(deviceType) || "philips_airvibe".equals(deviceType)) {
							continue;
						}
						DeviceBean device = new DeviceBean();
						device.loadFromJson(data);
						list.add(device);
					}
				} else {
					for (int i = 0; count > i; ++i) {
						JSONObject data = device_list.optJSONObject(i);
						DeviceBean device = new DeviceBean();
						device.loadFromJson(data);
						list.add(device);
					}
				}

			}
		}
		return list;
	}

	public JSONObject getJson() {
		return json;
	}

	/**
	 * Returns null when the array is missing or empty. Each element is expected to be an object
	 * holding place_id, the shape setSavedPlaces writes.
	 */
	public ArrayList<String> getSavedPlaces() {
		if (json == null) {
			return null;
		}

		final JSONArray saved_places = json.optJSONArray("saved_places");
		ArrayList<String> list = null;
		if (saved_places != null) {
			int count = saved_places.length();
			if (count != 0) {
				list = new ArrayList<>();
				for (int i = 0; count > i; ++i) {
					String string = saved_places.optJSONObject(i).optString("place_id");
					list.add(string);
				}
			}
		}
		return list;
	}

	public String getPreferredStandard() {
		if (json == null) {
			return null;
		}
		final JSONObject jsonObject = json.optJSONObject("user_info");
		if (jsonObject == null) {
			return null;
		}
		// optString returns an empty string, not null, when user_info exists without
		// preferred_standard.
		return jsonObject.optString("preferred_standard");
	}

	/**
	 * @return null, if not available
	 */
	public Date getExpireDate() {
		if (json == null) {
			return null;
		}
		final JSONObject info = json.optJSONObject("user_info");
		if (info == null) {
			return null;
		}
		final JSONObject payment = info.optJSONObject("payment");
		if (payment == null) {
			return null;
		}
		final Date date = ViewUtils.parseDate(payment.optString("expire_date"), 0);

		return date;
	}

	public String getUnlockCode() {
		if (json == null) {
			return null;
		}
		return json.optString("unlock_code");
	}

	public String getName() {
		if (json == null) {
			return null;
		}
		return json.optString("name");
	}

	/**
	 * Records an already expired playstore subscription that is not purchased
	 * @throws JSONException
	 */
	public void startTrial() throws JSONException {
		final JSONObject userInfo = getOrCreateUserInfo();
		// The purchase date is ten days before now and the expiry five days before now. The
		// millisecond products fit in an int; for example, 1000*60*60*24*10 is 864,000,000.
		// setSubscription sets purchased to true, so the flag is put back to false after it.
		final String purchaseDate = ViewUtils.formatDate(new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 10)), 0);
		final String expireDate = ViewUtils.formatDate(new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 5)), 0);

		setSubscription("playstore", purchaseDate, expireDate);
		userInfo.put("purchased", false);

	}

	/**
	 * Replaces device_list with a new array holding only the devices whose isPhilipsOrAirVibe
	 * check passes. An empty input writes an empty array.
	 */
	public void setDevices(ArrayList<DeviceBean> devices) throws JSONException {
		if (json == null) {
			json = new JSONObject();
		}
		final JSONArray json_devices = new JSONArray();
		if (!ViewUtils.isEmpty(devices)) {
			for (DeviceBean bean : devices) {
				if(bean.isPhilipsOrAirVibe()) {
					json_devices.put(bean.toJson());
				}
			}
		}
		json.put("device_list", json_devices);
	}

	public void setPhilipsSpam(boolean showSpaming) throws JSONException {
		if (json == null) {
			json = new JSONObject();
		}

		json.put("philips_spam", showSpaming);
	}

	/**
	 * @param places
	 * @throws JSONException
	 */
	public void setSavedPlaces(ArrayList<String> places) throws JSONException {
		if (json == null) {
			json = new JSONObject();
		}

		final JSONArray json_places = new JSONArray();
		if (!ViewUtils.isEmpty(places)) {
			for (String bean : places) {
				JSONObject json_place = new JSONObject();
				json_place.put("place_id", bean);
				json_places.put(json_place);
			}
		}
		json.put("saved_places", json_places);
	}

	/**
	 * @param standard
	 * @throws JSONException
	 */
	public void setPreferredStandard(String standard) throws JSONException {
		if (json == null) {
			json = new JSONObject();
		}

		final JSONObject userInfo = getOrCreateUserInfo();
		userInfo.put("preferred_standard", standard);
	}

	/**
	 * Sets purchased to true, creates or reuses the payment object and overwrites its four fields,
	 * then removes unlock_code from the root, so getUnlockCode afterwards returns an empty string.
	 */
	public void setSubscription(String channel, String purchaseDate, String expireDate) throws JSONException {
		final JSONObject info = getOrCreateUserInfo();
		info.put("purchased", true);

		JSONObject paymentInfo = info.optJSONObject("payment");
		if (paymentInfo == null) {
			paymentInfo = new JSONObject();
			info.put("payment", paymentInfo);
		}
		paymentInfo.put("type", "subscription");
		paymentInfo.put("channel", channel);
		paymentInfo.put("purchase_date", purchaseDate);
		paymentInfo.put("expire_date", expireDate);

		// remove unlock code
		json.remove("unlock_code");
	}

	/**
	 * @param unlockCode
	 */
	public void setUnlockCode(String unlockCode) throws JSONException {
		if (json == null) {
			json = new JSONObject();
		}

		json.put("unlock_code", unlockCode);
	}
}
