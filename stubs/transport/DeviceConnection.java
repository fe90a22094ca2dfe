package transport;

import android.os.Handler;
import android.os.Looper;

import com.philips.cdp2.commlib.core.communication.LanChannel;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import io.bravotia.philips.model.MXMqttHost;

/**
 * Stand-in for the device cloud SDK's connection to a cloud purifier. It reaches the stand-in
 * purifier at the setting "airindex.purifier" (host:port), else at the device's local address,
 * over HTTP: GET /cloud/{deviceId} answers {"reported": state}, POST of a command applies it and
 * answers the new state. A purifier that does not answer disconnects the connection.
 */
public class DeviceConnection implements Connection {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int TIMEOUT = 5000;

    private final ConnectionConfig config;
    private Callback callback;
    private boolean connected;
    private boolean stopped = true;
    private int pending;

    public DeviceConnection(ConnectionConfig config, ConnectionStore store) {
        this.config = config;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void connect() {
        stopped = false;
        exchange("GET", null);
    }

    @Override
    public void disconnect() {
        stopped = true;
        connected = false;
    }

    @Override
    public void send(String command) {
        if (!stopped) exchange("POST", command);
    }

    @Override
    public void updateConnection(String host, int port) {
        config.host = host;
        config.port = port;
    }

    @Override
    public void setHost(MXMqttHost host) {
    }

    private String url() {
        String address = System.getProperty(LanChannel.PROPERTY, "");
        if (address.isEmpty()) address = config.host + ":" + config.port;
        return "http://" + address + "/cloud/" + config.deviceId;
    }

    private void exchange(final String method, final String body) {
        final String url = url();
        pending++;
        EXECUTOR.execute(() -> {
            JSONObject answer = null;
            try {
                answer = new JSONObject(LanChannel.request(method, url, body, TIMEOUT));
            } catch (IOException | JSONException ignored) {
            }
            final JSONObject state = answer;
            MAIN.post(() -> deliver(state));
        });
    }

    private void deliver(JSONObject state) {
        pending--;
        if (stopped) return;
        connected = state != null;
        if (callback == null) return;
        if (state != null) callback.onStateReceived(state);
        else callback.onDisconnected();
    }

    @Override
    public boolean isBusy() {
        return pending > 0;
    }

    @Override
    public boolean isReconnecting() {
        return false;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public String getDebugInfo() {
        return "connected=" + connected + ", stopped=" + stopped;
    }
}
