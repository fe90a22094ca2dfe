/*
 * Holds the signed-in user's account, filled either from a database cursor row or from a login
 * JSON response, and keeps a UserBean as the JSON-backed profile. parse copies the profile's name,
 * image, preferred standard, unlock code, devices and saved places into fields. The setters for
 * key, device ids and devices write both the field and the profile so the two stay in step.
 * getLoginToken, toCredentials and setCredentials turn the id and token into the forms other code
 * sends or receives. isExpired and logout work on the profile's expiry date and unlock code.
 */
package com.galrilor.airindex.bean;

import android.database.Cursor;

import com.galrilor.airindex.App;

import app.api.BaseResponse;
import io.bravotia.philips.model.PhilipsUser;
import app.util2.ViewUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountBean extends BaseResponse {
	/*
	* login {access_token, userid, status, account_info, bind_list}
	* */
	public String userId;
	public  String nickName;
	public  String avatarUrl;
	public ArrayList<SocialAccount> bindList;
	public  String accountType;
	public String email;
	public String account;
	/**
	 * Kept private. Callers read it through getAccessToken, or through getLoginToken when they
	 * need the form with the id.
	 */
	private String accessToken;

	private String key;
	public String getKey() {return this.key;}

	private ArrayList<String> deviceIds;// savedPlaces
	private ArrayList<DeviceBean> devices;

	private String secret;
	public String getSecret() {return this.secret;}

	private UserBean accountInfo;

	public AccountBean() {}

	/**
	 * Reads one row by column name, so the query must select all seven columns used here. The user
	 * id goes through ViewUtils.decodeValue only for the special account type, while the access
	 * token and email are decoded for every type.
	 */
	public AccountBean(Cursor c) {
		// 填充 account, nick_name, avatar_url
		this.account = c.getString(c.getColumnIndex("ACCOUNT"));
		this.nickName = c.getString(c.getColumnIndex("NICK_NAME"));
		this.avatarUrl = c.getString(c.getColumnIndex("AVATAR_URL"));
		// 填充 access_token, account_type
		this.accountType = c.getString(c.getColumnIndex("ACCOUNT_TYPE"));
		// philips
		if("philips".equals(this.accountType)) {
			this.userId = ViewUtils.decodeValue(c.getString(c.getColumnIndex("USER_ID")));
			this.accessToken = ViewUtils.decodeValue(c.getString(c.getColumnIndex("ACCESS_TOKEN")));
		} else {
			this.userId = c.getString(c.getColumnIndex("USER_ID"));
			this.accessToken = ViewUtils.decodeValue(c.getString(c.getColumnIndex("ACCESS_TOKEN")));
		}
		// 填充Email
		this.email = ViewUtils.decodeValue(c.getString(c.getColumnIndex("USER_EMAIL")));
	}

	public AccountBean(String accountType) {
		this.accountType = accountType;
	}

	@Override
	public void parse(String result) throws JSONException {
		JSONObject root = new JSONObject(result);
		this.status = root.optInt("error_num");

		if(0 == this.status) {

			if(root.has("access_token")) this.accessToken = root.optString("access_token");
			this.userId = root.optString("userid");
			// String.replace removes every occurrence of the prefix, not just the leading one.
			// optString returns an empty string for a missing key, so the null test only guards
			// the field type.
			if(this.userId != null && this.userId.startsWith("PHILIPS:")) {
				this.userId = this.userId.replace("PHILIPS:", "");
			}

			String userStatus = root.optString("status");

			JSONObject userInfo = root.optJSONObject("account_info");
			// A missing account_info makes optJSONObject return null, and that null is what
			// UserBean receives.
			this.accountInfo = new UserBean(userInfo);

			this.nickName = this.accountInfo.getName();
			this.avatarUrl = this.accountInfo.getImageUrl();
			this.key = this.accountInfo.getPreferredStandard();
			this.secret = this.accountInfo.getUnlockCode();
			boolean appGenerated = !"philips".equals(this.accountType);
			this.devices = this.accountInfo.getDevices(appGenerated);
			this.deviceIds = this.accountInfo.getSavedPlaces();

			// A missing bind_list leaves bindList as it was before the call, which may be null.
			JSONArray jsonArray = root.optJSONArray("bind_list");
			if(jsonArray != null) {
				bindList = new ArrayList<>();
				int length = jsonArray.length();
				for(int i = 0;i < length;i++) {
					JSONObject socialJson = jsonArray.getJSONObject(i);
					bindList.add(new SocialAccount(socialJson));
				}
			}
		}
	}

	/**
	 * For the special account type, the prefix, userId and token are joined with colons. If userId
	 * already starts with the prefix, it is not added again. For example, a stored id 42 with
	 * token t gives the prefix then ":42:t". Every other type gets the bare access token.
	 */
	public String getLoginToken() {
		if("philips".equals(this.accountType)) {
			if (this.userId != null && this.userId.startsWith("PHILIPS:")) {
				return String.format("%s:%s", this.userId, this.accessToken);
			} else {
				return String.format("PHILIPS:%s:%s", this.userId, this.accessToken);
			}
		}
		return this.accessToken;
	}

	public String getAccessToken() {return this.accessToken;}

	public JSONObject getAccountJson() {
		if(this.accountInfo == null) return null;
		return this.accountInfo.getJson();
	}

	public ArrayList<DeviceBean> getDevices() {
		return this.devices;
	}

	/**
	 * Strictly earlier only, so equal dates give false.
	 */
	private boolean isBefore(Date date1, Date date2) {
		return date1.compareTo(date2) < 0;
	}

	public Date getExpireTime() {
		if(this.accountInfo == null) return null;
		return this.accountInfo.getExpireDate();
	}

	public ArrayList<String> getDeviceIds() {
		return deviceIds;
	}

	/**
	 * Despite its name, true while the account is paid: its expiry date lies ahead of now or is
	 * now. No expiry date, or one already past, gives false. The clock is the brand registry's now
	 * when it is set, otherwise device time.
	 */
	public boolean isExpired() {
		Date expiredTime = getExpireTime();
		if(expiredTime == null) return false;
		AppConfig config = App.Companion.getInstance().getBrandRegistry();
		Date now = config != null && config.now != null ? config.now : new Date();
		return !isBefore(expiredTime, now);
	}

	/**
	 * Clears the unlock code and restarts the trial on the profile only. The secret field keeps
	 * its old value until the next parse.
	 */
	public void logout() throws JSONException {
		if(this.accountInfo == null) return;
		this.accountInfo.setUnlockCode(null);
		this.accountInfo.startTrial();
	}

	/**
	 * The field always changes. The profile copy changes only once parse has created a profile.
	 */
	public void setKey(String key) throws JSONException {
		this.key = key;
		if(this.accountInfo != null) this.accountInfo.setPreferredStandard(key);
	}

	public void setDeviceIds(ArrayList<String> strings) throws JSONException {
		this.deviceIds = strings;
		if(this.accountInfo != null) this.accountInfo.setSavedPlaces(deviceIds);
	}

	public void setDevices(ArrayList<DeviceBean> devices) throws JSONException {
		this.devices = devices;
		if(this.accountInfo != null) this.accountInfo.setDevices(this.devices);
	}

	public void setAccessToken(String token) {
		this.accessToken = token;
	}

	/**
	 * Takes the user id as given, without stripping any prefix, and forces account type "belderix-p"
	 * and account "M".
	 */
	public void setCredentials(PhilipsUser credentials) {
		this.userId = credentials.userId;
		this.accessToken = credentials.accessToken;
		this.accountType = "belderix-p";
		this.account = "M";
	}

	/**
	 * Copies userId as stored, which after parse carries no prefix.
	 */
	public PhilipsUser toCredentials() {
		PhilipsUser cred = new PhilipsUser();
		cred.userId = userId;
		cred.accessToken = accessToken;
		return cred;
	}

	public void updateProfile(String firstName, String lastName, String region) throws JSONException {
		if(accountInfo == null) return;
		accountInfo.setSubscription(firstName, lastName, region);
	}

	/**
	 * Precondition: parse must have created accountInfo before this is called.
	 */
	public void setRemembered(boolean remembered) throws JSONException {
		accountInfo.setPhilipsSpam(remembered);
	}
}
