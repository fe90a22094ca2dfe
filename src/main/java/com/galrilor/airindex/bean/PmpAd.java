/*
 * Holds one programmatic ad bid on top of the banner fields, built either from a bid-response JSON
 * object or from a stored database row. The JSON constructor reads the bid object and its adm
 * creative. The Cursor constructor reads named columns and re-parses tracking URL lists stored as
 * JSON array text, which getImpTrackingsJson and getClkTrackingsJson produce. Equality and
 * hashCode both use campaignId only, so sets and maps treat ads with the same campaign id as one.
 */
package com.galrilor.airindex.bean;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.ViewUtils;

public class PmpAd extends BannerBean {
	
	public String bidId;
	/**
	 * 对应imp object的id
	 */
	public String impId;
	public String cId;
	public String dealId;
	public String templateId;
	// 印象曝露追踪
	public String[] impTrackings;
	// 點擊追踪
	public String[] clkTrackings;
	public String nurl;
	// 有效期时间戳
	public long expirationTime;
	// 动态H5文件
	public String h5Content;
	public String imageStatus ="N";// 图片状态
	public int displayCount = 0;// 用来展示计数

	/**
	 * Expects object to contain bid, and bid to contain adm. Keys missing inside them take the opt
	 * getters' default values. The display duration is fixed at 15000 ms whatever the response
	 * says.
	 */
	public PmpAd(JSONObject object) {
		JSONObject bid = object.optJSONObject("bid");
		this.bidId = bid.optString("id");
		this.campaignId = bid.optString("crid");
		this.impId = bid.optString("impid");
		this.cId = bid.optString("cid");
		this.dealId = bid.optString("dealid");
		this.templateId = bid.optString("template_id");
		this.actionAddress = bid.optString("target_url");
		this.nurl = bid.optString("nurl");

		JSONArray impTrackings = bid.optJSONArray("imp_trackings");
		JSONArray clkTrackings = bid.optJSONArray("clk_trackings");
		this.impTrackings = toStringArray(impTrackings);
		this.clkTrackings = toStringArray(clkTrackings);

		JSONObject adm = bid.optJSONObject("adm");
		this.expirationTime = adm.optLong("exp_time");
		this.bannerAddress = adm.optString("file_url");
		this.h5Content = adm.optString("h5_content");
		this.durationMs = 15000;
	}

	// ["a","b"]
	private String toJsonArray(String[] array) {
		if (array == null || array.length == 0) {
			return null;
		}
		// [
		StringBuilder sb = new StringBuilder("[");
		for (String item : array) {
			// "$url",
			String fmt = String.format("\"%s\"", item);
			sb.append(fmt).append(",");
		}
		// The early return guarantees at least one item, so a trailing comma is always present to
		// delete here.
		sb.deleteCharAt(sb.length()-1);
		// "$url"]
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Null and empty arrays both yield null, matching toJsonArray. optString turns a non-string
	 * entry into its text form.
	 */
	private String[] toStringArray(JSONArray array) {
		if (array == null) {
			return null;
		}
		int len = array.length();
		if (len == 0) {
			return null;
		}
		final String[] sets = new String[len];
		for (int ii = 0; ii < len; ++ii) {
			sets[ii] = array.optString(ii);
		}
		return sets;
	}

	public String getClkTrackingsJson() {
		return  toJsonArray(clkTrackings);
	}

	public String getImpTrackingsJson() {
		return toJsonArray(impTrackings);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Requires the exact class, so a plain BannerBean or any subclass never equals a PmpAd.
		if (o == null || PmpAd.class != o.getClass())
			return false;
		PmpAd pmpAd = (PmpAd) o;
		return campaignId.equals(pmpAd.campaignId);
	}

	@Override
	public int hashCode() {
        return (campaignId != null) ? campaignId.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "PMPAd{" +
		"id='" + campaignId + "'"+
				"impid='" + impId + "', " +
				"cId='" + cId + "', " +
				"bidId='" + bidId + "', " +
				"dealId='" + dealId + "', " +
				"templateId='" + templateId + "', " +
				"expirationTime=" + expirationTime +
				", h5Content='" + h5Content + '\'' +
				", imageStatus='" + imageStatus + '\'' +
				", displayCount=" + displayCount +
				'}';
	}

	/**
	 * The cursor must include every column read here. _id supplies campaignId and material_url
	 * supplies bannerAddress, unlike the JSON keys crid and file_url.
	 */
	public PmpAd(Cursor cursor) {
		this.campaignId = cursor.getString(cursor.getColumnIndex("_id"));
		this.impId = cursor.getString(cursor.getColumnIndex("impid"));
		this.cId = cursor.getString(cursor.getColumnIndex("cid"));
		this.bidId = cursor.getString(cursor.getColumnIndex("bid_id"));
		this.dealId = cursor.getString(cursor.getColumnIndex("dealid"));
		this.templateId = cursor.getString(cursor.getColumnIndex("template_id"));
		this.actionAddress = cursor.getString(cursor.getColumnIndex("target_url"));
		this.nurl = cursor.getString(cursor.getColumnIndex("nurl"));
		this.bannerAddress = cursor.getString(cursor.getColumnIndex("material_url"));
		this.imageStatus = cursor.getString(cursor.getColumnIndex("material_status"));
		this.h5Content = cursor.getString(cursor.getColumnIndex("html_content"));
		this.expirationTime = cursor.getLong(cursor.getColumnIndex("exp_time"));
		this.displayCount = cursor.getInt(cursor.getColumnIndex("display_count"));
		// trackers field
		String impTracks = cursor.getString(cursor.getColumnIndex("imp_tracks"));
		String clkTracks = cursor.getString(cursor.getColumnIndex("clk_tracks"));
		// Tracker text that fails to parse as a JSON array is logged and leaves that array null,
		// so the rest of the row still loads.
		if (!ViewUtils.isEmptyText(impTracks)) { 
			try {
				JSONArray array = new JSONArray(impTracks);
				this.impTrackings = toStringArray(array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!ViewUtils.isEmptyText(clkTracks)) {
			try {
				JSONArray array =  new JSONArray(clkTracks);
				this.clkTrackings = toStringArray(array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
