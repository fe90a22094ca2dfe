/*
 * Holds the app-wide dynamic configuration as one lazily created instance. It is loaded from the
 * network by parse or from a database cache by isLocalOnly, and both paths go through parseConfig.
 * parse writes the raw response to the cache only when parseConfig succeeds. Because the instance
 * is reused, a list whose source array is missing or empty keeps its earlier value. parseAds also
 * writes the ad type into Preferences as a side effect.
 */
package com.galrilor.airindex.bean;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.galrilor.airindex.App;

import app.api.BaseResponse;
import app.db.AirDatabase;
import app.db.Preferences;
import app.util2.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig extends BaseResponse {
    /**
     * Key under which the raw JSON response is cached and read back.
     */
    public static String CONFIG_KEY = "DynConfig";
    /**
     * Created on first getInstance call and kept for the process.
     */
    private static AppConfig instance;

    public Date now;
    /**默认标准*/
    public String defaultStandard;
    /**
     * 推送渠道
     */
    public String pushChannel;

    /**是否开启邮件登录*/
    public boolean emailLoginEnabled;

    /**华为版本号*/
    public int huaweiReleaseVersion;

    /**解决方案url*/
    public String solutionsUrl;

    /**品牌信息*/
    public ArrayList<BrandBean> brands;
    /**样例设备*/
    public ArrayList<DeviceBean> sampleDevices;

    /**默认配置的地区*/
    public ArrayList<PlaceBean> defaultPlaces;

    /**打折卡*/
    @Nullable
    public ArrayList<BannerItem> promoteCards;

    /**飞利浦 Homelab地址*/
    public String philipsHomelabAddress;

    /**广告类型*/
    public String adType;

    /** The splash poster the older main screen shows once a day. */
    public FIInterstitialAd splashAd;
    /**如果adType为custom, 需要展示的自定义广告*/
    @Nullable
    public ArrayList<BannerBean> customRotation;

    /**
     * Private so instances come only from getInstance.
     */
    private AppConfig(){}

    public static AppConfig getInstance(){
        if(instance == null) instance = new AppConfig();
        return instance;
    }

    /**
     * 是否是代表的品牌
     */
    private boolean isSupportedBrand(String brandKey){
        // Allow-list of brand keys; brands and sample devices outside it are dropped while
        // parsing.
        return "origins".equals(brandKey) ||
                "philips".equals(brandKey) ||
                "352".equals(brandKey) ||
                "luftdaten".equals(brandKey) ||
                "purpleair".equals(brandKey);
    }

    /**
     * 解析广告
     */
    private void parseAds(JSONObject json) throws JSONException {
        if(json == null) return;
        this.adType = json.optString("type");
        // Stores the parsed ad type in preferences every time config is parsed, before any custom
        // list is built.
        Preferences.getInstance().setAdType(ViewUtils.parseAdType(adType));
        // customRotation is built only for the "custom" type and a non-empty array. For other
        // types it is left as it was.
        if("custom".equals(adType)) {
            JSONArray array = json.optJSONArray("custom_rotation");
            if(array != null) {
                int count = array.length();
                if(count > 0) {
                    customRotation = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        JSONObject item = array.getJSONObject(i);
                        customRotation.add(new BannerBean(item));
                    }
                }
            }
        }
    }

    /**
     * 解析appliance
     */
    private void parseAppliances(JSONObject json) throws JSONException {
        if(json == null) return;
        // Maps each accepted brand key to its bean so that sample devices below can be linked to a
        // brand. This is why brands are parsed first.
        HashMap<String, BrandBean> brandMap = new HashMap<>();
        JSONArray jsonArray = json.optJSONArray("brands");
        int count = ViewUtils.lengthOf(jsonArray);
        if(count > 0) {
            brands = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String brandKey = obj.optString("key");
                // The key is checked on the raw JSON before a BrandBean is built.
                if(isSupportedBrand(brandKey)) {
                    BrandBean item = new BrandBean(obj);
                    brands.add(item);
                    brandMap.put(item.key, item);
                }
            }
        }
        jsonArray = json.optJSONArray("sample_devices");
        count = ViewUtils.lengthOf(jsonArray);
        if(count > 0) {
            sampleDevices = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                JSONObject infoJson = obj.optJSONObject("info");
                // The device filter reads the brand key from the nested "info" object, while the
                // lookup below uses the key the DeviceBean itself loaded.
                String brandKey = ViewUtils.optStringOf(infoJson, "brand_key");
                if(isSupportedBrand(brandKey)) {
                    DeviceBean item = new DeviceBean();
                    item.loadFromDeviceList(obj);
                    // brandMap.get returns null when the device's brand was not in the accepted
                    // brands list.
                    item.applyBrand(brandMap.get(item.brandKey));
                    sampleDevices.add(item);
                }
            }
        }
    }

    /**
     * 默认获取地区
     */
    private void parseDefaultPlaces(JSONArray jsonArray) throws JSONException {
        // A missing or empty array keeps any earlier defaultPlaces.
        if(jsonArray == null) return;
        int length = jsonArray.length();
        if(length <= 0) return;
        defaultPlaces = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            PlaceBean item = new PlaceBean(json);
            defaultPlaces.add(item);
        }
    }

    /**
     * 解析 Promotion Cards
     */
    private void parsePromoteCards(JSONArray array) throws JSONException {
        // A missing or empty array keeps any earlier promoteCards.
        if(array == null) return;
        int size = array.length();
        if(size <= 0) return;
        promoteCards = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            JSONObject item = array.getJSONObject(i);
            promoteCards.add(new BannerItem(item));
        }
    }

    /**
     * 从网络请求返回
     */
    @Override
    public void parse(String response) throws JSONException{
        JSONObject json = new JSONObject(response);
        // Only a successfully parsed response is cached, so the cache never holds one that
        // parseConfig rejected.
        if(parseConfig(json)) { //数据完整和有效之后才保存
            AirDatabase.getInstance(App.Companion.getInstance()).saveRequestCache(CONFIG_KEY, response);
        }
    }
    /**
     * 从本地读取
     */
    @Override
    public boolean isLocalOnly() {
        try {
            // Reads the copy last stored by parse under CONFIG_KEY.
            String response = AirDatabase.getInstance(App.Companion.getInstance()).getRequestCache(CONFIG_KEY);
            if(!TextUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                return parseConfig(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also returned when nothing is cached or the cached text is not valid JSON, leaving
        // fields untouched.
        return true;
    }

    /**
     * Linear search returning the first brand with an equal key, or null for a null key, an empty
     * list or no match.
     */
    public BrandBean findBrand(String brandKey){
        if(ViewUtils.isEmpty(brands)) return null;
        if(brandKey == null) return null;
        for (BrandBean brand : brands) {
            if(brand.key.equals(brandKey)) return brand;
        }
        return null;
    }

    /**
     * 是否华为版本更新
     */
    public boolean isHuaweiUpdate(int versionCode){
        // Strictly greater: with release version 120, code 121 is true and 120 is false. A missing
        // key parses as 0, so any positive code is true.
        return versionCode > this.huaweiReleaseVersion;
    }

    /**
     * True only when the "push" value is exactly "fcm"; an absent value reads as an empty string
     * and gives false.
     */
    public boolean isFcmPush(){
        return "fcm".equals(pushChannel);
    }

    /**
     * 从json创建Config
     * @return false 表示数据无效; true 则有效
     */
    public boolean parseConfig(JSONObject json){
        // Scalars use optX, so absent keys give an empty string, 0 or false without failing. Only
        // a JSONException from the nested parsers makes this return false, and fields set before
        // that point keep their new values.
        try {
            this.defaultStandard = json.optString("default_standard");
            this.pushChannel = json.optString("push");
            json.optBoolean("fuck360");
            json.optInt("samsung_release_version");
            this.huaweiReleaseVersion = json.optInt("huawei_release_version");
            json.optBoolean("philips_ur_enabled", false);
            this.emailLoginEnabled = json.optBoolean("enable_email_login");
            json.optString("payment_url");
            this.philipsHomelabAddress = json.optString("philips_homelab_address");
            // Parsed with a fallback of 0 by ViewUtils.parseDate.
            this.now = ViewUtils.parseDate(json.optString("now"), 0);
            //解析广告
            parseAds(json.optJSONObject("ads"));
            //解析开机广告
            JSONObject splashJson = json.optJSONObject("splash");
            if(splashJson != null) {
                splashAd = new FIInterstitialAd(splashJson);
            }
            //解析家电对象
            parseAppliances(json.optJSONObject("appliance"));
            //解析默认地区
            parseDefaultPlaces(json.optJSONArray("default_places"));
            //Promotion Cards
            parsePromoteCards(json.optJSONArray("promote_cards"));
            this.solutionsUrl = json.optString("solutions_url");
            // Set only after every nested parser has finished.
            this.status = SUCCESS;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            // The caller sees false and parse skips caching.
            this.status = PARSE_ERROR;
            return false;
        }
    }
}
