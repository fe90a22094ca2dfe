/*
 * Talks to one device over CoAP on port 5683. startPinging starts a thread running ObserveTask,
 * which observes the device's /sys/dev/status resource and passes each notification through
 * ObserveHandler to the DeviceListener. send encodes a message and posts it as plain text to
 * /sys/dev/control on its own thread, reporting progress and the outcome through SendCallback. The
 * three classes share the inherited target, host, enabled, coapClient and observeRelation fields.
 * stop cancels the observation and clears enabled and target, so ObserveHandler forwards nothing
 * afterwards.
 */
package app.coap;

import android.net.Uri;

import callback.DeviceListener;
import callback.SendCallback;

import log.LogUtil;

import net.torbetra.CoapPingMonitor;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.MediaTypeRegistry;

import util.EncodingUtil;

/**
 * CoapPingMonitor 设备Coap异步Observer实现
 */
public class CoapDeviceClient extends CoapPingMonitor {

    /**
     * Also read by ObserveHandler, so its log lines carry this class's tag.
     */
    final String tag = CoapDeviceClient.class.getSimpleName();

    public CoapDeviceClient(String target, String host) {
        this.target = target;
        this.host = host;
    }

    @Override
    public void startPinging(final DeviceListener listener) {
        LogUtil.verboseWithTag(tag, "当前订阅使用的 host :: " + host + "   deviceId ===> " + target);

        // An empty target starts no observation. Because stop sets target to "", a stopped
        // instance stays silent here unless target is set again.
        if (!"".equals(target)) {
            subscribed = enabled = true;
            // The observation is set up off the caller's thread. ObserveTask assigns coapClient
            // and observeRelation when it runs.
            new Thread(new ObserveTask(this, listener)).start();
        }
    }

    @Override
    public void stop() {

        // observeRelation stays null until ObserveTask has stored it.
        if (observeRelation != null)
            observeRelation.proactiveCancel();

        active = false;

        enabled = false;

        // Clearing target also makes ObserveHandler's deviceId match fail for any late
        // notification.
        target = "";
    }

    @Override
    public void send(String msg, final SendCallback callback) {

        // When host equals the previous host the send is reported as failed and nothing is posted.
        if (host.equals(previousHost)) {
            if (callback != null) callback.onResult(false);
            return;
        } else {
            if (callback != null) {
                callback.onSending();
                LogUtil.verboseWithTag(tag, " <=== send lan msg ===>  正在发送局域网消息 ===> " + target + " host ===> " + host + " ====== ");
            }
        }

        // The message is encoded once, on the caller's thread, before the worker thread uses it.
        final String data = EncodingUtil.encode(msg);
        LogUtil.verboseWithTag(tag, " <=== send lan msg ===>  设备 ===> " + target + " host ===> " + host + " ====== " + data);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri control = null;
                try {
                    control = Uri.parse("coap://" + host + ":5683/sys/dev/control");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // In Californium, onLoad runs when any response arrives, and onError runs when
                // none does, such as on a timeout or rejection.
                new CoapClient(String.valueOf(control)).post(new CoapHandler() {
                    @Override
                    public void onLoad(CoapResponse response) {
                        LogUtil.verboseWithTag(tag, " <=== send lan msg ===>  局域网消息发送 <===  成功  ===> " + target + " host ===> " + host + " ====== ");
                        if (callback != null) callback.onResult(true);
                    }

                    @Override
                    public void onError() {
                        LogUtil.verboseWithTag(tag, " <=== send lan msg ===>  局域网消息发送 <===  失败  ===> " + target + " host ===> " + host);
                        if (callback != null) callback.onResult(false);
                    }
                }, data, MediaTypeRegistry.TEXT_PLAIN);
            }
        }).start();
    }
}
