/*
 * Wraps a list of MQTT connection entries, each holding a client id, device id, endpoint, host and
 * path as strings. The outer bean keeps whatever list reference its setter was given, makes no
 * copy of it, and returns null if the list was never set.
 */
package com.valtedor.sdk.bean.mqtt;

import java.util.List;

/**
 * 功能描述: Mqtt 设备信息
 */
public class MqttInfoBean{
    private List<MqttInfos> mqttinfos;

    public List<MqttInfos> getMqttinfos() {
        return mqttinfos;
    }

    public void setMqttinfos(List<MqttInfos> mqttinfos) {
        this.mqttinfos = mqttinfos;
    }

    /**
     * As a non-static inner class, each MqttInfos instance can only be created through an
     * enclosing MqttInfoBean instance.
     */
    public class MqttInfos{
        private String client_id;
        private String device_id;
        private String endpoint;
        private String host;
        private String path;

        public String getClient_id() {
            return client_id;
        }

        public String getDevice_id() {
            return device_id;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getHost() {
            return host;
        }

        public String getPath() {
            return path;
        }

        public void setClient_id(String client_id) {
            this.client_id = client_id;
        }

        public void setDevice_id(String device_id) {
            this.device_id = device_id;
        }

        public void setEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }


}
