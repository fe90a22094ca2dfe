package com.valtedor.sdk.bean.config_net;

/**
 * What a device announces over UDP after a soft-AP setup: the setup's extra data, its status
 * ("Device_Discovery" or "Device_Failed"), its id, or with an option its encrypted id and token.
 */
public class SoftApUdpEncryptionBean {

    private String ExtraData;
    private String Status;
    private String device_id;
    private String option;
    private String didt;

    public String getExtraData() {
        return ExtraData;
    }

    public void setExtraData(String extraData) {
        ExtraData = extraData;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getDidt() {
        return didt;
    }

    public void setDidt(String didt) {
        this.didt = didt;
    }
}
