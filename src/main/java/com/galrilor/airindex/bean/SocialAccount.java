/*
 * Carries the credentials from a social sign-in and turns them into a login request. The factories
 * copy platform callback fields into userId, userName, accessToken and authTokenSecret. toAuthJson
 * then picks request keys by source, so a factory and its toAuthJson branch must agree on which
 * field holds which value. parse reads the server's login reply into status and userName.
 */
package com.galrilor.airindex.bean;

import com.galrilor.airindex.social.Platform;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.api.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The meaning of each field depends on source, as set by the factories.
 */
public class SocialAccount extends BaseResponse {
    /**用户id*/
    public String userId;
    /**用户名称*/
    public String userName;
    /**
     * Depending on source this is an access token, an id token or an auth token.
     */
    public String accessToken;
    //twitter
    public String authTokenSecret;
    /**来源平台，eg: facebook, google, apple, twitter, weibo, wechat*/
    public String source;

    public SocialAccount() {}

    //_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/  Factory
    /*****
     * apple登录回调参数转为SocialAccount对象
     */
    public static SocialAccount fromApple(Platform.AuthUser user){
        // Sets only source and userId, which is all the matching toAuthJson branch sends, as
        // user_id.
        SocialAccount result = new SocialAccount();
        result.source ="apple";
        result.userId = user.token;
        return result;
    }

    /*****
     * facebook登录回调参数转为SocialAccount对象
     */
    public static SocialAccount fromFacebook(Platform.AuthUser user){
        SocialAccount result = new SocialAccount();
        result.source ="facebook";
        result.userId = user.token;
        // Platform.AuthUser fields are reused: nickname carries the access token for several
        // sources.
        result.accessToken = user.nickname;
        return result;
    }

    /*****
     * google登录回调参数转为SocialAccount对象
     */
    public static SocialAccount fromGoogle(GoogleSignInAccount account){
        SocialAccount result = new SocialAccount();
        result.source ="google";
        result.userId = account.getId();
        result.accessToken = account.getIdToken(); //这里的accessToken是"id_token"
        result.userName = account.getDisplayName();
        return result;
    }

    /*****
     * 微博登录回调参数转为SocialAccount对象
     */
    public static SocialAccount fromWeibo(Platform.AuthUser user) {
        SocialAccount result = new SocialAccount();
        result.source ="weibo";
        result.userId = user.token;
        result.accessToken = user.nickname;
        return result;
    }

    /*****
     * twitter登录回调参数转为SocialAccount对象
     */
    public static SocialAccount fromTwitter(Platform.AuthUser user) {
        SocialAccount result = new SocialAccount();
        result.source ="twitter";
        result.userId = user.token;
        // This source also needs a user name and a token secret, taken from uid and avatarUrl.
        result.userName = user.uid;
        result.accessToken = user.nickname; //这里的accessToken是"auth_token"
        result.authTokenSecret = user.avatarUrl; //这里的authTokenSecret是"auth_token_secret"
        return result;
    }

    /*****
     * 微信登录回调参数转为SocialAccount对象
     */
    public static SocialAccount fromWechat(Platform.AuthUser user){
        SocialAccount result = new SocialAccount();
        result.source ="wechat";
        result.userId = user.token;
        result.accessToken = user.nickname; //这里的accessToken是微信登录产生的access_token
        return result;
    }

    /**
     * 解析登录返回
     */
    @Override
    public void parse(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        // Status comes straight from "error_num", so a reply without it reads as 0.
        this.status = json.optInt("error_num");
        String id = json.optString("id");
        JSONObject userInfo = json.optJSONObject("account_info");
        // Without account_info, userName keeps any earlier value.
        if (userInfo == null) return;
        this.userName = userInfo.optString("name");
        String header = userInfo.optString("image_url");
    }

    /**
     * 发送登录请求前，重新封装登录参数
     */
    public JSONObject toAuthJson(){
        try {
            JSONObject json = new JSONObject();
            // Each branch writes only the keys its source needs; an unknown or null source gives
            // an empty object.
            if("wechat".equals(source)){
                json.put("access_token", accessToken); //user.nickname
                json.put("openid", userId); //user.token
            } else if("weibo".equals(source)){
                json.put("access_token", accessToken); //user.nickname
                json.put("uid", userId); //user.token
            } else if("facebook".equals(source)) {
                json.put("access_token", accessToken); //user.nickname
            } else if("twitter".equals(source)) {
                json.put("auth_token", accessToken); //user.nickname
                json.put("auth_token_secret", authTokenSecret); //authTokenSecret user.avatarUrl
                json.put("user_name", userName); //userName user.uid
            } else if("google".equals(source)) {
                json.put("id_token", accessToken); //accessToken account.getIdToken()
            } else if("apple".equals(source)) {
                json.put("user_id", userId);
            }
            // Returns the object even when some values are null.
            return json;
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only if building the object threw.
        return null;
    }

    /**
     * Only source is kept from the JSON; a null json leaves every field null.
     */
    public SocialAccount(JSONObject json) {
        if(json == null) return;
        String id = json.optString("id");
        this.source = json.optString("source");
    }

}
