/*
 * Keeps an encrypted CoAP link to one device on the local network: it syncs message-id counters,
 * observes the device's status resource and posts control commands. setListener has to come first,
 * because it runs startSync and stores the listener and starts observing only when the sync
 * succeeds. Incoming and outgoing frames share one layout: an 8-character message id, the
 * ciphertext, then a 64-character HMAC over both. The key and IV come from hashing a fixed salt
 * plus that id. successCount holds the last accepted incoming id and failureCount the last
 * outgoing id, and each wraps from 2000000000 back to 1.
 */
package app.coap;

import android.net.Uri;

import log.AppLog;

import net.torbetra.CoapPingMonitor;

import device.DeviceListener;
import device.SendCallback;
import device.SyncCallback;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapResponse;
import org.json.JSONObject;

import util.CryptoUtil;
import util.EncodingUtil;
import util.HashUtil;
import util.MessageIds;
import util.TaskExecutor;
import util.TimeUtil;

public class CoapDevice extends CoapPingMonitor {

    final String tag=CoapDevice.class.getSimpleName();
    /**
     * Value of TimeUtil.now() at the last sync request that actually went to the device; startSync
     * uses it to throttle, and throttled calls leave it unchanged.
     */
    private long lastSyncTime = 0;

    public CoapDevice(String device, String ip) {
        this.target = device;
        this.host = ip;
    }

    /**
     * Replaces any existing observation by cancelling the old relation and shutting down the old
     * client first, so at most one observe of /sys/dev/status runs per instance; it is called only
     * from setListener after a successful sync.
     */
    private void startObserving() {
        enabled = true;
        pendingStart = true;

        Uri uri = null;
        try {
            uri = Uri.parse("coap://" + host + ":5683/sys/dev/status");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (observeRelation != null) {
            observeRelation.proactiveCancel();
        }
        if (coapClient != null) {
            coapClient.shutdown();
        }
        coapClient = new CoapClient(String.valueOf(uri));
        observeRelation =
                coapClient.observe(new CoapHandler() {
                    @Override
                    public void onLoad(CoapResponse response) {
                        AppLog.verboseWithTag(tag, "设备 ===> " + target + " <=== onLoad 订阅返回元数据   --------> " + response.getResponseText());
                        // Runs for every notification before any validation, so even frames
                        // rejected below still go through startPinging.
                        startPinging(listener); //在线状态检查
                        String resMsg = response.getResponseText();
                        // Frames shorter than 72 characters cannot hold the 8-character id plus
                        // the 64-character HMAC, so they are dropped without notifying the
                        // listener.
                        if (resMsg == null || resMsg.length() < 8 + 64) {
                            return;
                        }
                        // Example: a 100-character frame splits into id 0–7, ciphertext 8–35 and
                        // HMAC 36–99, and payloadData is the id plus the ciphertext, the same text
                        // the sender signed.
                        String dseClientMsgId = resMsg.substring(0,8);
                        int clientMsgId = MessageIds.toInt(dseClientMsgId);
                        String sha256Msg = resMsg.substring(resMsg.length() - 64, resMsg.length());
                        String payloadData = resMsg.substring(0, resMsg.length()- 64);
                        String hmacSha256 = HashUtil.hmacSha256(payloadData);
                        AppLog.verboseWithTag(tag, "设备 ===> " + target + " <=== 订阅返回元数据  ::: " + response.getResponseText() + "  \nclientMsgId --- " + clientMsgId + "  \n:sha256Msg --- " + sha256Msg + "   \npayloadData --- " + payloadData + "  \n: hmacSha256 --- " + hmacSha256);
                        // 校验消息ID是否在允许的范围内
                        if (clientMsgId < 1 || clientMsgId > 2000000000) {
                            // Every rejection branch marks the device offline when a target is
                            // set, then drops the frame without touching successCount; this first
                            // branch takes ids outside 1 to 2000000000.
                            AppLog.debug("<----------------- 消息ID检验不通过 ----------------->");
                            if (!"".equals(target) && listener != null) {
                                listener.onStateChanged(false);
                            }
                            return;
                        } else if (clientMsgId < successCount && successCount < (2000000000 - maxFailures)) {
                            AppLog.debug("<----------------- 消息ID检验不通过 ----------------->");
                            if (!"".equals(target) && listener != null) {
                                listener.onStateChanged(false);
                            }
                            return;
                        } else if (clientMsgId > (successCount + maxFailures) && clientMsgId < 2000000000) {
                            AppLog.debug("<----------------- 消息ID检验不通过 ----------------->");
                            if (!"".equals(target) && listener != null) {
                                listener.onStateChanged(false);
                            }
                            return;
                        } else if ((2000000000 - successCount) < maxFailures && clientMsgId < successCount && (maxFailures - (2000000000 - successCount) + 1) < clientMsgId) {
                            AppLog.debug("<----------------- 消息ID检验不通过 ----------------->");
                            if (!"".equals(target) && listener != null) {
                                listener.onStateChanged(false);
                            }
                            return;
                        } else {
                            AppLog.debug("<----------------- 消息ID检验通过 ----------------->");
                        }

                        //通过msgid剩下的数据sha256哈希和payload的sha256哈希值比较，相等则使用密钥IV的值解密payload
                        if (hmacSha256.equals(sha256Msg)) {
                            AppLog.debug("<----------------- 哈希值检验通过 ----------------->");
                            // Only exactly 2000000000 can reach this, since larger ids were
                            // rejected above; it becomes 1 so the range restarts.
                            if (clientMsgId >= 2000000000) { //如果mClientMessageId等于20亿，则重置为1
                                clientMsgId = 1;
                            }
                            // successCount moves only after both the id window and the HMAC check
                            // pass, so frames that fail either check never shift the window.
                            successCount = clientMsgId; //更新身份识别的记录序号
                            AppLog.debug(" <----------------- 密钥所用 mClientMessageId： " + successCount + "  clientMsgId： " + clientMsgId + "  KEY_SALT" + dseClientMsgId);
                            // The first half of the digest becomes the key and the second half the
                            // IV; a 64-character digest, for example, would give key 0–31 and IV
                            // 32–63.
                            String encryptSecret = HashUtil.hash("KEY_SALT" + dseClientMsgId);
                            String iv = encryptSecret.substring(encryptSecret.length() / 2, encryptSecret.length());
                            String key = encryptSecret.substring(0, encryptSecret.length() / 2);
                            String encryptDeviceData = resMsg.substring(8, resMsg.length() - 64);
                            String decryptDeviceData = CryptoUtil.decrypt(encryptDeviceData, key, iv);
                            // A null decryption result is treated like a failed check and reports
                            // the device offline.
                            if (encryptDeviceData != null && decryptDeviceData != null) {
                                AppLog.debug("订阅返回解密结果 ---> \n"
                                        + "encryptDeviceData: " + encryptDeviceData + " \n"
                                        + "decryptDeviceData: " + decryptDeviceData);
                                // A bare success status text carries no device data, so it is not
                                // parsed.
                                if (!("{\"status\":\"success\"}".equals(response.getResponseText()))) {
                                    if (listener != null) {
                                        try {
                                            JSONObject object = new JSONObject(decryptDeviceData);
                                            // optJSONObject returns null for a missing key, so a
                                            // payload without state or reported throws here and
                                            // the catch below drops it.
                                            String deviceId = object.optJSONObject("state").optJSONObject("reported").optString("DeviceId");
                                            // Data is forwarded only for the device this instance
                                            // watches and only while enabled is set, which stop
                                            // clears.
                                            if (target.equals(deviceId) && enabled) {
                                                AppLog.verboseWithTag(tag, "设备 ===> " + target + " <=== 订阅返回 ===>  observe状态 ::: " + observeRelation.isCanceled() + "  设备数据:::" + decryptDeviceData + "    ");
                                                listener.onData(decryptDeviceData);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                if (!"".equals(target) && listener != null) {
                                    listener.onStateChanged(false);
                                }
                            }
                        } else {
                            AppLog.debug("<----------------- 哈希值检验不通过 ----------------->");
                            if (!"".equals(target) && listener != null) {
                                listener.onStateChanged(false);
                            }
                        }
                    }

                    // Observe errors report the device offline unless stop has already cleared
                    // target.
                    @Override
                    public void onError() {
                        AppLog.verboseWithTag(tag, " <=== 设备订阅返回 ===> " + target + " <=== onError() ===>   ");
                        if (!"".equals(target) && listener != null) {
                            listener.onStateChanged(false);
                        }
                    }
                });

    }

    /**
     * callback on command send result.
     */
    final void notifyResult(SendCallback callback, boolean state) {
        if (callback != null) {
            callback.onResult(state);
        }
        // The listener also gets the send outcome as its online state; this is skipped once stop
        // has cleared target.
        if (!"".equals(target) && listener != null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Syncs the coap message id with the device.
     *
     * @param syncCallback callback on sync success or failure.
     */
    private void startSync(final SyncCallback syncCallback) {
        // Throttles syncing: when less than 10 * 60 = 600, in the units TimeUtil.now() returns,
        // has passed since the last sync, it reports success at once and leaves both counters as
        // they are.
        if ((Long.parseLong(TimeUtil.now()) - lastSyncTime) < 10 * 60) { //限制同步频率
            if (syncCallback != null) {
                syncCallback.onSuccess();
            }
            return;
        }
        lastSyncTime = Long.parseLong(TimeUtil.now());
        // A fresh incoming-id baseline is set before the request goes out, so the observe window
        // check starts from it.
        successCount = MessageIds.newId();
        // The post runs on its own thread, so callers must wait for syncCallback rather than for
        // this method to return.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                try {
                    uri = Uri.parse("coap://" + host + ":5683/sys/dev/sync");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CoapClient client = new CoapClient(String.valueOf(uri));
                // The request body is successCount formatted to 8 characters, the same width as
                // the id field of each frame.
                client.post(new CoapHandler() {

                    @Override
                    public void onLoad(CoapResponse response) {
                        AppLog.verboseWithTag(tag,"startSyncMsgId.found.device  <=== onLoad ===> 元数据： " + response.getResponseText() + "  转换为整形数据：" + MessageIds.toInt(response.getResponseText()));
                        // The device's reply, read as an id, becomes the base for outgoing ids;
                        // onMessage increments it before each send.
                        failureCount = MessageIds.toInt(response.getResponseText());
                        if (syncCallback != null) {
                            syncCallback.onSuccess();
                        }
                    }

                    @Override
                    public void onError() {
                        if (syncCallback != null) {
                            syncCallback.onFailure();
                        }
                        AppLog.verboseWithTag(tag,"startSyncMsgId.found.device  <=== onError ===>");
                    }

                }, MessageIds.format(successCount, 8), 0);
            }
        }).start();

    }

    @Override
    public void setListener(final DeviceListener listener) {
        // The listener is stored only after a successful sync; on failure it is told the device is
        // offline but is not kept, so another setListener call is needed.
        startSync(new SyncCallback() {
            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.onStateChanged(false);
                }
            }

            @Override
            public void onSuccess() {
                CoapDevice.this.listener = listener;
                AppLog.verboseWithTag(tag, "当前订阅使用的 host :: " + CoapDevice.this.host + "   deviceId ===> " + CoapDevice.this.target );
                // An empty target, as left by stop, skips observing.
                if (!"".equals(target)){
                    startObserving();
                }
            }
        });
    }

    @Override
    public void stop() {
        // Cancels the observation and clears enabled and target, which gate onData and the offline
        // notices in callbacks that still arrive afterwards.
        if (this.observeRelation != null) {
            this.observeRelation.proactiveCancel();
        }
        enabled = false;
        running = false;
        target = "";
    }

    @Override
    public void onMessage(final String msgPub, final SendCallback callback) {
        //判断host和前一次是否一样
        if (host.equals(previousHost)) {
            // When host equals previousHost the command is refused at once and nothing is sent.
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        } else if (callback != null) {
            callback.onSending();
            AppLog.verboseWithTag(tag, " <=== send lan msg ===>  \n正在发送局域网消息 ===> " + target + " \nhost ===> " + host + " \n====== ");
        }

        // Encoding happens on the caller's thread; encryption and sending run later on
        // TaskExecutor.
        final String msgStr = EncodingUtil.encode(msgPub);

        AppLog.verboseWithTag(tag, " <=== send lan msg ===>  设备 ===> " + target + " \nhost ===> " + host + " \\n====== " + msgStr);
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The outgoing id wraps from 2000000000 to 1 and otherwise goes up by one, so each
                // send uses a new id counted from the value synced in startSync.
                if (failureCount == 2000000000) {
                    failureCount = 1;
                } else {
                    failureCount++;
                }

                // Builds the same frame layout the observe handler reads: an 8-character id, the
                // ciphertext, then an HMAC over the id plus the ciphertext.
                String clientMessageId = MessageIds.format(failureCount, 8);
                String dseKeyStr = "KEY_SALT" + clientMessageId;
                String encryptSecret = HashUtil.hash(dseKeyStr);
                String iv = encryptSecret.substring(encryptSecret.length() / 2, encryptSecret.length());
                String key = encryptSecret.substring(0, encryptSecret.length() / 2);
                String encryptData = CryptoUtil.encrypt(msgStr, key, iv);
                String sha256 = HashUtil.hmacSha256(clientMessageId + encryptData);
                String payloadData = clientMessageId + encryptData + sha256;

                AppLog.debug("发送coap serverMsgId ---> " + clientMessageId);
                AppLog.debug("发送coap hmacSha256 ---> " + sha256);
                AppLog.debug("发送coap加密数据 ---> " + encryptData);
                AppLog.debug("发送coap解密数据 ---> " + CryptoUtil.decrypt(encryptData, key, iv));
                AppLog.debug("发送coap完整数据 ---> " + payloadData);

                Uri uri = null;
                try {
                    uri = Uri.parse("coap://" + host + ":5683/sys/dev/control");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CoapClient client = new CoapClient(String.valueOf(uri));
                client.post(new CoapHandler() {

                    @Override
                    public void onLoad(CoapResponse response) {
                        // Only the exact failed or success status texts produce a result; any
                        // other reply leaves the callback without onResult.
                        if ("{\"status\":\"failed\"}".equals(response.getResponseText())) {
                            AppLog.verboseWithTag(tag, " <=== send lan msg ===>  局域网消息发送 <===  失败  ===> " + target + " host ===> " + host + " ====== " + response.getResponseText());
                            notifyResult(callback, false);
                        } else if ("{\"status\":\"success\"}".equals(response.getResponseText())) {
                            AppLog.verboseWithTag(tag, " <=== send lan msg ===>  局域网消息发送 <===  成功  ===> " + target + " host ===> " + host + " ====== " + response.getResponseText());
                            notifyResult(callback, true);
                        }
                    }

                    // A transport error fails only the callback; unlike notifyResult, it does not
                    // change the listener's online state.
                    @Override
                    public void onError() {
                        AppLog.verboseWithTag(tag, " <=== send lan msg ===>  局域网消息发送 <===  失败  ===> " + target + " host ===> " + host);
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }

                }, payloadData, 0);
            }
        });
    }

}
