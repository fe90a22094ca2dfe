/*
 * Drives an appliance's Wi-Fi onboarding: the phone joins the device's open setup access point,
 * hands over the home SSID and password, returns to the home network, then finds the device and
 * registers it. There are two device paths. The SoftAP path uses SoftApConfigurator to check the
 * device, send credentials and bind it in the cloud; the EWS path uses the helper to pair and
 * discover locally. The state field, the home and setup Wi-Fi fields and TimeoutHandler's delayed
 * messages are shared between the public step methods and the asynchronous callbacks. Callers join
 * with connectSetupWifi, start a check, send or discovery step, pair onResume2 with onPause2, and
 * call release last.
 */
package app.ads;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import cn.jpush.android.api.JPushInterface;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.PhilipsPairError;
import com.galrilor.airindex.philips.PhilipsEwsHelper;
import com.galrilor.airindex.philips.PhilipsServiceManager;
import com.valtedor.sdk.bean.config_net.SoftApConfigNetBean;
import com.valtedor.sdk.bean.config_net.SoftApLinkDeviceBean;
import com.valtedor.sdk.bean.config_net.SoftApLinkParamBean;

import java.util.List;

import ads.AppEvents;
import app.cloud.ApplianceManager;
import app.cloud.CloudCallback;
import app.cloud.CloudDevice;
import app.cloud.CloudSession;
import app.softap.SoftApConfigurator;
import app.softap.callback.SoftApBindListener;
import app.softap.callback.SoftApCheckListener;
import app.softap.callback.SoftApDiscoveryListener;
import app.util2.Log2;
import app.util2.ViewUtils;
import appliance.AbstractDevice;
import appliance.BaseAppliance;
import appliance.Device;
import appliance2.DeviceManager;

/**
 * Suppresses the missing-permission lint check for every Wi-Fi and connectivity call in the class.
 */
@SuppressLint("MissingPermission")
public class PhilipsWifiConnect
{
	private static final String TAG = "PhilipsWifiConnect";

	/**
	 * The STATE_ values are stored only in the state field, while the TIMEOUT_ values are used
	 * only as Message.what codes in TimeoutHandler, so equal numbers in the two groups never meet.
	 */
	private static final int
	        STATE_IDLE = 0,                           // Wi-Fi idle
	        STATE_SETUP_WIFI_PENDING = 1,                         // Wi-Fi pending
	        STATE_SOFT_AP_READY = 2,                   // 检查SoftAP
	        STATE_SOFT_AP_PAIRING = 3,               // SoftAP paring
	        STATE_MURATA_PAIRING = 4,                // Murata paring
	        STATE_WAITING_FOR_RECONNECT = 5,                // 等待重新连接home wifi
	        STATE_SETUP_WIFI_JOINED = 9,                             // PHILIPS Setup Wi-Fi connected
	        TIMEOUT_CHECK_SOFT_AP = 2,
	        TIMEOUT_SOFT_AP_RUNNING = 3,
	        TIMEOUT_MURATA_DISCOVERY = 4,         // MXCHIP发现设备超时
	        TIMEOUT_DEVICE_DISCOVERY = 5,         // Murata发现设备超时
	        TIMEOUT_CONNECT_SETUP_WIFI = 6,         // 连接PHILIPS Setup超时
	        TIMEOUT_RECONNECT_HOME_WIFI = 7;         // 连接home wifi超时

	/**
	 * Current step of the flow: written by the step methods and the network callbacks, and read by
	 * NetworkReceiver to decide what a connectivity change means.
	 */
	private int state;

	private TimeoutHandler handler;
	private Context context;
	private PairCallback listener;

	private WifiManager wifiManager;
	private ApplianceManager deviceManager;
	private CloudSession accountManager;

	// Local AP相关
	private SoftApConfigurator softApManager;

	/**
	 * Home network identity, captured in the constructor and replaced by refreshHomeWifi or by
	 * NetworkReceiver; homeSsid is kept without surrounding quotes, and a homeNetworkId of -1
	 * means no saved configuration to disable or re-enable.
	 */
	private String homeSsid;
	private String password;
	private WifiInfo homeWifiInfo;
	private WifiInfo setupWifiInfo;
	private int homeNetworkId;
	/**
	 * Set only by addSetupNetwork on the API 28 and lower path; reconnectHomeWifi disables it
	 * there.
	 */
	private int setupNetworkId;

	/**
	 * Created lazily by sendWifiInfoToMurata and reused by the discovery, cancel and release
	 * methods.
	 */
	private PhilipsEwsHelper murataClient;

	private ConnectivityManager connectivityManager;
	private NetworkReceiver receiver;
	private IntentFilter intentFilter;
	private WifiNetworkCallback networkCallback;

	/**
	 * Reads the currently connected network as the home network straight away, so the object
	 * should be built while the phone is still on home Wi-Fi.
	 */
	public PhilipsWifiConnect(PairCallback listener, Context context)
	{
		this.state = STATE_IDLE;
		this.listener = listener;
		this.context = context;
		handler = new TimeoutHandler();
		initManagers();
		initWifiState();
	}

	public interface PairCallback
	{
		void onError(PhilipsPairError code, String ssid);

		void onDeviceAdded(Device device);

		boolean isPairingCancelled();

		boolean isHomeWifiAlive();

		void onConnectFailed();

		boolean isSetupAllowed();

		void showProgress(int msgId);

		void onSoftApReady();

		void onSoftApTimeout();

		void onHomeWifiChanged();

		void onHomeWifiLost();

		void onConnectTimeout();

		void onSetupWifiJoined();
	}

	/**
	 * Holds each step deadline as a delayed empty message on the main looper, so every timeout
	 * branch runs on the main thread. Each schedule method queues one what code, and the matching
	 * cancel removes all queued copies of it. Only the two discovery schedulers skip when a
	 * message is already queued, so repeated discovery starts keep the first 60 s deadline instead
	 * of pushing it back.
	 */
	private class TimeoutHandler extends Handler
	{

		public TimeoutHandler()
		{
			super(Looper.getMainLooper());
		}

		public void scheduleSoftApCheck()
		{
			sendEmptyMessageDelayed(TIMEOUT_CHECK_SOFT_AP, 10000L);
		}

		public void cancelSoftApCheck()
		{
			removeMessages(TIMEOUT_CHECK_SOFT_AP);
		}

		public void scheduleSoftApTimeout()
		{
			sendEmptyMessageDelayed(TIMEOUT_SOFT_AP_RUNNING, 30000L);
		}

		public void cancelSoftApTimeout()
		{
			removeMessages(TIMEOUT_SOFT_AP_RUNNING);
		}

		public void scheduleMurataTimeout()
		{
			if (hasMessages(TIMEOUT_MURATA_DISCOVERY)) return;
			sendEmptyMessageDelayed(TIMEOUT_MURATA_DISCOVERY, 60000L);
		}

		public void cancelMurataTimeoutTask()
		{
			removeMessages(TIMEOUT_MURATA_DISCOVERY);
		}

		public void scheduleDiscoveryTimeout()
		{
			if (hasMessages(TIMEOUT_DEVICE_DISCOVERY)) return;
			sendEmptyMessageDelayed(TIMEOUT_DEVICE_DISCOVERY, 60000L);
		}

		public void cancelDiscoveryTimeout()
		{
			removeMessages(TIMEOUT_DEVICE_DISCOVERY);
		}

		public void scheduleConnectTimeout()
		{
			sendEmptyMessageDelayed(TIMEOUT_CONNECT_SETUP_WIFI, 30000L);
		}

		public void cancelConnectTimeoutTask()
		{
			removeMessages(TIMEOUT_CONNECT_SETUP_WIFI);
		}

		public void scheduleReconnectTimeout()
		{
			sendEmptyMessageDelayed(TIMEOUT_RECONNECT_HOME_WIFI, 30000L);
		}

		public void cancelReconnectTimeout()
		{
			removeMessages(TIMEOUT_RECONNECT_HOME_WIFI);
		}

		/**
		 * True only while the 10 s SoftAP check deadline is still queued; SoftApCheckCallback uses
		 * this to tell an early error, which it retries, from one that arrives after the deadline
		 * fired.
		 */
		public boolean hasTimeoutPending()
		{
			return hasMessages(TIMEOUT_CHECK_SOFT_AP);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case TIMEOUT_CHECK_SOFT_AP:
					Log2.logWarning(TAG, "DEBUG---Philips - BELDERIX - Check softap timeout");
					// Still on the setup network means the device never answered, so configuration
					// stops and a SoftAP timeout is reported; otherwise the phone has left the
					// setup network and the failure is handled as a lost connection.
					if (isOnSetupWifi())
					{
						if (softApManager != null)
							softApManager.stopConfig();
						listener.onSoftApTimeout();
					}
					else
					{
						// setup wifi掉线
						onConnectFailed();
					}
					break;
				case TIMEOUT_SOFT_AP_RUNNING: // 发Wi-Fi名字密码超时, 或配网超时
					Log2.logWarning(TAG, "DEBUG---Philips - BELDERIX - SoftAP timeout");
					if (softApManager != null)
						softApManager.stopConfig();
					notifyError(PhilipsPairError.SoftAPTimeout, "PHILIPS Setup");
					break;
				case TIMEOUT_MURATA_DISCOVERY: // MXCHIP发现设备超时
					Log2.logWarning(TAG, "DEBUG---Philips - BELDERIX - Discovery timeout");
					if (softApManager != null)
						softApManager.stopConfig();
					notifyError(PhilipsPairError.SoftAPDiscoveryTimeout, homeSsid);
					break;
				case TIMEOUT_DEVICE_DISCOVERY:
					Log2.logWarning(TAG, "DEBUG---Philips - Murata - Discovery timeout");
					if (murataClient != null)
						murataClient.stopDiscovery();
					notifyError(PhilipsPairError.MurataDiscoveryTimeout, homeSsid);
					break;
				// Queued only by addSetupNetwork; the Android 10+ path ends through
				// WifiNetworkCallback instead.
				case TIMEOUT_CONNECT_SETUP_WIFI: // API <= 28, 连接setup wifi超时
					Log2.logWarning(TAG, "DEBUG---Philips - Connect 'PHILIPS Setup' timeout");
					onConnectFailed();
					break;
				case TIMEOUT_RECONNECT_HOME_WIFI: // 连接home wifi超时
					Log2.logWarning(TAG, "DEBUG---Philips - Reconnect home wifi timeout");
					if (listener != null)
					{
						// After 30 s a loss is reported only if the current network matches
						// neither homeNetworkId nor homeSsid.
						if (isOnHomeWifi() == false)
							listener.onHomeWifiLost();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Listens for the connectivity broadcast registered in onResume2: it records the setup access
	 * point, tracks changes of home network and ends the wait for home Wi-Fi.
	 */
	private class NetworkReceiver extends BroadcastReceiver
	{
		// 监听网络连接变化
		private void handleConnectivityChange(Intent intent)
		{
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			Log2.logWarning(TAG, String.format("DEBUG---Philips - BELDERIX-EWS  - onNetworkConnectivityAction - NetworkInfo = %s", info));
			if (info.isConnected() && ConnectivityManager.TYPE_WIFI == info.getType())
			{
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				final int networkId = wifiInfo == null ? -1 : wifiInfo.getNetworkId();
				final String ssid = cleanSsid(wifiInfo);
				Log2.logWarning(TAG, String.format("DEBUG---Philips - BELDERIX-EWS - onNetworkConnectivityAction - Connected Wi-Fi = %s, ID = %s", ssid, networkId));
				// The SSID cannot be read, for example when the framework reports its "<unknown
				// ssid>" placeholder, so the event is ignored.
				if (ssid == null || ssid.contains("<unknown ssid>"))
				{
					return;
				}
				if ("PHILIPS Setup".equals(ssid))
				{
					// 连接上"PHILIPS Setup"
					if (STATE_SETUP_WIFI_PENDING == state)
					{
						setupWifiInfo = wifiInfo;
						// On API 28 and lower this broadcast is the join signal unless the
						// listener's isSetupAllowed returns true; on newer levels
						// WifiNetworkCallback reports the join.
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && listener.isSetupAllowed() == false)
						{
							// 连接setup wifi成功
							state = STATE_SETUP_WIFI_JOINED;
							cancelConnectTimeout();
							listener.onSetupWifiJoined();
						}
					}
				}
				else if (listener.isHomeWifiAlive())
				{
					// 不是setup wifi, 且home wifi可用
					Log2.logWarning(TAG, String.format("DEBUG---Philips - BELDERIX-EWS - Home wifi changed, from %s to %s", homeSsid, ssid));
					// A different id means the user moved to another network; for example, id 7
					// replacing id 4 overwrites the home SSID, id and info before
					// onHomeWifiChanged.
					if (networkId != homeNetworkId)
					{
						// 切换了Wi-Fi, 重新获取Wi-Fi信息
						homeSsid = ssid;
						homeNetworkId = networkId;
						homeWifiInfo = wifiInfo;
						listener.onHomeWifiChanged();
					}
				}
				else if (STATE_WAITING_FOR_RECONNECT == state && listener.isPairingCancelled() == false)
				{
					handler.cancelReconnectTimeout();
					listener.onConnectTimeout();
				}
			}
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log2.logWarning(TAG, String.format("DEBUG---Philips - BELDERIX-EWS  - onReceive - action = %s", action));
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
			{
				handleConnectivityChange(intent);
			}
		}
	}

	/**
	 * Receives results for the Android 10+ request made by requestSetupNetwork; it stays
	 * registered until unregisterSetupCallback runs.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private class WifiNetworkCallback extends ConnectivityManager.NetworkCallback
	{
		@Override
		public void onAvailable(Network network)
		{
			if (connectivityManager == null || wifiManager == null) return;
			NetworkInfo info = connectivityManager.getNetworkInfo(network);
			Log2.logWarning(TAG, "DEBUG---Philips - WifiNetworkCallback - onAvailable - NetworkInfo = " + info);
			if (info == null) return;
			if (info.isConnected() && ConnectivityManager.TYPE_WIFI == info.getType())
			{
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				final int networkId = wifiInfo == null ? -1 : wifiInfo.getNetworkId();
				final String ssid = cleanSsid(wifiInfo);
				Log2.logWarning(TAG, String.format("DEBUG---Philips - WifiNetworkCallback - onAvailable - Connected Wi-Fi = %s, ID = %s", ssid, networkId));
				if (ssid == null || ssid.contains("<unknown ssid>"))
				{
					return;
				}
				if ("PHILIPS Setup".equals(ssid))
				{
					// The state is set to joined whatever it was before, and any queued connect
					// deadline is removed before the listener is told.
					state = STATE_SETUP_WIFI_JOINED;
					// 加入PHILIPS Setup Wi-Fi
					cancelConnectTimeout();
					setupWifiInfo = wifiInfo;
					listener.onSetupWifiJoined();
				}
			}
		}

		@Override
		public void onUnavailable()
		{
			// The system found no matching network; onConnectFailed also releases this callback on
			// these API levels.
			Log2.logWarning(TAG, "DEBUG---Philips - WifiNetworkCallback - onUnavailable");
			// 连接不上PHILIPS Setup Wi-Fi
			cancelConnectTimeout();
			onConnectFailed();
		}
	}

	//region 获取服务
	private void initManagers()
	{
		// Both come from process-wide instances; accountManager supplies the client credentials
		// for buildLinkParam and the cloud bind in pairDevice.
		deviceManager = ApplianceManager.getExistingInstance();
		accountManager = PhilipsServiceManager.getInstance().getCloudSession(App.Companion.getInstance());
	}

	// 3) 初始化Wi-Fi信息
	private void initWifiState()
	{
		// If getConnectionInfo returns null, homeNetworkId keeps its default of 0 and homeSsid
		// stays null.
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		homeWifiInfo = wifiManager.getConnectionInfo();
		if (homeWifiInfo != null)
		{
			homeNetworkId = homeWifiInfo.getNetworkId();
			homeSsid = cleanSsid(homeWifiInfo);
		}
	}
	//endregion 获取服务

	private void reconnectHomeWifi()
	{
		listener.showProgress(R.string.PhilipsPair_SetupProgressConnectHomeWiFi);
		state = STATE_WAITING_FOR_RECONNECT;
		handler.scheduleReconnectTimeout();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
		{
			unregisterSetupCallback();
		}
		else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q)
		{
			// 断开setup wifi, 重新连接home wifi
			if (wifiManager != null)
				wifiManager.disconnect();
			if (setupNetworkId != -1)
			{
				wifiManager.disableNetwork(setupNetworkId);
			}
			if (homeNetworkId != -1)
			{
				wifiManager.enableNetwork(homeNetworkId, true);
			}
		}
	}

	/**
	 * Unregisters the receiver that onResume2 registered, so the two calls must alternate.
	 */
	public void onPause2()
	{
		Log2.logWarning(TAG, "DEBUG---Philips - BELDERIX-EWS - onPause()");
		context.unregisterReceiver(receiver);
	}

	public void onResume2()
	{
		Log2.logWarning(TAG, "DEBUG---Philips - BELDERIX-EWS - onResume()");
		registerReceiver();
	}

	// 刷新当前home wifi信息
	public void refreshHomeWifi()
	{
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) return;
		int networkId = wifiInfo.getNetworkId();
		String ssid = cleanSsid(wifiInfo);
		if (ssid == null || ssid.contains("<unknown ssid>"))
			return;
		if (networkId != -1)
		{
			// 获取最新Wi-Fi信息
			homeWifiInfo = wifiInfo;
			homeNetworkId = networkId;
			homeSsid = ssid;
		}
	}

	/**
	 * Lets NetworkReceiver record the setup access point the next time the setup SSID connects,
	 * without starting a connection itself.
	 */
	public void markSetupWifiPending()
	{
		state = STATE_SETUP_WIFI_PENDING;
	}

	/**
	 * android10以下, 加入PHILIPS Setup Wi-Fi
	 */
	private void addSetupNetwork()
	{
		if (wifiManager == null) return;
		handler.scheduleConnectTimeout();
		// 先要断开home wifi
		if (homeNetworkId != -1)
		{
			wifiManager.disconnect();
			wifiManager.disableNetwork(homeNetworkId);
		}
		// An existing setup configuration is reused, so repeated attempts do not add duplicate
		// entries.
		WifiConfiguration saved = findSavedSetupNetwork();
		if (saved == null)
		{
			// 新建一个
			WifiConfiguration configuration = new WifiConfiguration();
			configuration.SSID = "\"PHILIPS Setup\"";
			// Raises the preference of the new entry: isHomeProviderNetwork on API 26 and above,
			// priority 100 below that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				configuration.isHomeProviderNetwork = true;
			else
				configuration.priority = 100;
			configuration.hiddenSSID = false;
			configuration.status = WifiConfiguration.Status.CURRENT;
			configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			setupNetworkId = wifiManager.addNetwork(configuration);
		}
		else
		{
			// 使用已保存的PHILIPS Setup
			setupNetworkId = saved.networkId;
		}
		// 选中指定netId, 并禁用其它Wi-Fi
		wifiManager.enableNetwork(setupNetworkId, true);
	}

	// Android10+, 通过NetworkSpecifier连接指定Wi-Fi
	@RequiresApi(api = Build.VERSION_CODES.Q)
	private void requestSetupNetwork(String ssid, String passphrase, ConnectivityManager.NetworkCallback callback)
	{
		WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
		builder.setSsid(ssid);
		if (passphrase != null)
			builder.setWpa2Passphrase(passphrase);
		WifiNetworkSpecifier specifier = builder.build();

		NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
		requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
		requestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		requestBuilder.setNetworkSpecifier(specifier);
		NetworkRequest request = requestBuilder.build();

		connectivityManager.requestNetwork(request, callback);
	}

	//region 常驻监听
	private class SoftApCheckCallback implements SoftApCheckListener
	{
		private void notifyCheckResult(boolean result)
		{
			if (listener != null)
			{
				if (result)
					listener.onSoftApReady();
				else
					listener.onSoftApTimeout();
			}
		}

		private void retryConnect()
		{
			onConnectFailed();
		}

		@Override
		public void onCheckResult(final boolean result, String info)
		{
			Log2.logWarning(TAG, String.format("DEBUG---Philips - BELDERIX - Check SoftAP - result = %s, deviceInfo = %s", result, info));
			handler.cancelSoftApCheck();
			// The result is posted to the main-looper handler before the listener is called; on
			// success the credentials saved by startCheckingSoftAp are sent next.
			handler.post(() -> notifyCheckResult(result));
			if (result)
			{
				// SoftAP检查成功, 把用户填写的Wi-Fi账户信息发送给设备
				sendWifiInfoToSoftAp(homeSsid, password);
			}
		}

		@Override
		public void onCheckError(Exception e)
		{
			Log2.logWarning(TAG, "DEBUG---Philips - BELDERIX - Check SoftAP Exception");
			// Before the deadline: retry the check with a fresh callback while still on the setup
			// network, or treat a dropped setup network as a connect failure. After the deadline:
			// resume the configurator's own checking.
			if (handler.hasTimeoutPending())
			{
				// 没有超时
				if (isOnSetupWifi())
				{
					if (softApManager != null)
						softApManager.checkSoftApVersion(context, new SoftApCheckCallback());
				}
				else
				{
					// setup wifi断开了
					handler.cancelSoftApCheck();
					handler.post(this::retryConnect);
				}
			}
			else
			{
				if (softApManager != null)
					softApManager.resumeChecking();
			}
		}
	}
	//endregion 常驻监听

	/**
	 * 1) 检查SoftAP
	 */
	public void startCheckingSoftAp(String homeSsid, String password)
	{
		state = STATE_SOFT_AP_READY;
		this.homeSsid = homeSsid;
		this.password = password;
		if (softApManager == null)
		{
			softApManager = SoftApConfigurator.getInstance(context);
		}
		else
		{
			cancelAllTimeouts();
		}
		handler.scheduleSoftApCheck();
		softApManager.checkSoftApVersion(context, new SoftApCheckCallback());
	}

	/**
	 * 2) 连接PHILIPS Setup Wi-Fi
	 */
	public void connectSetupWifi()
	{
		Log2.logWarning(TAG, "DEBUG---Philips - BELDERIX-EWS - connectPhilipsSetupWifi()");
		state = STATE_SETUP_WIFI_PENDING;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
		{
			// Android10
			if (networkCallback == null)
			{
				networkCallback = new WifiNetworkCallback();
			}
			requestSetupNetwork("PHILIPS Setup", null, networkCallback);
		}
		else
		{
			// 老系统
			addSetupNetwork();
		}
	}

	/**
	 * 取消配网
	 */
	public void cancelPairing()
	{
		state = STATE_IDLE;
		setupWifiInfo = null;
		if (murataClient != null)
			murataClient.resetPort();
	}

	/**
	 * Queues a 60 s discovery deadline that fails with MurataDiscoveryTimeout for the home SSID; a
	 * repeat call keeps the first deadline.
	 */
	public void startMurataDiscovery()
	{
		this.listener.showProgress(R.string.PhilipsPair_SetupProgressDiscover);
		handler.scheduleDiscoveryTimeout();
		if (murataClient != null)
			murataClient.startDiscovery();
	}

	/**
	 * 3) SoftAP, 监听设备SoftAP回调
	 */
	public void startBelderixDiscovery()
	{
		Log.d(TAG, "DEBUG---Philips - BELDERIX - start discovery maxchip device");
		this.listener.showProgress(R.string.PhilipsPair_SetupProgressDiscover);
		// SoftAP发现设备超时
		handler.scheduleMurataTimeout();
		if (softApManager == null) return;
		softApManager.startListening(new SoftApDiscoveryListener()
		{
			@Override
			public void onDiscoveryDeviceFail()
			{
				Log.d(TAG, "DEBUG---Philips - BELDERIX - onDiscoveryDeviceFail()");
				cancelAllTimeouts();
				notifyError(PhilipsPairError.SoftAPDiscoveryFail, homeSsid);
			}

			@Override
			public void onDiscoveryDeviceSuccess(SoftApConfigNetBean info)
			{
				Log.d(TAG, String.format("DEBUG---Philips - BELDERIX - onDiscoveryDeviceSuccess(%s, %s)"
						, info.getDevice_id(), info.getOption()));
				cancelAllTimeouts();
				// 绑定设备
				pairDevice(info);
			}
		});
	}

	/**
	 * 4.1) Wi-Fi信息发送给MXCHIP设备
	 */
	public void sendWifiInfoToSoftAp(String ssid, String password)
	{
		Log2.logWarning(TAG, "DEBUG---Philips - BELDERIX - put Wi-Fi info to belderix device");
		this.listener.showProgress(R.string.PhilipsPair_SetupProgressSendingWiFiInfo);
		state = STATE_SOFT_AP_PAIRING;
		this.password = password;
		handler.scheduleSoftApTimeout();
		if (softApManager == null)
		{
			softApManager = SoftApConfigurator.getInstance(context);
		}
		softApManager.startSoftAp(context, buildLinkParam(ssid, password), new SoftApBindListener()
		{
			@Override
			public void onSoftApBindByDevice(SoftApLinkDeviceBean cloudDevice)
			{
				Log.d(TAG, "DEBUG---Philips - BELDERIX - onSoftApBindByDevice - " + cloudDevice);
				// 3.4) 设备绑定APP账户成功
				cancelAllTimeouts();
				onBelderixDeviceBound(new CloudDevice(cloudDevice));
				// Also reports the device id to the cloud session with status ADD.
				accountManager.updateAlexaStatus(cloudDevice.getDevice_id(), "ADD");
			}

			@Override
			public void onSoftApResult(boolean result)
			{
				if (result)
				{
					// 发送成功, 重新连接home wifi
					handler.cancelSoftApTimeout();
					reconnectHomeWifi();
				}
				else
				{
					if (isOnSetupWifi())
					{
						cancelAllTimeouts();
						notifyError(PhilipsPairError.SoftAPFail, "PHILIPS Setup");
					}
					else
					{
						// "PHILIPS Setup"已断开
						onConnectFailed();
					}
				}
			}
		});
	}

	/**
	 * Covers only the three SoftAP deadlines and stops configuration; the connect, helper
	 * discovery and reconnect timers each have their own cancel, and release calls all of them.
	 */
	public void cancelAllTimeouts()
	{
		handler.cancelSoftApCheck();
		handler.cancelSoftApTimeout();
		handler.cancelMurataTimeoutTask();
		if (softApManager != null)
			softApManager.stopConfig();
	}

	public void cancelConnectTimeout()
	{
		if (handler == null)
			return;
		handler.cancelConnectTimeoutTask();
	}

	public void cancelMurataTimeout()
	{
		handler.cancelDiscoveryTimeout();
		if (murataClient != null)
			murataClient.stopDiscovery();
	}

	/**
	 * 4.2) 发送Wi-Fi名字密码给Murata设备
	 */
	public void sendWifiInfoToMurata(String ssid, String password)
	{
		listener.showProgress(R.string.PhilipsPair_SetupProgressSendingWiFiInfo);
		state = STATE_MURATA_PAIRING;
		this.password = password;
		if (murataClient == null)
		{
			murataClient = new PhilipsEwsHelper(context);
		}
		murataClient.startPairing(ssid, password, new PhilipsEwsHelper.PairingListener()
		{
			@Override
			public void onPaired()
			{
				reconnectHomeWifi();
			}

			@Override
			public void onDeviceFound(AbstractDevice device)
			{
				cancelMurataTimeout();
				onDeviceAdded(device);
			}

			@Override
			public void onError(PhilipsPairError code)
			{
				if (isOnSetupWifi())
				{
					notifyError(code, "PHILIPS Setup");
				}
				else
				{
					onConnectFailed();
				}
			}
		});
	}

	/**
	 * Assembles the payload sent to the device: the home credentials, a fixed device name, push
	 * details and the cloud session's client id, secret and app id.
	 */
	private SoftApLinkParamBean buildLinkParam(String ssid, String pw)
	{
		App app = App.Companion.getInstance();
		SoftApLinkParamBean item = new SoftApLinkParamBean();
		item.setSsid(ssid);
		item.setPassword(pw);
		item.setDeviceName("Air Purifier");
		// With the FCM platform the registration id is empty; otherwise the JPush registration id
		// is sent.
		if ("android-fcm".equals(app.getPlatform()))
		{
			item.setPush_type("android-fcm");
			item.setRegistration_id("");
		}
		else
		{
			item.setPush_type("android");
			item.setRegistration_id(JPushInterface.getRegistrationID(context));
		}
		item.setUser_id(accountManager.getAppId());
		item.setSecret(accountManager.getClientSecret());
		item.setApp_id(accountManager.getClientId());
		return item;
	}

	private void notifyError(PhilipsPairError code, String ssid)
	{
		if (listener != null)
			listener.onError(code, ssid);
	}

	public void onSetupStep()
	{
	}

	//region 绑定设备
	/**
	 * 2.1) 把发现的设备提交给服务器绑定
	 */
	private void pairDevice(SoftApConfigNetBean info)
	{
		final App app = App.Companion.getInstance();
		final int option = ViewUtils.toInt(info.getOption());
		listener.showProgress(R.string.PhilipsPair_SetupProgressRemotePairing);
		accountManager.bindDevice(info.getDevice_id(), info.getDeviceToken(), option, app.getPlatform(), app.getPushRegistrationId(), new CloudCallback<CloudDevice>()
		{
			@Override
			public void onFailure(String error)
			{
				// Every option value reports SoftAPPairFail, including values outside 0 through 6
				// such as 7.
				notifyError(PhilipsPairError.SoftAPPairFail, homeSsid);
			}

			@Override
			public void onSuccess(CloudDevice device)
			{
				onBelderixDeviceBound(device);
			}
		});
	}
	//endregion 绑定设备

	//region add DISCOMM device
	private void onBelderixDeviceBound(CloudDevice device) // 3) 设备绑定APP账户成功
	{
		if (deviceManager == null) return;
		BaseAppliance dicomm = deviceManager.getOrCreateDevice(device);
		if (dicomm.isSupported())
		{
			deviceManager.addDevice(device);
			AppEvents.trackPhilipsConnect(device.type);
			Intent intent = new Intent("com.galrilor.airindex.BELDERIX_ADDED");
			intent.putExtra("deviceId", device.deviceId);
			context.sendBroadcast(intent);
		}
		listener.onDeviceAdded(dicomm);
	}

	/**
	 * Devices available offline are passed to unpairDevice, tracked and announced with their
	 * EUI-64 as the id; the listener is told about every device.
	 */
	private void onDeviceAdded(AbstractDevice device)
	{
		if (device.isAvailableOffline())
		{
			DeviceManager.getInstance().unpairDevice(device);
			AppEvents.trackPhilipsConnect(device.getDeviceType());
			Intent intent = new Intent("com.galrilor.airindex.DICOMM_ADDED");
			intent.putExtra("deviceId", device.getEui64());
			context.sendBroadcast(intent);
		}
		listener.onDeviceAdded(device);
	}

	/**
	 * Above API 28 a failed join leaves a registered network request behind, so it is released
	 * before the listener is told.
	 */
	private void onConnectFailed()
	{
		// 系统>P连接"PHILIPS Setup"失败, 需要释放回调
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
		{
			unregisterSetupCallback();
		}
		if (listener != null)
			listener.onConnectFailed();
	}

	/**
	 * Final call: it cancels every timer, releases the network request, stops and disposes the
	 * helper, then drops references, so listener, context and the managers are null afterwards.
	 */
	public void release()
	{
		onSetupStep();
		cancelAllTimeouts();
		cancelConnectTimeout();
		handler.cancelDiscoveryTimeout();
		handler.cancelReconnectTimeout();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			unregisterSetupCallback();
		if (murataClient != null)
		{
			murataClient.stopDiscovery();
			murataClient.dispose();
		}
		wifiManager = null;
		connectivityManager = null;
		homeWifiInfo = null;
		homeSsid = null;
		accountManager = null;
		deviceManager = null;
		listener = null;
		context = null;
		receiver = null;
	}
	//endregion add DISCOMM device

	// 查找已保存的PHILIPS Setup配置
	private WifiConfiguration findSavedSetupNetwork()
	{
		if (wifiManager == null) return null;
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if (ViewUtils.isNullOrEmpty(list)) return null;
		for (WifiConfiguration config : list)
		{
			if (isSetupSsid(config.SSID))
			{
				return config;
			}
		}
		return null;
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void unregisterSetupCallback()
	{
		if (connectivityManager != null)
		{
			if (networkCallback != null)
				connectivityManager.unregisterNetworkCallback(networkCallback);
		}
		networkCallback = null;
	}

	/**
	 * Creates the receiver and filter once, then registers the same instance on each later resume.
	 */
	private void registerReceiver()
	{
		if (receiver == null)
		{
			intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			receiver = new NetworkReceiver();
			context.registerReceiver(receiver, intentFilter);
		}
		else
		{
			context.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Accepts both forms because WifiInfo.getSSID returns a UTF-8 name wrapped in quotes, while
	 * other sources may give it bare.
	 */
	private boolean isSetupSsid(String ssid)
	{
		return "\"PHILIPS Setup\"".equals(ssid) || "PHILIPS Setup".equals(ssid);
	}

	private boolean isOnHomeWifi()
	{
		if (wifiManager == null) return false;
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) return false;
		// Either match is enough, so the same SSID under a new network id still counts as home.
		return homeNetworkId == info.getNetworkId() || TextUtils.equals(cleanSsid(info), homeSsid);
	}

	private boolean isOnSetupWifi()
	{
		if (wifiManager == null) return false;
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) return false;
		String ssid = info.getSSID();
		return isSetupSsid(ssid);
	}

	/**
	 * Falls back to the current connection when the given info is null or has id -1. Quotes are
	 * stripped only when the SSID both starts and ends with one, and then every quote goes, so
	 * "Home" becomes Home.
	 */
	private String cleanSsid(WifiInfo info)
	{
		if (info == null || info.getNetworkId() == -1)
		{
			info = wifiManager.getConnectionInfo();
			if (info == null)
				return null;
		}
		String ssid = info.getSSID();
		if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.replaceAll("\"", "");
		return ssid;
	}

	public String getHomeSsid()
	{
		return homeSsid;
	}

	/** The purifier's MAC address, once the setup has read its wifi port; null before. */
	public String getMacAddress()
	{
		return murataClient == null ? null : murataClient.getMacAddress();
	}

	/**
	 * Non-null only after a setup join stored setupWifiInfo; cancelPairing clears it.
	 */
	public String getSetupBssid()
	{
		// 02:00:00:00:00:00 表示无法获取BSSID
		if (setupWifiInfo == null) return null;
		String bssid = setupWifiInfo.getBSSID();
		return "02:00:00:00:00:00".equals(bssid) ? null : bssid;
	}

	public boolean hasLocationPermission()
	{
		// Below API 23 there is no runtime permission, so it is true; otherwise both the
		// permission and the location service must be on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return ViewUtils.isLocationPermissionGranted(context) && ViewUtils.isLocationServiceEnabled(context);
	}

	public boolean isAndroid10()
	{
		// Exactly API 29, the level at which reconnectHomeWifi does nothing after starting its
		// timer.
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
	}

	public boolean isWifiConnected()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Returns the connected flag of the first Wi-Fi network listed, and false when none is
			// listed.
			Network[] networks = connectivityManager.getAllNetworks();
			for (Network network : networks)
			{
				NetworkInfo info = connectivityManager.getNetworkInfo(network);
				if (info != null && ConnectivityManager.TYPE_WIFI == info.getType())
				{
					return info.isConnected();
				}
			}
		}
		else
		{
			NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return info != null && info.isConnected();
		}
		return false;
	}

	public String getPhilipsBrandCode()
	{
		// Looks up the brand by its key and returns the key, or null when no such brand exists.
		BrandBean brand = App.Companion.getInstance().getBrand("philips");
		return brand == null ? null : brand.key;
	}
}
