/*
 * Holds one banner entry read from JSON. The banner and campaign strings are copied, the duration
 * is converted from seconds to milliseconds, and the action type and address come from a nested
 * action object.
 */
package com.galrilor.airindex.bean;

import org.json.JSONObject;

public class BannerBean {
    public String bannerAddress;
    public String campaignId;
    public int durationMs; // unit: milliseconds
    public String actionType;
    public String actionAddress;

    public BannerBean(){

    }

    public BannerBean(JSONObject data) {
        this.bannerAddress = data.optString("banner_address");
        this.campaignId = data.optString("campaign_id");
        int seconds = data.optInt("duration");
        // For example, a duration of 5 becomes 5000, and a missing duration gives 0.
        this.durationMs = seconds * 1000; // milliseconds converting

        JSONObject action = data.optJSONObject("action");
        this.actionType = action.optString("type");
        this.actionAddress = action.optString("address");
    }



}
