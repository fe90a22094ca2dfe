/*
 * Describes a full-screen ad: an image, one default action and up to two extra buttons, each
 * action being a type plus an address. The JSON constructor fills these fields from campaign data.
 * The Parcel pair copies them between components in a fixed order.
 */
package com.galrilor.airindex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FIInterstitialAd extends BannerBean implements Parcelable {
    public long displayTime;

    public String button1Type;
    public String button1Address;

    public String button2Type;
    public String button2Address;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.campaignId);
        dest.writeString(this.bannerAddress);
        dest.writeString(this.actionType);
        dest.writeString(this.actionAddress);
        // Both button types are written before both addresses, and the Parcel constructor reads
        // them in that same order. Keep the two in step when adding fields.
        dest.writeString(this.button1Type);
        dest.writeString(this.button2Type);
        dest.writeString(this.button1Address);
        dest.writeString(this.button2Address);
    }

    public FIInterstitialAd() {
    }

    /**
     * json must not be null. optString turns absent keys into empty strings, and the action fields
     * stay null when default_action is missing.
     */
    public FIInterstitialAd(JSONObject json) {
        campaignId = json.optString("campaign_id");
        bannerAddress = json.optString("image");
        JSONObject action = json.optJSONObject("default_action");
        if (action != null) {
            actionType = action.optString("type");
            actionAddress = action.optString("address");
        }

        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            int size = buttons.length();
            if (size >= 1) {
                // Only the first two entries of buttons are used. For i of 2 or more the switch
                // has no case, so later entries are skipped.
                for (int i = 0; i < size; i++) {
                    action = buttons.optJSONObject(i);
                    switch (i) {
                        case 0: {
                            button1Type = action.optString("type");
                            button1Address = action.optString("address");
                            break;
                        }
                        case 1: {
                            button2Type = action.optString("type");
                            button2Address = action.optString("address");
                            break;
                        }
                    }
                }
            }
        }
    }

    protected FIInterstitialAd(Parcel in) {
        campaignId = in.readString();
        bannerAddress = in.readString();
        actionType = in.readString();
        actionAddress = in.readString();
        button1Type = in.readString();
        button2Type = in.readString();
        button1Address = in.readString();
        button2Address = in.readString();
    }

    public static final Creator<FIInterstitialAd> CREATOR = new Creator<FIInterstitialAd>() {
        @Override
        public FIInterstitialAd createFromParcel(Parcel source) {
            return new FIInterstitialAd(source);
        }

        @Override
        public FIInterstitialAd[] newArray(int size) {
            return new FIInterstitialAd[size];
        }
    };
}
