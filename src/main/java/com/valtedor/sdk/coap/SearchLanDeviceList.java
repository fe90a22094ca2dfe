/*
 * Finds devices on the local network by sending CoAP GET requests to a multicast address and
 * collecting the replies during a time window. searchLanDeviceList acquires a Wi-Fi multicast
 * lock, then issues one or two requests through coapGetRequest on a new thread. Each request arms
 * a delayed Handler message that closes the window and releases the lock, plus a delayed task that
 * destroys its endpoint. An interceptor reads each reply, decrypts it when needed, stores it by
 * device id and passes it to the listener. stopSearchLanDeviceList closes the window early.
 */
package com.valtedor.sdk.coap;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.valtedor.sdk.bean.coap.FoundDeviceInfoBean;
import belderix.log.MxLog;
import lansearch.LanSearchListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.network.Endpoint;

import util.CryptoUtil;
import util.HashUtil;
import util.TimeUtil;

/**
 * 功能描述:Coap 探索局域网设备
 */
public class SearchLanDeviceList {
    /**
     * Volatile so that the double-checked locking in getInstance only ever sees a fully built
     * instance.
     */
    private static volatile SearchLanDeviceList sSearchLanDeviceList = null;
    private final static String TAG = "SearchLanDeviceList";
    private WifiManager.MulticastLock mMulticastLock;
    private Context mCtx;
    /**
     * Starts true; coapGetRequest sets it false, and the stop message or stopSearchLanDeviceList
     * sets it back. Replies arriving while it is true are ignored.
     */
    private volatile boolean mIsStoppedSearchDevice = true;
    private long mSearchDeviceDelayMillis = 10;
    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that first
     * calls getInstance.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                mIsStoppedSearchDevice = true;
                if (mMulticastLock != null && mMulticastLock.isHeld())
                    mMulticastLock.release();
                MxLog.verboseWithTag(TAG, " 停止搜索局域网设备 ");
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only the first call's Context is kept, as its application context; the ctx argument of later
     * calls is ignored.
     */
    public static SearchLanDeviceList getInstance(Context ctx) {
        if (sSearchLanDeviceList == null) {
            synchronized (SearchLanDeviceList.class) {
                if (sSearchLanDeviceList == null) {
                    sSearchLanDeviceList = new SearchLanDeviceList(ctx);
                }
            }
        }
        return sSearchLanDeviceList;
    }

    /**
     * Returns a value from 0 to 65534, which is passed to client.get as the request's accept
     * value.
     */
    private int getRandomAccept() {
        int delayMillis;
        Random random = new Random();
        delayMillis = random.nextInt(65535);// ~max, exclusive
        return delayMillis;
    }

    public boolean isStoppedSearchLanDeviceList() {
        return mIsStoppedSearchDevice;
    }

    private SearchLanDeviceList(Context ctx) {
        this.mCtx = ctx.getApplicationContext();
        if (mMulticastLock == null) {
            WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mMulticastLock = wifiManager.createMulticastLock("SearchLanDeviceListWifiLock");
            // Not reference counted, so a single release undoes any number of acquire calls made
            // by repeated searches.
            mMulticastLock.setReferenceCounted(false);
        }
    }

    /**
     * @param isLocationData        为 true 时额外请求 224.0.1.187:5683/sys/dev/info，
     *                              无论取值都会请求 224.0.1.187:5683/sys/dev/info/encryption
     * @param searchDeviceDelayMill 搜索设备时长，单位毫秒
     * @param callback              回调
     */
    public void searchLanDeviceList(final boolean isLocationData, final long searchDeviceDelayMill, final LanSearchListener callback) {
        if (mMulticastLock != null)
            mMulticastLock.acquire();
        // Both requests are issued one after the other on this thread, but client.get with a
        // handler returns without waiting, so their windows overlap.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isLocationData)
                    coapGetRequest("224.0.1.187:5683/sys/dev/info", searchDeviceDelayMill, callback);

                coapGetRequest("224.0.1.187:5683/sys/dev/info/encryption", searchDeviceDelayMill, callback);
            }
        }).start();
    }

    /**
     * 停止搜索局域网设备
     */
    public void stopSearchLanDeviceList() {
        if (mMulticastLock != null) {
            if (mMulticastLock.isHeld()) {
                mMulticastLock.release();
            }
        }
        mIsStoppedSearchDevice = true;
        if (mHandler != null && mHandler.hasMessages(1)) {
            MxLog.verboseWithTag(TAG, "stopSearchLanDeviceList 销毁 Handler  ==================>");
            // Only pending stop messages are removed; the endpoint destroy tasks already posted
            // still run when their delay ends.
            mHandler.removeMessages(1);
        }
        MxLog.verboseWithTag(TAG, "stopSearchLanDeviceList 停止局域网设备发现 ==================>");
    }

    private void coapGetRequest(String url, long searchDeviceDelayMill, final LanSearchListener callback) {

        Uri uri = null;
        try {
            // The setting "airindex.lansearch" (host:port), when set, takes the multicast address's place.
            uri = Uri.parse("coap://" + url.replace("224.0.1.187:5683", System.getProperty("airindex.lansearch", "224.0.1.187:5683")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each call reopens the window, and the first of the pending stop messages to fire closes
        // it for both requests.
        this.mIsStoppedSearchDevice = false;
        this.mSearchDeviceDelayMillis = searchDeviceDelayMill;

        if (mHandler != null)
            mHandler.sendEmptyMessageDelayed(1, searchDeviceDelayMill);

        // One map per request, so replies to the two URLs are collected and reported separately.
        final Map<String, FoundDeviceInfoBean> devices = new HashMap<>();

        CoapClient client = new CoapClient(String.valueOf(uri));
        final Endpoint endpoint = new CoapEndpoint();
        endpoint.addInterceptor(new SilentMessageInterceptor() {
            @Override
            public void receiveResponse(Response response) {
                if (!mIsStoppedSearchDevice) {
                    String payloadString = response.getPayloadString();// 获得到设备的 payload 信息
                    String hostAddress = response.getSource().getHostAddress();// 获得到设备的 Ip 地址
                    MxLog.d("接收消息 ------>>>>>> " + response.getPayloadString());
                    MxLog.d("Ip 地址为 coap 得到::: " + response.getSource().getHostAddress());
                    MxLog.debugWithTag(TAG, " startSearchDeviceList <=== payloadMessage ===> " + payloadString);
                    FoundDeviceInfoBean bean = JSON.parseObject(payloadString, FoundDeviceInfoBean.class);

                    // A null parse result drops the reply.
                    if (bean == null)
                        return;

                    // 其他信息不变，重新设置IP地址
                    bean.setIp_address(hostAddress);

                    // 对控制设备信息进行解密操作
                    if (!TextUtils.isEmpty(bean.getOption()) && !TextUtils.isEmpty(bean.getDidt())) {
                        // Only option "3" triggers decryption; with any other option the device id
                        // and token come from the payload as parsed.
                        if (TextUtils.equals("3", bean.getOption())) {
                            // 密钥前一半作为 key，后一半作为 iv
                            String encryptSecret = HashUtil.hash("SampleName" + TimeUtil.getTimeString(mCtx));
                            // Example: a 32-character hash gives the key characters 0–15 and the
                            // iv characters 16–31. With an odd length such as 33, the iv gets the
                            // extra character.
                            String iv = encryptSecret.substring(encryptSecret.length() / 2, encryptSecret.length());
                            String key = encryptSecret.substring(0, encryptSecret.length() / 2);
                            // 使用 key 和 iv 解密 didt 数据，结果格式为 deviceId&deviceToken
                            String decrypted = CryptoUtil.decrypt(bean.getDidt(), key, iv);
                            int idx = decrypted == null ? -1 : decrypted.indexOf("&");
                            // A null decryption result, or one without '&', drops the reply.
                            if (idx < 0)
                                return;
                            String deviceId = decrypted.substring(0, idx);
                            // Splits on the first '&' only, so "a&b&c" gives the id "a" and the
                            // token "b&c".
                            String deviceToken = decrypted.substring(idx + 1, decrypted.length());
                            MxLog.debugWithTag(TAG, "解密数据 --------->>>  deviceId :: " + deviceId);

                            // 设置设备 id 和 设备 token
                            bean.setDevice_id(deviceId);
                            bean.setDevice_token(deviceToken);
                        }
                    }

                    // The first reply for each device id wins, and later replies with the same id
                    // leave the stored bean unchanged. The listener is still called with the whole
                    // map every time.
                    if (!devices.containsKey(bean.getDevice_id())) {
                        devices.put(bean.getDevice_id(), bean);
                    }
                    if (callback != null) {
                        callback.onDevicesFound(devices);
                    }
                }
            }
        });

        client.setEndpoint(endpoint);
        // Same value as the search window, so the request stops waiting when the window closes.
        client.setTimeout(searchDeviceDelayMill);
        // Both callbacks are empty because the interceptor above handles the replies.
        CoapHandler coapHandler = new CoapHandler() {
            @Override
            public void onLoad(CoapResponse response) {

            }

            @Override
            public void onError() {
            }
        };
        client.get(coapHandler, getRandomAccept());
        if (mHandler != null)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Closes this request's endpoint once its window ends, even if the search was
                    // stopped earlier.
                    endpoint.destroy();
                }
            }, searchDeviceDelayMill);
    }

}
