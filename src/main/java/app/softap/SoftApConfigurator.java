/*
 * Drives SoftAP provisioning of a device through one process-wide instance. checkSoftApVersion
 * either joins the setup hotspot or, when already on it, repeatedly opens a TCP connection to the
 * device and reads its status reply. From an accepted reply it keeps the option flags, bind token
 * and device bean. startSoftAp then writes the Wi-Fi credentials over that same socket and may
 * start pair-status polling. startListening waits for the device's UDP reply using the payload and
 * extra data saved by startSoftAp, while stopConfig and reset return the run state to its
 * defaults.
 */
package app.softap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valtedor.sdk.bean.config_net.SoftApLinkDeviceBean;
import com.valtedor.sdk.bean.config_net.SoftApLinkParamBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.softap.callback.SoftApBindListener;
import app.softap.callback.SoftApCheckListener;
import app.softap.callback.SoftApDiscoveryListener;

import belderix.log.MxLog;

import tools.TimeUtil;
import tools.TokenGenerator;

public class SoftApConfigurator extends WifiSetupBase {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile SoftApConfigurator instance;

    /**
     * Opened by the check thread and later written to by startSoftAp; each new check attempt and
     * each reset close it.
     */
    private Socket setupSocket;

    // 保存待发送的配网信息
    private String configPayload;


    // 标识udp绑定消息的header extra data
    private String extraData;

    /**
     * Capability bits reported by the device. The default 3 lacks bit 0x0004, so push fields are
     * not sent and polling is not started unless the device reports an option with that bit.
     */
    private Integer option = Integer.parseInt("3");

    /**
     * Raising this ends the check thread's outer loop, and it also decides whether an exception is
     * reported to the check listener.
     */
    private boolean checkStopped = true;

    /**
     * False from startSoftAp until reset; volatile because the poller and callback threads read
     * it.
     */
    private volatile boolean idle = true;

    // 用于轮询配对结果线程的状态
    volatile boolean pairing = false;

    /**
     * Keeps a second startSoftAp call from launching another poller thread until reset clears it.
     */
    private boolean pollingStarted = false;

    private WifiManager.MulticastLock multicastLock;

    /**
     * Filled from the device's check reply and updated by PairStatusCallback; reset clears it.
     */
    SoftApLinkDeviceBean deviceBean;

    /**
     * Sent by the poller in each pair-status request; it stays empty until a check reply contains
     * bind_token.
     */
    String bindToken = "";

    private static final String TAG = "b";

    /**
     * The context is used only to reach the Wi-Fi service and is not kept.
     */
    private SoftApConfigurator(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = manager.createMulticastLock("localWifi");
    }

    /**
     * The context passed on the first call builds the instance; later calls ignore their argument.
     */
    public static SoftApConfigurator getInstance(Context context) {
        if (instance == null) {
            synchronized (SoftApConfigurator.class) {
                if (instance == null) {
                    instance = new SoftApConfigurator(context);
                }
            }
        }
        return instance;
    }

    // 将 socket 绑定到Wi-Fi网络上
    private void bindSocketToWifi(Context context, Socket socket) {
        // Before Lollipop the socket is left unbound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the first network of Wi-Fi type is used; a bind failure is printed and the
            // socket is left unbound.
            for (Network network : manager.getAllNetworks()) {
                if (manager.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
                    try {
                        network.bindSocket(socket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }


    // 开始轮询，直到配对完成
    private void startPairPolling(Context context, SoftApBindListener listener) {
        // Polling starts only while a configuration is active, and at most once until reset clears
        // pollingStarted.
        if (!isIdle() && !pollingStarted) {
            pollingStarted = true;
            // pairing is set before the thread starts, so the poller's loop condition holds on its
            // first check.
            pairing = true;
            new Thread(new PairStatusPoller(this, context, listener)).start();
        }
    }

    private void closeSetupSocket() {
        if (setupSocket != null && !setupSocket.isClosed()) {
            try {
                setupSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The field is cleared even when close fails, so the next attempt always creates a fresh
        // socket.
        setupSocket = null;
    }

    public void startListening(SoftApDiscoveryListener listener) {
        // Uses the payload and extra data saved by startSoftAp; both are null before that call and
        // after reset.
        startUdpListener(true, configPayload, extraData, listener);
    }

    public boolean isIdle() {
        return idle;
    }

    public void stopConfig() {
        // checkStopped is raised before reset closes the setup socket, so the exception this
        // causes in the check thread is not reported as a check error.
        checkStopped = true;
        if (multicastLock != null && multicastLock.isHeld()){
            multicastLock.release();
        }
        reset();
    }

    /**
     * 查询设备版本信息
     */
    public void checkSoftApVersion(final Context context, final SoftApCheckListener listener) {
        // The lock is acquired on every call but released only by stopConfig.
        multicastLock.acquire();
        checkStopped = false;
        // One-element arrays let the anonymous thread change these flags, since captured locals
        // must be effectively final.
        final boolean[] shouldListen = { true };
        final boolean[] checkResult = { true };

        String currentSsid = getCurrentSsid(context);
        MxLog.debugWithTag(TAG, String.format("startCheckSoftApVersion < ----- \u8fde\u63a5\u7684 Wi-Fi = %s ------>", currentSsid));

        // shouldListen is still true here, so the SSID test alone chooses between talking to the
        // device and joining its hotspot.
        if (shouldListen[0] && "NORTHWIND Setup".equals(currentSsid)) {
            // 连接到设备
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // readStart drops to 0 once a read decodes to the same byte count it returned;
                    // only then is the buffer handled.
                    int readStart = 1;
                    String buffer = "";
                    while (shouldListen[0] && !checkStopped) {
                        readStart = 1;
                        try {
                            // 每次检测的时候 socket 对象都要创建
                            closeSetupSocket();
                            setupSocket = new Socket();

                            // 将 socket 绑定到Wi-Fi网络上
                            bindSocketToWifi(context, setupSocket);

                            // 连接设备 10.0.0.1:30123，超时 8000 毫秒
                            setupSocket.connect(new InetSocketAddress(
                                    InetAddress.getByName("10.0.0.1"), 30123), 8000);
                            // 获取此套接字的输入流。
                            InputStream inputStream = setupSocket.getInputStream();

                            while (true) {
                                if (readStart == 0) {
                                    MxLog.warnWithTag(TAG, " startCheckSoftApVersion ===> SoftAP - \u63a5\u6536\u5230\u8bbe\u5907SoftAp\u4fe1\u606f ==> " + buffer);
                                    if (!TimeUtil.isEmpty(buffer)) {
                                        // Only a reply for which TimeUtil.parseCode returns 100 is
                                        // accepted, and checkResult lets that happen at most once
                                        // per call.
                                        if (TimeUtil.parseCode(buffer) == 100){
                                            if (checkResult[0]) {
                                                checkResult[0] = false;
                                                shouldListen[0] = false;
                                                checkStopped = true; //停止轮询
                                                MxLog.warnWithTag(TAG, " startCheckSoftApVersion ===> SoftAP - belderix.softap ===> " + buffer);
                                                if (listener != null) {
                                                    JSONObject jsonObject = JSON.parseObject(buffer);
                                                    String data = jsonObject.getString("data");
                                                    if (!TextUtils.isEmpty(data)){
                                                        if (JSON.parseObject(data).containsKey("option")){
                                                            // option, bind_token and the whole data object as a
                                                            // device bean are kept for startSoftAp and the
                                                            // poller.
                                                            option = JSON.parseObject(data).getInteger("option");
                                                            MxLog.warnWithTag(TAG," startCheckSoftApVersion ===> \u6253\u5370 option ===> " + String.valueOf(option));
                                                        }
                                                        if (JSON.parseObject(data).containsKey("bind_token")){
                                                            bindToken = JSON.parseObject(data).getString("bind_token");
                                                            MxLog.warnWithTag(TAG," startCheckSoftApVersion ===> \u6253\u5370 mBindToken ===> " + bindToken);
                                                        }
                                                        deviceBean = JSON.parseObject(data,SoftApLinkDeviceBean.class);
                                                    }
                                                    // The listener receives the raw data string, which
                                                    // may be null or empty, and is told success whenever
                                                    // the code check passed.
                                                    listener.onCheckResult(true, data);
                                                }
                                            }
                                        }

                                    }
                                    Thread.sleep(500); // 延迟 0.5 秒，防止信息读取频繁
                                    // The break returns to the outer loop, which closes this
                                    // socket and connects again unless the check has stopped.
                                    break;
                                }
                                // 读取设备返回的数据，缓冲区 10000 字节
                                byte[] bytes = new byte[10000];
                                // A read of -1 at end of stream makes the String constructor below
                                // throw, and the catch then ends the check.
                                int readByte = inputStream.read(bytes);
                                buffer = new String(bytes, 0, readByte, "utf-8");
                                // With a UTF-8 default, 12 ASCII bytes decode and re-encode to 12
                                // bytes, so the reply is handled. A read that ends inside a
                                // multi-byte character re-encodes to a different length, and the
                                // next read replaces the buffer instead of adding to it.
                                byte[] length_byte = buffer.getBytes();

                                if (length_byte.length == readByte) {
                                    readStart = 0;
                                }

                            }
                        }catch (Exception e) {
                            MxLog.errorWithTag(TAG, "Exception ===> " + e.getMessage());
                            // An error caused by stopConfig closing the socket is not reported,
                            // because checkStopped is already true by then.
                            if (!checkStopped && listener != null) {
                                listener.onCheckError(e);
                            }
                            e.printStackTrace();
                            // Any failure ends the outer loop; the check is not retried.
                            checkStopped = true;
                            closeSetupSocket();
                        }
                    }
                }
            }).start();

        } else if (shouldListen[0]) {
            // 未连接到设备热点时，尝试连接
            connectToSetupAp(context);
        }
    }

    /**
     * 写入配网信息
     * @param context 作用域
     * @param mRequest 配网信息
     * @param listener 绑定成功监听器
     */
    public void startSoftAp(Context context,SoftApLinkParamBean mRequest,SoftApBindListener listener){
        // Marks a configuration as active, which the poller and the pair-status callback both
        // require.
        idle = false;
        // A fresh token for each run lets startUdpListener tell this run's UDP replies apart from
        // others.
        extraData = TokenGenerator.generate();
        //要发送的信息
        JSONObject jsonObject = new JSONObject();
        // With a null request the message is an empty JSON object, and configPayload keeps its
        // previous value.
        if (mRequest != null){
            String ssid = mRequest.getSsid();
            String password = mRequest.getPassword();
            String registration_id = mRequest.getRegistration_id();
            String push_type = mRequest.getPush_type();
            String app_id = mRequest.getApp_id();
            String secret = mRequest.getSecret();
            String user_id = mRequest.getUser_id();
            String deviceName = mRequest.getDeviceName();
            // Saved for startUdpListener, which derives the decryption key and IV from the digest
            // of this concatenation.
            configPayload = ssid+password+extraData;
            JSONObject configData = new JSONObject();
            configData.put("ssid", ssid);
            configData.put("password", password);
            configData.put("ExtraData", extraData);
            configData.put("DeviceName", deviceName);
            // option 含 0x0004 时上报推送信息
            if ((option & 0x0004) != 0) {
                configData.put("registration_id", registration_id);
                configData.put("push_type", push_type);
                configData.put("app_id", app_id);
                configData.put("secret", secret);
                configData.put("user_id", user_id);
            }
            configData.put("option", option);

            jsonObject.put("type", "config");
            jsonObject.put("data", configData);
        }
        try {
            // outputStream 写入手机数据给设备
            OutputStream outputStream = setupSocket.getOutputStream();
            outputStream.write(jsonObject.toString().getBytes());
            outputStream.flush();

            //获取返回数据
            InputStream inputStream = setupSocket.getInputStream();
            byte[] bytes = new byte[256];
            // A single read of up to 256 bytes is taken as the device's acknowledgment; any
            // positive count counts as success.
            int readByte = inputStream.read(bytes);
            MxLog.warnWithTag(TAG,"SoftAP  ===> startSoftAp " + "- Result===> " + new String(bytes, 0, Math.max(readByte, 0)));
            if (!setupSocket.isClosed()) {
                setupSocket.close();
            }
            // Polling runs only for devices whose option has bit 0x0004, and only after a positive
            // acknowledgment.
            if (readByte > 0 && (option & 0x0004) != 0) {
                startPairPolling(context, listener);
            }
            listener.onSoftApResult(readByte > 0);
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException while writing or reading reports failure to the listener.
            listener.onSoftApResult(false);
        }
    }

    /**
     * 停止检查
     */
    public void resumeChecking() {
        // Only raises checkStopped, which ends the check thread's loop after its current pass.
        checkStopped = true;
    }

    /**
     * Returns the run state to its initial values, including option back to 3. Clearing idle and
     * pairing also stops a running poller, and both the UDP socket and the setup socket are
     * closed.
     */
    public void reset() {
        idle = true;
        configPayload = null;
        extraData = null;
        bindToken = "";
        option = Integer.parseInt("3");
        deviceBean = null;
        pairing = false;
        pollingStarted = false;
        closeSocket();
        closeSetupSocket();
    }


}
