package com.philips.cdp2.commlib.core.communication;

import android.os.Handler;
import android.os.Looper;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp.dicommclient.request.Error;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the purifier SDK's local-network channel: the appliance's ports over HTTP at
 * http://address/di/v1/products/{productId}/{port} (GET reads, PUT writes and answers the whole
 * port, POST {"method", "params"} calls a method). The address is the setting "airindex.purifier"
 * ("host:port", a system property) that points at the purifier on this machine; without it, the
 * node's ip. Requests run one after another off the main thread; answers are handed back on the
 * main thread. A subscription hands over the port as it is, then its later states as the purifier
 * reports them: the port is read again every {@link #REPORT_MILLIS} and a changed answer is
 * handed on, until unsubscribe or the purifier no longer answers.
 */
public class LanChannel extends CommunicationChannel {
    public static final String PROPERTY = "airindex.purifier";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Times the next reading of the subscribed ports (a real-time clock, not the main thread's). */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "lan-subscriptions");
        thread.setDaemon(true);
        return thread;
    });

    /** How often a subscribed port is read again. */
    static final long REPORT_MILLIS = 1000;

    private final NetworkNode node;
    /** The live subscriptions, by the handler they report to; touched on the main thread only. */
    private final Map<ResponseHandler, Subscription> subscriptions = new HashMap<>();

    public LanChannel(NetworkNode node) {
        this.node = node;
    }

    @Override
    public void getProperties(String portName, int productId, ResponseHandler handler) {
        send("GET", portName, productId, null, handler);
    }

    @Override
    public void putProperties(Map<String, Object> properties, String portName, int productId, ResponseHandler handler) {
        send("PUT", portName, productId, new JSONObject(properties).toString(), handler);
    }

    @Override
    public void subscribe(String portName, int productId, ResponseHandler handler) {
        Subscription subscription = new Subscription(portName, productId, handler);
        Subscription old = subscriptions.put(handler, subscription);
        if (old != null) old.active = false;
        subscription.read();
    }

    @Override
    public void unsubscribe(String portName, int productId, ResponseHandler handler) {
        Subscription subscription = subscriptions.remove(handler);
        if (subscription != null) subscription.active = false;
    }

    @Override
    public void execute(String method, List<Object> params, String portName, int productId, ResponseHandler handler) {
        try {
            JSONObject body = new JSONObject().put("method", method).put("params", new JSONArray(params));
            send("POST", portName, productId, body.toString(), handler);
        } catch (org.json.JSONException e) {
            handler.onError(Error.REQUEST_FAILED, e.getMessage());
        }
    }

    @Override
    public boolean isAvailable() {
        return node.getIpAddress() != null;
    }

    private void send(final String method, final String portName, final int productId, final String body,
                      final ResponseHandler handler) {
        String address = System.getProperty(PROPERTY, "");
        final String url = "http://" + (address.isEmpty() ? node.getIpAddress() : address)
                + "/di/v1/products/" + productId + "/" + portName;
        EXECUTOR.execute(() -> {
            Error error = null;
            String data;
            try {
                data = request(method, url, body, (int) node.getTimeoutMillis());
            } catch (Refused e) {
                error = Error.REQUEST_FAILED;
                data = e.getMessage();
            } catch (SocketTimeoutException e) {
                error = Error.TIMED_OUT;
                data = e.getMessage();
            } catch (IOException e) {
                error = Error.NOT_CONNECTED;
                data = e.getMessage();
            }
            final Error failure = error;
            final String answer = data;
            MAIN.post(() -> {
                if (failure == null) handler.onSuccess(answer);
                else handler.onError(failure, answer);
            });
        });
    }

    /** Reads its port until it ends; the first answer, or failure, is always handed on. */
    private class Subscription implements ResponseHandler {
        final String portName;
        final int productId;
        final ResponseHandler handler;
        volatile boolean active = true;
        String last;

        Subscription(String portName, int productId, ResponseHandler handler) {
            this.portName = portName;
            this.productId = productId;
            this.handler = handler;
        }

        void read() {
            if (active) send("GET", portName, productId, null, this);
        }

        @Override
        public void onSuccess(String data) {
            if (!active) return;
            if (!data.equals(last)) {
                last = data;
                handler.onSuccess(data);
            }
            TIMER.schedule(this::read, REPORT_MILLIS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onError(Error error, String errorData) {
            if (!active) return;
            active = false;
            subscriptions.remove(handler, this);
            if (last == null) handler.onError(error, errorData);
        }
    }

    /** One HTTP exchange with the appliance; answers the body of a 2xx or 3xx reply. */
    public static String request(String method, String url, String body, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] chunk = new byte[4096];
                for (int n; (n = stream.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
            }
        }
        String text = buffer.toString("UTF-8");
        if (code >= 400) throw new Refused("HTTP " + code + " " + text);
        return text;
    }

    /** The appliance answered, but refused the request. */
    private static class Refused extends IOException {
        Refused(String message) {
            super(message);
        }
    }
}
