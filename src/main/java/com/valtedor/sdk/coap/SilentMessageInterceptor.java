/*
 * Provides an empty implementation of every MessageInterceptor callback, so a subclass overrides
 * only what it needs; SearchLanDeviceList overrides receiveResponse alone.
 */
package com.valtedor.sdk.coap;

import org.eclipse.californium.core.coap.EmptyMessage;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.network.interceptors.MessageInterceptor;

/**
 * 功能描述: Coap 消息拦截器的空实现，按需覆写
 */
public class SilentMessageInterceptor implements MessageInterceptor {
    @Override
    public void sendRequest(Request request) {

    }

    @Override
    public void sendResponse(Response response) {

    }

    @Override
    public void sendEmptyMessage(EmptyMessage message) {

    }

    @Override
    public void receiveRequest(Request request) {

    }

    /**
     * Left empty here; a subclass reads incoming responses by overriding this method.
     */
    @Override
    public void receiveResponse(Response response) {

    }

    @Override
    public void receiveEmptyMessage(EmptyMessage message) {

    }
}
