/*
 * Provides the Wi-Fi plumbing shared by SoftAP setup: joining the device's setup hotspot from a
 * scan, building open or WPA network configurations, and reading the current SSID. It also runs a
 * background UDP listener on port 8000. That listener keeps only replies whose ExtraData matches
 * the current run's token, and it decrypts the device id and token when the reply carries an
 * option. It answers a discovery status with a close message and reports the outcome to the
 * discovery listener. The UDP socket is a shared field that closeSocket and the subclass's reset
 * clear.
 */
package app.softap;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.valtedor.sdk.bean.config_net.SoftApConfigNetBean;
import com.valtedor.sdk.bean.config_net.SoftApUdpEncryptionBean;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import app.softap.callback.SoftApDiscoveryListener;

import belderix.log.MxLog;

import util.CryptoUtil;
import util.HashUtil;

/**
 * SoftAP 配网的 Wi-Fi 连接与 UDP 监听
 */

abstract class WifiSetupBase {
    private static final String  TAG = "a";
    /**
     * Created lazily by the listener thread and shared with closeSocket, so closing it from
     * another thread interrupts a receive in progress.
     */
    protected DatagramSocket  socket = null;

    /**
     * 连接到设备热点
     * @param context 作用域
     */
    protected void connectToSetupAp(Context context) {
        WifiManager wm = getWifiManager(context);
        // startScan only requests a scan; getScanResults may still return results from an earlier
        // scan.
        wm.startScan();

        for (ScanResult result : wm.getScanResults()) {
            // The first result whose SSID contains the setup name is used. A saved configuration
            // for it is enabled; otherwise a new open network is added.
            if (result.SSID.contains("Northwind")) {
                WifiConfiguration config = findConfiguredNetwork(context,
                        result.SSID);
                if (config != null) {
                    // Passing true to enableNetwork disables the other networks, so the phone
                    // switches to this one.
                    wm.enableNetwork(config.networkId, true);
                } else {
                    // 创建WIFI网络的SSID
                    createNetwork(wm, result.SSID, "", 0);
                }
                break;
            }
        }
    }

    /**
     * 关闭udp连接
     */
    protected void closeSocket() {
        // Does nothing when no socket exists; the field is cleared so the listener creates a new
        // socket next time.
        if (socket != null) {
            if (socket.isConnected()) {
                socket.disconnect();
            }

            if (!socket.isClosed()) {
                socket.close();
            }
            socket = null;
        }
    }

    /**
     * 创建WIFI网络的SSID
     *
     * @param wm
     *            ：管理WiFi连接的主要类的实例是在Android应用程序中使用
     * @param ssid
     *            ：wifi ssid
     * @param password
     *            ：wifi password
     * @param type
     *            ：wifi type (0无加密 1WPA)
     * @return 返回WifiManager
     */
    protected WifiManager createNetwork(WifiManager wm, String ssid,
                                        String password, int type) {
        // WifiConfiguration：WiFi网络的配置
        WifiConfiguration config = new WifiConfiguration();

        // Every allowed set is cleared first, so only the bits set below apply.
        config.allowedAuthAlgorithms.clear(); // 允许的身份验证算法
        config.allowedGroupCiphers.clear(); // 允许的组密码
        config.allowedKeyManagement.clear(); // 允许的密钥管理
        config.allowedPairwiseCiphers.clear(); // 允许的成对加密算法
        config.allowedProtocols.clear(); // 允许的安全协议
        // Android expects a text SSID wrapped in double quotes.
        config.SSID = "\"" + ssid + "\""; // 网络的SSID。
        // 没有密码的连接wifi
        if (type == 0) {

            // Type values other than 0 and 1 add a configuration with no key management set.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); // 不使用密钥管理
        }
        // 连接使用WPA_PSK密码的wifi
        if (type == 1) {
            // PreSharedKey：pre-shared密钥用于WPA-PSK密钥管理协议。
            config.preSharedKey = "\"" + password + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.OPEN);// 允许的身份验证算法
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.TKIP);// 允许的组密码
            config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.WPA_PSK);// 设置WPA和WPA2加密
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.TKIP);// 允许的成对加密协议
            config.allowedProtocols
                    .set(WifiConfiguration.Protocol.WPA); // 允许的安全协议
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.CCMP);// 允许的组密码
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.CCMP);// 允许的成对加密协议
            // config.status表示wifi状态
            config.status = WifiConfiguration.Status.ENABLED;
        }
        // 然后添加WIFI网络的SSID
        int addId = wm.addNetwork(config);
        // 连接到该网络
        wm.enableNetwork(addId, true);
        return wm;
    }

    public String getCurrentSsid(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        // getSSID returns a known SSID in quotes, so the quotes are stripped before it is compared
        // with a plain name.
        return wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");
    }

    public WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public WifiConfiguration findConfiguredNetwork(Context context,String ssid) {
        WifiManager wm = getWifiManager(context);
        for (WifiConfiguration configuration : wm.getConfiguredNetworks()) {
            // Saved configurations hold quoted SSIDs, so the plain name is wrapped before
            // comparing.
            if (configuration.SSID.equals("\"" + ssid + "\"")) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * 设备回复绑定消息的接收线程
     *
     * @param listener 设备配网成功后收到的设备监听器
     */
    protected void startUdpListener(final boolean discovery,final String configPayload,final String extraData,final SoftApDiscoveryListener listener) {

        // Local to each call, so each started listener stops on its own while all of them share
        // the one socket field.
        final boolean[] shouldListen = { true };

        Thread listenerThread = new Thread() {

            @Override
            public void run() {
                while (shouldListen[0]) {
                    try {
                        if (socket == null) {
                            // Created unbound so that address reuse can be enabled before binding
                            // to port 8000.
                            socket = new DatagramSocket(null);
                            socket.setReuseAddress(true);
                            socket.bind(new InetSocketAddress(8000));
                        }
                        // Datagrams longer than 1024 bytes are cut to the buffer size.
                        byte[] bytes = new byte[1024];
                        DatagramPacket respPacket = new DatagramPacket(bytes, bytes.length);
                        socket.receive(respPacket);
                        String str = new String(respPacket.getData(), 0, respPacket.getLength());
                        SoftApUdpEncryptionBean udpBean = JSON.parseObject(str, SoftApUdpEncryptionBean.class);
                        MxLog.d(String.format("softAp  decryptDeviceData  str  --->>> %s\nudpBean  --->>> %s",str,udpBean));
                        // Text that parses to null is skipped; text that fails to parse throws and
                        // ends listening.
                        if (udpBean == null) continue;

                        String extraData1 = udpBean.getExtraData();
                        MxLog.warnWithTag(TAG,"\u8be5\u6d88\u606f\u662f\u5426\u4e3a\u5f53\u524d\u624b\u673a\u672c\u6b21\u914d\u7f51\u7684udp\u6d88\u606f ===> " + extraData.equals(extraData1) + "  udp\u6536\u5230\u7ed1\u5b9a" + str);
                        // Replies whose ExtraData differs belong to other runs and are ignored
                        // while listening continues.
                        if (!TextUtils.equals(extraData1, extraData)) continue;
                        SoftApConfigNetBean netBean = new SoftApConfigNetBean();
                        // Without an option, the device id is taken as sent; with one, the didt
                        // field is decrypted instead.
                        if (TextUtils.isEmpty(udpBean.getOption())){
                            netBean.setDevice_id(udpBean.getDevice_id());
                        }else {
                            // 配网信息的摘要前半部分为 key，后半部分为 iv
                            String md5String = HashUtil.hash(configPayload);
                            String iv = md5String.substring(md5String.length() / 2, md5String.length());
                            String key = md5String.substring(0, md5String.length() / 2);
                            String decrypt = CryptoUtil.decrypt(udpBean.getDidt(), key, iv);
                            // The decrypted text is split at its first '&': the part before is the
                            // device id and the rest is the token. Text without '&' makes
                            // substring throw, which ends listening.
                            String deviceId = decrypt.substring(0,decrypt.indexOf("&"));
                            String deviceToken = decrypt.substring(decrypt.indexOf("&")+1,decrypt.length());
                            MxLog.d("\u89e3\u5bc6\u6570\u636e --------->>> deviceId :: "+deviceId);
                            netBean.setDevice_id(deviceId);
                            netBean.setDeviceToken(deviceToken);
                            netBean.setOption(udpBean.getOption());
                        }

                        // 本次配网的消息，停止监听
                        if (shouldListen[0] && extraData.equals(extraData1)) {
                            // Listening stops after the first matching reply, whatever its status.
                            shouldListen[0] = false;

                            // 告诉设备已经配网成功
                            if (TextUtils.equals(udpBean.getStatus(), "Device_Discovery")) {
                                // For device id abc the reply reads
                                // {"Status":"Close_Discovery","Device_id":"abc"}, sent back to the
                                // sender's address on port 8000.
                                StringBuilder response = new StringBuilder();
                                response.append("{");
                                response.append("\"Status\":\"").append("Close_Discovery").append("\"");
                                response.append(",\"Device_id\":\"").append(netBean.getDevice_id()).append("\"");
                                response.append("}");
                                String responseStr = response.toString();
                                byte[] sendBuffer = responseStr.getBytes();
                                DatagramPacket sendpacket = new DatagramPacket(sendBuffer, sendBuffer.length, new InetSocketAddress(respPacket.getAddress(), 8000));
                                socket.send(sendpacket);

                                if (listener != null) {
                                    listener.onDiscoveryDeviceSuccess(netBean);
                                }
                            }else if (TextUtils.equals(udpBean.getStatus(), "Device_Failed")){
                                if (listener != null) {
                                    listener.onDiscoveryDeviceFail();
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception ends this listener and drops the shared socket.
                        shouldListen[0] = false;
                        closeSocket();
                        MxLog.errorWithTag(TAG," \u914d\u7f51\u88ab\u4e2d\u65ad ===> listenerDeviceId.Exception ===> " + e.getMessage());
                        // A socket closed by stopConfig ends listening without a failure.
                        if (listener != null && !(e instanceof SocketException)) {
                            listener.onDiscoveryDeviceFail();
                        }
                    }
                }
            }
        };
        // 单独开始一个线程
        listenerThread.start();
    }

}
