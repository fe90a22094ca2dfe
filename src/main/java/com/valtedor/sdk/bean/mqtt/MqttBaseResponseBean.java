/*
 * Abstract, field-less Serializable parent for MQTT response beans.
 */
package com.valtedor.sdk.bean.mqtt;

import java.io.Serializable;

/**
 * 功能描述: Mqtt 设置实体类基类
 */
public abstract class MqttBaseResponseBean implements Serializable {

    public MqttBaseResponseBean() {
    }
}
