/*
 * Describes a device model: names, links, firmware records and a map from filter names to URLs.
 * The model is read from server JSON and passed between Android components as a Parcel. Each
 * filter getter looks up one fixed key in filterUrls and returns null when the map was never built
 * or lacks that key. The Parcel constructor must read fields in the order writeToParcel writes
 * them.
 */
package com.galrilor.airindex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.ArrayMap;

import io.bravotia.philips.model.DeviceInfo;

import java.util.Iterator;

import org.json.JSONObject;

public class DeviceModelBean extends DeviceInfo implements Parcelable {

    public FirmwareInfo latestFirmware;
    public FirmwareInfo factoryFirmware;
    public String installHelpUrl; // How to install filters
    public String replaceFilterUrl; // When is it time to replace the filter?

    public DeviceModelBean() {
    }

    @Override
    public String getActivatedCarbon() {
        return filterUrls == null ? null : filterUrls.get("activated_carbon");
    }

    @Override
    public String getHepa() {
        return filterUrls == null ? null : filterUrls.get("hepa");
    }

    @Override
    public String getEasyCare() {
        return filterUrls == null ? null : filterUrls.get("easy_care");
    }

    @Override
    public String getNanoProtectActiveCarbon() {
        return filterUrls == null ? null : filterUrls.get("nano_protect_active_carbon");
    }

    @Override
    public String getNanoProtectProS3() {
        return filterUrls == null ? null : filterUrls.get("nano_protect_pro_s3");
    }

    @Override
    public String getNanoProtectS3() {
        return filterUrls == null ? null : filterUrls.get("nano_protect_s3");
    }

    @Override
    public String getWick() {
        return filterUrls == null ? null : filterUrls.get("wick");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.model);
        dest.writeString(this.name);
        dest.writeString(this.displayCtn);
        dest.writeString(this.description);
        dest.writeString(this.icon);
        dest.writeString(this.url);
        dest.writeString(this.purchaseUrl);
        dest.writeString(this.supportUrl);
        dest.writeString(this.privacyUrl);
        dest.writeString(this.termsUrl);
        dest.writeString(this.installHelpUrl);
        dest.writeString(this.replaceFilterUrl);
        // FirmwareInfo travels as a Serializable, so it must stay serializable for these writes
        // and for the casts in the Parcel constructor.
        dest.writeSerializable(this.latestFirmware);
        dest.writeSerializable(this.factoryFirmware);
        dest.writeMap(this.filterUrls);
    }

    public DeviceModelBean(JSONObject json) {
        this();
        if (json == null) {
            return;
        }

        // A firmware record is built only when latest_firmware is a non-empty object, so an empty
        // {} leaves the field null.
        JSONObject object = json.optJSONObject("latest_firmware");
        if (object != null && object.length() > 0)
            latestFirmware = new FirmwareInfo(object);

        object = json.optJSONObject("factory_firmware");
        if (object != null && object.length() > 0)
            factoryFirmware = new FirmwareInfo(object);

        model = json.optString("model");
        description = json.optString("description");
        name = json.optString("name");
        // display_ctn, replace_filter_url and install_help_url default to null when missing. The
        // other strings here default to empty strings, so callers may need to check for both.
        displayCtn = json.optString("display_ctn", null);
        icon = json.optString("icon");
        url = json.optString("url");
        purchaseUrl = json.optString("purchase_url");
        supportUrl = json.optString("support_url");
        privacyUrl = json.optString("privacy_url");
        termsUrl = json.optString("terms_url");
        replaceFilterUrl = json.optString("replace_filter_url", null);
        installHelpUrl = json.optString("install_help_url", null);

        // json is reused for the nested object, so every top-level read must happen before this
        // line.
        json = json.optJSONObject("filter_url");
        if (json != null) {
            // Every key of filter_url is copied. optString turns a non-string value into its
            // string form.
            filterUrls = new ArrayMap<String, String>(json.length());
            for (Iterator<?> iterator = json.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                filterUrls.put(key, json.optString(key));
            }
        }
    }

    protected DeviceModelBean(Parcel in) {
        model = in.readString();
        name = in.readString();
        displayCtn = in.readString();
        description = in.readString();
        icon = in.readString();
        url = in.readString();
        purchaseUrl = in.readString();
        supportUrl = in.readString();
        privacyUrl = in.readString();
        termsUrl = in.readString();
        installHelpUrl = in.readString();
        replaceFilterUrl = in.readString();
        latestFirmware = (FirmwareInfo) in.readSerializable();
        factoryFirmware = (FirmwareInfo) in.readSerializable();
        // The map comes back as the HashMap that readHashMap builds, not the ArrayMap the JSON
        // constructor builds. Lookups by key behave the same.
        filterUrls = in.readHashMap(null);
    }

    public static final Creator<DeviceModelBean> CREATOR = new Creator<DeviceModelBean>() {
        @Override
        public DeviceModelBean createFromParcel(Parcel source) {
            return new DeviceModelBean(source);
        }

        @Override
        public DeviceModelBean[] newArray(int size) {
            return new DeviceModelBean[size];
        }
    };
}
