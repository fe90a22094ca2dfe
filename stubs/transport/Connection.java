package transport;

import org.json.JSONObject;

import io.bravotia.philips.model.MXMqttHost;

/**
 * Stand-in for the device cloud SDK's connection to one cloud purifier: commands go out as JSON
 * and the purifier's reported state comes back through the callback.
 */
public interface Connection {

    interface Callback {
        void onStateReceived(JSONObject root);

        void onDisconnected();
    }

    void setCallback(Callback callback);

    void connect();

    void disconnect();

    void send(String command);

    void updateConnection(String host, int port);

    void setHost(MXMqttHost host);

    boolean isBusy();

    boolean isReconnecting();

    boolean isStopped();

    boolean isConnected();

    String getDebugInfo();
}
