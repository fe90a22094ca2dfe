/*
 * Represents one bid ad creative, built either from an ad JSON response together with its bid id
 * or from a stored database row. displayTracksJson turns the display tracks into JSON text, and
 * the Cursor constructor reads that text back from the "display_tracks" column, so the two must
 * agree on the event and url keys. Equality and hashing use campaignId alone, so two ads with the
 * same creative id are treated as one in sets and maps.
 */
package com.galrilor.airindex.bean;

import android.database.Cursor;

import app.util2.ViewUtils;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits campaignId, bannerAddress, actionAddress and durationMs from BannerBean.
 */
public class FocusAd extends BannerBean{
    /**
     * 广告的过期时间(使用 System.currentTimeMillis())
     */
    public long expirationTime = 0;

    /** 广告素材的下载状态 */
    public String imageStatus = "N";

    /** 该广告显示次数 */
    public int displayCount = 0;

    /** 是否自动播放 */
    public String autoPlay = "Y";

    /** 落地页打开方式 */
    public String landOpenMode;

    /** bidId */
    public String bidId;

    /** DealId */
    public String dealId;

    /** 广告位ID */
    public String spaceId;

    /**
     * 素材类型
     */
    public int materialType;

    /** 展示上报数组 */
    public DisplayTrack[] displayTracks;

    /** NURL: 广告被展现通过地址的链接 */
    public String winNotice;

    /** 各素材点击追踪地址 */
    public String clickTracks;

    /**
     * 更新时间
     */
    public long updateTime;

    /**
     * An inner class, so each track holds a reference to its enclosing FocusAd.
     */
    public class DisplayTrack {
        public int event;
        public String url;

        /**
         * optInt and optString give 0 and an empty string for missing keys.
         */
        public DisplayTrack(JSONObject json) {
            this.event = json.optInt("event");
            this.url = json.optString("url");
        }

        /**
         * Returns null if put fails; displayTracksJson then skips that track.
         */
        public JSONObject toJson(){
            try {
                JSONObject json = new JSONObject();
                json.put("event", event);
                json.put("url", url);
                return json;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public String toString() {
            return "DisplayEvent{" +
                    "event=" + event +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * Copies response fields into the bean and stamps updateTime with the current time.
     */
    public FocusAd(JSONObject json, String bidId) {
        this.bidId = bidId;
        this.campaignId = json.optString("creative_id"); //素材创作id
        this.spaceId = json.optString("space_id"); //广告位ID

        this.dealId = json.optString("dealid"); //deal_id
        this.materialType = json.optInt("ctype");
        this.bannerAddress = json.optString("ad_url");
        this.clickTracks = json.optString("curl");
        this.winNotice = json.optString("win_notice");
        this.displayTracks = parseDisplayTracks(json.optJSONArray("iurl"));

        //展示时长以毫秒为单位
        int duration = json.optInt("duration"); //seconds
        // The response gives seconds, so 15 becomes 15000 ms.
        this.durationMs = duration * 1000;

        //过期时间
        String expire = json.optString("end_time");
        // When end_time is missing or does not match ViewUtils.DATE_FORMAT, expirationTime stays
        // 0.
        Date expiredDate = ViewUtils.parseDateWithFormat(expire, ViewUtils.DATE_FORMAT, 0);
        if(expiredDate != null) {
            this.expirationTime = expiredDate.getTime();
        }
        // The click-through address is URL-decoded once here; the Cursor constructor stores
        // target_url as already decoded.
        this.actionAddress = URLDecoder.decode(json.optString("click_through_url"));
        this.landOpenMode = json.optString("land_open_mode");

        this.updateTime = System.currentTimeMillis();
    }

    /**
     * Returns null rather than an empty array for a missing or empty array, so callers test
     * displayTracks for null.
     */
    private DisplayTrack[] parseDisplayTracks(JSONArray array){
        if(array == null) return null;
        int length = array.length();
        if(length == 0) return null;

        DisplayTrack[] tracks = new DisplayTrack[length];
        for (int i = 0; i < length; i++) {
            // optJSONObject yields null for an element that is not an object.
            tracks[i] = new DisplayTrack(array.optJSONObject(i));
        }
        return tracks;
    }

    /**
     * Produces the text that the "display_tracks" column holds, or null when there are no tracks.
     */
    public String displayTracksJson(){
        if(displayTracks == null || displayTracks.length == 0) return null;
        JSONArray array = new JSONArray();
        for (DisplayTrack track : displayTracks) {
            JSONObject json = track.toJson();
            if(json != null) {
                array.put(json);
            }
        }
        return array.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if (obj == null || FocusAd.class != obj.getClass()) {
            return false;
        } else {
            FocusAd item = (FocusAd)obj;
            // Only campaignId decides equality, which matches hashCode below.
            return this.campaignId.equals(item.campaignId);
        }
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return campaignId != null ? campaignId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "BlueFocusAd{" +
                "\nid='" + this.campaignId + '\'' +
                ", \nbidId='" + bidId + '\'' +
                ", \nspaceId='" + spaceId + '\'' +
                ", \ndealId='" + dealId + '\'' +
                ", \nmaterialType='" + materialType + '\'' +
                ", \nexpirationTime=" + expirationTime +
                ", \nimageStatus='" + imageStatus + '\'' +
                ", \nupdateTime='" + updateTime + '\'' +
                ", \nmaterialUrl='" + bannerAddress + '\'' +
                ", \ndisplayCount=" + displayCount +
                ", \nclickURL=" + clickTracks +
                ", \nactionAddress=" + actionAddress +
                ", \ndisplayTracks=" + Arrays.toString(displayTracks) +
                '}';
    }

    /**
     * The cursor must be positioned on a row. Fields with no column here, such as autoPlay, keep
     * their initial values.
     */
    public FocusAd(Cursor cursor) {
        this.campaignId = cursor.getString(cursor.getColumnIndex("_id"));
        this.displayCount = cursor.getInt(cursor.getColumnIndex("display_count"));
        this.expirationTime = cursor.getLong(cursor.getColumnIndex("exp_time"));
        this.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
        this.bannerAddress = cursor.getString(cursor.getColumnIndex("material_url"));
        this.winNotice = cursor.getString(cursor.getColumnIndex("nurl"));
        this.actionAddress = cursor.getString(cursor.getColumnIndex("target_url"));
        this.landOpenMode = cursor.getString(cursor.getColumnIndex("open_mode"));
        this.materialType = cursor.getInt(cursor.getColumnIndex("material_type"));
        this.dealId = cursor.getString(cursor.getColumnIndex("dealid"));

        this.bidId =  cursor.getString(cursor.getColumnIndex("bid_id"));
        this.spaceId =  cursor.getString(cursor.getColumnIndex("space_id"));
        this.imageStatus = cursor.getString(cursor.getColumnIndex("material_status"));
        this.clickTracks = cursor.getString(cursor.getColumnIndex("clk_tracks"));

        String displayTracks = cursor.getString(cursor.getColumnIndex("display_tracks"));
        // display_tracks is parsed only when non-empty; invalid JSON leaves displayTracks null.
        if(!ViewUtils.isTextEmpty(displayTracks)) {
            try {
                JSONArray array = new JSONArray(displayTracks);
                this.displayTracks = parseDisplayTracks(array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
