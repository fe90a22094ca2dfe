package port;

import com.google.gson.Gson;
import com.philips.cdp.dicommclient.request.Error;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;
import com.philips.cdp2.commlib.core.port.PortProperties;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the purifier SDK's port (a DiComm port): one named port of an appliance, reached
 * through its CommunicationChannel. Reads, writes and subscriptions go to the channel; every answer
 * is handed to processResponse, which by default parses the JSON into the port's properties class
 * and tells the listeners. A failed request is reported to the listeners with its error.
 */
public abstract class Command<P extends PortProperties> {

    /** Result of a method call on the port: the values of the JSON array the appliance answers. */
    public interface ResponseHandler {
        void onSuccess(List<Object> result);

        void onError(Error error, String errorData);
    }

    protected final CommunicationChannel channel;
    private final List<PortListener> listeners = new CopyOnWriteArrayList<>();
    private P portProperties;
    private boolean subscribed;

    private final CommunicationChannel.ResponseHandler responseHandler = new CommunicationChannel.ResponseHandler() {
        @Override
        public void onSuccess(String data) {
            processResponse(data);
        }

        @Override
        public void onError(Error error, String errorData) {
            for (PortListener listener : listeners) listener.onPortError(Command.this, error, errorData);
        }
    };

    public Command(CommunicationChannel channel) {
        this.channel = channel;
    }

    public abstract String getPortName();

    public abstract int getProductId();

    public abstract boolean supportsSubscription();

    public P getPortProperties() {
        return portProperties;
    }

    public void reloadProperties() {
        channel.getProperties(getPortName(), getProductId(), responseHandler);
    }

    public void putProperty(String key, String value) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(key, value);
        putProperties(properties);
    }

    public void putProperties(Map<String, Object> properties) {
        channel.putProperties(properties, getPortName(), getProductId(), responseHandler);
    }

    public void subscribe() {
        subscribed = true;
        channel.subscribe(getPortName(), getProductId(), responseHandler);
    }

    public void unsubscribe() {
        subscribed = false;
        channel.unsubscribe(getPortName(), getProductId(), responseHandler);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void executeMethod(String method, List<Object> params, final ResponseHandler handler) {
        channel.execute(method, params, getPortName(), getProductId(), new CommunicationChannel.ResponseHandler() {
            @Override
            public void onSuccess(String data) {
                Object[] values = new Gson().fromJson(data, Object[].class);
                handler.onSuccess(values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values)));
            }

            @Override
            public void onError(Error error, String errorData) {
                handler.onError(error, errorData);
            }
        });
    }

    /** Parses the port's JSON into the properties class named by the subclass, then publishes it. */
    @SuppressWarnings("unchecked")
    public void processResponse(String data) {
        Type type = getClass().getGenericSuperclass();
        if (!(type instanceof ParameterizedType)) return;
        Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
        if (!(argument instanceof Class) || ((Class<?>) argument).isInterface()) return;
        try {
            P properties = new Gson().fromJson(data, (Class<P>) argument);
            if (properties != null) publishProperties(properties);
        } catch (RuntimeException e) {
            responseHandler.onError(Error.NOT_UNDERSTOOD, data);
        }
    }

    protected void publishProperties(P properties) {
        portProperties = properties;
        for (PortListener listener : listeners) listener.onPortUpdate(this);
    }

    public void addPortListener(PortListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removePortListener(PortListener listener) {
        listeners.remove(listener);
    }
}
