/*
 * Holds the parameters for hotspot-based network setup: Wi-Fi ssid and password, push registration
 * id and type, app and user ids, a device name and a secret. Each field is a plain String that is
 * read and written only through its getter and setter. Nothing checks the values or supplies
 * defaults, so unset fields stay null. toString prints every field.
 */
package com.valtedor.sdk.bean.config_net;

/**
 * 功能描述: 热点配网
 */
public class SoftApLinkParamBean {

    private String password;
    private String ssid;
    private String registration_id;
    private String push_type;
    private String app_id;
    private String user_id;
    private String deviceName;
    private String secret;

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPush_type() {
        return push_type;
    }

    public void setPush_type(String push_type) {
        this.push_type = push_type;
    }

    public String getRegistration_id() {
        return registration_id;
    }

    public void setRegistration_id(String registration_id) {
        this.registration_id = registration_id;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    @Override
    public String toString() {
        // Prints all eight fields in declaration order, each quoted, with password and secret
        // exactly as stored; a null field shows as 'null' inside its quotes.
        return "SoftApLinkParamBean{" +
                "password='" + password + '\'' +
                ", ssid='" + ssid + '\'' +
                ", registration_id='" + registration_id + '\'' +
                ", push_type='" + push_type + '\'' +
                ", app_id='" + app_id + '\'' +
                ", user_id='" + user_id + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", secret='" + secret + '\'' +
                '}';
    }
}
