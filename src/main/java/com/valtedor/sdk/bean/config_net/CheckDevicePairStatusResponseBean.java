package com.valtedor.sdk.bean.config_net;

/** The device cloud's answer to a pairing-status poll: meta.code 0 and the bound device. */
public class CheckDevicePairStatusResponseBean {

    private Meta meta;
    private SoftApLinkDeviceBean data;

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public SoftApLinkDeviceBean getData() {
        return data;
    }

    public void setData(SoftApLinkDeviceBean data) {
        this.data = data;
    }

    public static class Meta {
        private int code;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }
    }
}
