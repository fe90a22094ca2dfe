/*
 * Serializable network setting holding a request timeout interval, which stays 0 until
 * setTimeoutInterval is called, because the class has only the default constructor.
 */
package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

public class ZMTNetwork implements Serializable {

//-----------------------------------------------------------------------------------------------
//  网络配置
//-----------------------------------------------------------------------------------------------
    //用来限定网络请求超时间隔的参数
    private int timeoutInterval;

    public int getTimeoutInterval() {
        return timeoutInterval;
    }

    public void setTimeoutInterval(int timeoutInterval) {
        this.timeoutInterval = timeoutInterval;
    }
}
