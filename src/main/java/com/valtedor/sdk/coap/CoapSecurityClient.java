/*
 * Picks one of two client implementations from a numeric flag string and forwards every
 * PingListener call to that delegate. The choice is made once, in the constructor. setListener,
 * start and onMessage then pass straight through, and each skips the call if no delegate is set.
 */
package com.valtedor.sdk.coap;

import app.coap.CoapDevice;
import app.coap.CoapDeviceClient;
import net.torbetra.PingListener;
import callback.DeviceListener;
import callback.SendCallback;

/**
 * 功能描述:Coap 数据 client客户端区分
 */
public class CoapSecurityClient implements PingListener{
    private PingListener delegate;

    public CoapSecurityClient(String flag, String ipAddr, String token) {
        if (flag == null) {
            delegate = new CoapDeviceClient(ipAddr, token);
        } else {
            Integer flagsKey = Integer.parseInt(flag);
            // Any of the three low bits selects CoapDevice. For example, flag "5" (binary 101)
            // does, while "8" (binary 1000) does not. A non-numeric flag makes parseInt throw
            // NumberFormatException.
            if ((flagsKey & 1) != 0 || (flagsKey & 2) != 0 || (flagsKey & 4) != 0) {
                delegate = new CoapDevice(ipAddr, token);
            } else {
                delegate = new CoapDeviceClient(ipAddr, token);
            }
        }
    }

    @Override
    public void setListener(DeviceListener listener) {
        if (delegate != null)
            delegate.setListener(listener);
    }

    @Override
    public void start() {
        if (delegate != null)
            delegate.start();
    }

    @Override
    public void onMessage(String message, SendCallback callback) {
        if (delegate != null)
            delegate.onMessage(message, callback);
    }
}
