package com.valtedor.sdk.bean.config_net;

/**
 * The device that announced itself on the home network after a soft-AP setup: its id, and for
 * devices that bind through the device cloud its token and options.
 */
public class SoftApConfigNetBean {

    private String device_id;
    private String deviceToken;
    private String option;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }
}
