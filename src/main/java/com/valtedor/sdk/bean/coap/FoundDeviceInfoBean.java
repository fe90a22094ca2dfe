package com.valtedor.sdk.bean.coap;

/**
 * A device found on the local network, parsed from its CoAP answer.
 */
public class FoundDeviceInfoBean {

    private String device_id;
    private String device_token;
    private String modelid;
    private String type;
    private String name;
    private String ip_address;
    private String swversion;
    private String option;
    private String didt;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_token() {
        return device_token;
    }

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    public String getModelid() {
        return modelid;
    }

    public void setModelid(String modelid) {
        this.modelid = modelid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp_address() {
        return ip_address;
    }

    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }

    public String getSwversion() {
        return swversion;
    }

    public void setSwversion(String swversion) {
        this.swversion = swversion;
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
