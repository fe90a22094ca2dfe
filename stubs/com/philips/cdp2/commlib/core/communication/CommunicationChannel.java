package com.philips.cdp2.commlib.core.communication;

import com.philips.cdp.dicommclient.request.Error;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the purifier SDK's communication strategy: how the ports of one appliance are
 * read, written and called. Answers are the port's JSON text, or a JSON array for a method call.
 */
public abstract class CommunicationChannel {

    public interface ResponseHandler {
        void onSuccess(String data);

        void onError(Error error, String errorData);
    }

    public abstract void getProperties(String portName, int productId, ResponseHandler handler);

    public abstract void putProperties(Map<String, Object> properties, String portName, int productId, ResponseHandler handler);

    public abstract void subscribe(String portName, int productId, ResponseHandler handler);

    public abstract void unsubscribe(String portName, int productId, ResponseHandler handler);

    public abstract void execute(String method, List<Object> params, String portName, int productId, ResponseHandler handler);

    public abstract boolean isAvailable();
}
