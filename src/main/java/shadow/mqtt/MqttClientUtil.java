/*
 * Keeps one device's shadow in sync over a Paho MQTT connection and reports it to a
 * ShadowCallback. connect() starts a thread that replaces any old client, connects, subscribes the
 * shadow reply topics with MessageListener, requests the shadow once and starts a 20-second
 * heartbeat; replies are parsed with fastjson into T and passed to onShadowReceived. publish and
 * publishThrottled send to the update topic on their own threads. reconnect() polls until it can
 * subscribe again, and release() clears the callbacks and shuts the client, poll thread and timer
 * down. Fields are shared by caller, timer, poll and Paho threads without locks.
 */
package shadow.mqtt;

import android.util.Log;

import callback.ShadowCallback;

import com.alibaba.fastjson.JSON;
import com.valtedor.sdk.bean.mqtt.HostBean;
import com.valtedor.sdk.bean.mqtt.MqttBaseResponseBean;

import java.util.Timer;
import java.util.TimerTask;

import logging.LogUtil;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import util.EncodingUtil;
import util.StringUtil;
import util.TimeUtil;

/**
 * MQTT 客户端工具类
 */
public class MqttClientUtil<T extends MqttBaseResponseBean> {

    private static final String TAG = "b";

    /**
     * Replaced by each ConnectThread run; null until the first connect, and closed but not cleared
     * by release.
     */
    private MqttClient mqttClient;
    private String host, clientId, deviceId; // 服务器参数相关

    /**
     * Holds the last accepted publish time; 0 until then, so the first publishThrottled call
     * passes any interval below the current timestamp.
     */
    private long lastPublishTime;//上一次发送信息的时间 ms
    private Timer reconnectTimer; // 心跳计时器
    /**
     * Created lazily by subscribeTopics and set to null by release; the reconnect poll treats null
     * as a sign not to re-subscribe.
     */
    private IMqttMessageListener messageListener; // 订阅消息回调
    /**
     * Set by connect and cleared by release; each path that calls it checks for null first, so
     * events after release are dropped.
     */
    private ShadowCallback shadowCallback;
    private Class<T> responseClass;
    private Thread reconnectThread; // 重连轮询线程

    public MqttClientUtil(HostBean hostBean, Class<T> responseClass) {
        // 检测是否数据为空
        if (hostBean == null )
            throw new IllegalArgumentException("HostBean  must not is null");

        if (hostBean.getHost() == null || hostBean.getDevice_list() == null ||
                hostBean.getDevice_list().get(0) == null || hostBean.getClient_id() == null )
            throw new IllegalArgumentException("host , deviceId and clientId  must not is null");
        this.responseClass = responseClass;
        this.host = hostBean.getHost();
        // Only the first device id is tracked; any later entries in the list are ignored.
        this.deviceId = (String) hostBean.getDevice_list().get(0);
        this.clientId = hostBean.getClient_id();
    }

    //取消计时器
    private void cancelTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer.purge();
            reconnectTimer = null;
        }
    }

    //断开并关闭客户端
    private void closeClient() {
        if (mqttClient == null) return;
        try {
            // Paho's close() fails on a connected client and disconnect() fails on a disconnected
            // one, so disconnect runs only when connected and before close.
            if (mqttClient.isConnected()) mqttClient.disconnect();
            mqttClient.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    //fastjson解析message, 失败时返回null
    private T parseMessage(MqttMessage msg) {
        T responseBean = null;
        try {
            // toString() gives the payload as text; a parse failure is only printed, leaving null
            // as the result for the callback to handle.
            responseBean = JSON.parseObject(msg.toString(), responseClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.debug(" T to bean ===> " + JSON.toJSONString(responseBean));
        return responseBean;
    }

    /**
     * 启动心跳
     */
    private void startHeartbeatTimer() {
        // Cancelling the old timer keeps a single heartbeat running when subscribeTopics runs
        // again after a reconnect.
        if (reconnectTimer != null) reconnectTimer.cancel();
        // 心跳保活定时器
        reconnectTimer = new Timer();
        // Runs first immediately, then every 20,000 ms with fixed delay, so a late run pushes the
        // later ones back.
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task only reports a lost connection through onDisconnected and does not
                // reconnect; after release it does nothing because the callback is null.
                if (shadowCallback == null || mqttClient == null) return;
                try {
                    if (!mqttClient.isConnected()) {
                        shadowCallback.onDisconnected();
                        return;
                    }
                    if (shadowCallback.isShadowRequestNeeded()) {
                        mqttClient.publish(ShadowTopics.shadowGetTopic(deviceId), new MqttMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 20 * 1000);
    }

    /**
     * 订阅异步解析订阅消息
     *
     * @throws MqttException
     */
    private void subscribeTopics() throws MqttException {
        // The listener is reused across re-subscribes; subscribing with a listener routes those
        // topics' messages to it rather than to ConnectionCallback.
        if (messageListener == null) messageListener = new MessageListener();
        mqttClient.subscribe(ShadowTopics.shadowGetWildcardTopic(deviceId), messageListener);
        mqttClient.subscribe(ShadowTopics.shadowUpdateAcceptedTopic(deviceId), messageListener);
        mqttClient.subscribe(ShadowTopics.shadowUpdateRejectedTopic(deviceId), messageListener);
        // Ordered after the subscribes so the reply to this get request arrives on a topic already
        // subscribed.
        mqttClient.publish(ShadowTopics.shadowGetTopic(deviceId), new MqttMessage()); // 订阅topic后立即查询一次物影
        startHeartbeatTimer();//启动心跳
    }

    /**
     * 取消订阅断开连接，释放资源
     */
    public void release() {
        // Clearing the listener first also stops a poll thread that is mid-reconnect from
        // re-subscribing, since it checks messageListener.
        messageListener = null;
        shadowCallback = null;
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.disconnect();
                LogUtil.verboseWithTag(TAG, "mqtt.connect.onDestory ::: \u65ad\u5f00");
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        if (reconnectThread != null) reconnectThread.interrupt();
        closeClient();
        cancelTimer();
    }

    //返回是否连接
    public boolean isConnected() {
        if (mqttClient != null) {
            return mqttClient.isConnected();
        } else {
            return false;
        }
    }

    /**
     * 重新连接
     */
    public void reconnect() {
        // A one-element array lets the anonymous poll thread set a flag, which a captured local
        // could not do because captured locals must be effectively final.
        final boolean[] isResume = { false };
        if (mqttClient != null && !mqttClient.isConnected()) {
            try {
                mqttClient.reconnect();
                // 轮询等待连接恢复后重新订阅
                if (reconnectThread != null) reconnectThread.interrupt();
                reconnectThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls every 500 ms and ends once the client reports connected or this
                        // thread is interrupted by a later reconnect or by release.
                        while (!isResume[0]) {
                            try {
                                // E.g. a connection back after 1.2 s is seen on the third wake-up,
                                // at 1.5 s.
                                Thread.sleep(500);
                                if (mqttClient.isConnected()) {
                                    isResume[0] = true;
                                    LogUtil.verboseWithTag(TAG, "mqttClientUtil.mqtt.connect ::: \u91cd\u8fde\u6210\u529f\uff0c\u6b63\u5728\u91cd\u65b0\u8ba2\u9605  , \u662f\u5426\u8fde\u63a5 :: " + mqttClient.isConnected());
                                    if (null != messageListener) { // 初始化过才订阅
                                        // Subscriptions are made again because MqttConnectOptions
                                        // defaults to a clean session, which drops them on
                                        // reconnect; this also restarts the heartbeat cancelled by
                                        // connectionLost.
                                        subscribeTopics();
                                    }
                                }
                            } catch (InterruptedException e) {
                                return;
                            } catch (Exception e) {
                                LogUtil.verboseWithTag(TAG, "mqttClientUtil.mqtt.connect ::: \u91cd\u8fde\u8ba2\u9605\u5931\u8d25" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                });
                reconnectThread.start();
                LogUtil.verboseWithTag(TAG, "mqttClientUtil.mqtt.connect.onResume ::: \u6b63\u5728\u5c1d\u8bd5\u91cd\u8fde , \u662f\u5426\u8fde\u63a5 :: " + mqttClient.isConnected());
            } catch (MqttException e) {
                LogUtil.verboseWithTag(TAG, "mqttClientUtil.mqtt.connect.MqttException ::: \u91cd\u8fde " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * mqtt 反馈物影模型
     * @param payloadContent 反馈物影消息体
     */
    public void publish(final String payloadContent) {
        publishThrottled(payloadContent, 0L);//不设置间隔,直接调用
    }

    /**
     * 截流式publish, 防抖 ,频繁发送时 更新物影间隔至少 millisecond 毫秒
     * @param payload 物影消息体
     * @param millisecond 对消息发送间隔至少 millis 毫秒
     */
    public void publishThrottled(final String payload, final long millisecond) {
        long publishTime = Long.parseLong(TimeUtil.currentTimestamp());
        long intervalTime4TwoPublish = (publishTime - lastPublishTime);
        // E.g. with millisecond 1000 and a last publish at 5000, a call at 5600 (gap 600) is
        // dropped, not queued, and leaves lastPublishTime at 5000; a call at 6200 (gap 1200) is
        // sent and sets it to 6200.
        if ( intervalTime4TwoPublish >= millisecond) {
            LogUtil.verboseWithTag(TAG, " \u6700\u8fd1\u4e24\u6b21mqtt\u6d88\u606f\u53d1\u9001\u65f6\u95f4\u95f4\u9694 ===> " + intervalTime4TwoPublish);
            // A new thread per send keeps the caller from blocking, since MqttTopic.publish can
            // wait while the message is sent.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mqttClient == null) return;
                    MqttTopic shadowTopic = mqttClient.getTopic(ShadowTopics.shadowUpdateTopic(deviceId));
                    MqttMessage message = new MqttMessage();
                    // QoS 1 asks for at-least-once delivery; not retained, so the broker keeps no
                    // copy for later subscribers.
                    message.setQos(1);
                    message.setRetained(false);
                    message.setPayload(EncodingUtil.encode(payload).getBytes());
                    try {
                        LogUtil.verboseWithTag(TAG, "publish.msg :::: " + EncodingUtil.encode(payload));
                        shadowTopic.publish(message);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            // The time is recorded when the send thread starts, not on delivery, and also when
            // that thread finds no client.
            lastPublishTime = publishTime;
        } else {
            LogUtil.verboseWithTag(TAG, "mqtt\u6d88\u606f\u53d1\u9001\u8fc7\u4e8e\u9891\u7e41,\u5f53\u524d\u95f4\u9694\u65f6\u95f4\u4e3a ===> " + intervalTime4TwoPublish);
        }
    }

    /**
     * 连接mqtt
     *
     * @param callBack       状态回调
     */
    public void connect(ShadowCallback callBack) {
        shadowCallback = callBack;
        new ConnectThread().start();
    }

    //连接线程
    private class ConnectThread extends Thread {
        @Override
        public void run() {
            try {
                // Closing any previous client first keeps repeated connect calls from leaving an
                // old connection open.
                closeClient();
                mqttClient = new MqttClient(host, clientId, new MemoryPersistence());
                // The callback is set before connecting so a connection lost during subscribe
                // still reaches connectionLost.
                mqttClient.setCallback(new ConnectionCallback());
                IMqttToken tok = mqttClient.connectWithResult(new MqttConnectOptions());
                LogUtil.verboseWithTag(TAG, "mqtt.IMqttToken ::: " + tok.isComplete());
                tok.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        LogUtil.verboseWithTag(TAG, "mqtt.tok.setActionCallback.onSuccess ::: ");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        LogUtil.verboseWithTag(TAG, "mqtt.tok.setActionCallback.onFailure ::: ");
                    }
                });
                subscribeTopics();
            } catch (MqttException e) {
                e.printStackTrace();
                // A failed connect is reported like a lost connection; nothing here retries.
                if (shadowCallback != null) shadowCallback.onDisconnected();
            }
        }
    }

    /**
     * 连接mqtt 监听
     */
    private class ConnectionCallback implements MqttCallback {
        @Override
        public void connectionLost(Throwable cause) {
            LogUtil.errorWithTag(TAG, "mqtt.connectCallback.connectionLost ::: \u8fde\u63a5\u4e22\u5931 " + Log.getStackTraceString(cause));
            cancelTimer(); // 先清除掉所有在跑的定时器
            if (shadowCallback != null)
                shadowCallback.onDisconnected();
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // Only logs: messages on topics subscribed with a listener go to MessageListener
            // instead.
            LogUtil.verboseWithTag(TAG, "mqtt.connectCallback.messageArrived ::: " + topic + message.toString());
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            LogUtil.verboseWithTag(TAG, "mqtt.connectCallback.deliveryComplete ::: deliveryComplete.............");
        }
    }

    /**
     * 订阅消息回调
     */
    private class MessageListener implements IMqttMessageListener {
        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            LogUtil.debugWithTag(TAG, "mqtt.messageListener.received.msg::: " + topic + message.toString());
            // Messages arriving after release are dropped because the callback is then null.
            if (StringUtil.isEmpty(topic) || shadowCallback == null) return;
            if (topic.contains(ShadowTopics.shadowGetAcceptedTopic(deviceId))) {
                // 获取到物影后取消get订阅, off this callback thread, on which the blocking call waits
                if (mqttClient != null) new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mqttClient.unsubscribe(ShadowTopics.shadowGetWildcardTopic(deviceId));
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                T respBean = parseMessage(message);
                shadowCallback.onShadowReceived(respBean, message.toString());
            } else if (topic.contains(ShadowTopics.shadowUpdateTopic(deviceId))) {
                T respBean = parseMessage(message);
                shadowCallback.onShadowReceived(respBean, message.toString());
            }
        }
    }
}
