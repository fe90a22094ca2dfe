package com.velmevan.easy.joine.lib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import com.velmevan.easy.joine.lib.ConfigUdpBroadcast.ConfigRetObj;

import app.flood.PacketFlooder;
import app.flood.ProbeHelper;
import app.flood.WifiSnapshot;

public class SmartConfigManager {
	
	private Context context;
	private WifiManager wifiManager;
	private Handler handler;
	private String broadcastIp = "255.255.255.255";
	private MulticastLock multicastLock;
	private String tag = SmartConfigManager.class.getSimpleName();
	
	private WifiSnapshot wifiHelper;
	private String ssid;
	public boolean configuring = false;
	private Set<String> configuredMacs = new HashSet<String>();
	
	/**
	 * On reconnect, only ssid, broadcastIp and handler are refreshed. The UDP socket opened in
	 * initConfig stays open.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(tag, "intent action: " + intent.getAction());
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
				Log.e(tag, "wifiState:" + wifiState);
				switch (wifiState) {
				case WifiManager.WIFI_STATE_DISABLING:
				case WifiManager.WIFI_STATE_DISABLED:
					Toast.makeText(SmartConfigManager.this.context, "Wifi 不可用", Toast.LENGTH_SHORT).show();
					break;
				}
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				ConnectivityManager con =(ConnectivityManager) SmartConfigManager.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
				android.net.NetworkInfo wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifi.isConnected()) {
					initNetworkInfo();
				}
			}
		}
	};
	
	public void onConfigResult(ConfigRetObj ret) {

	}
	
	/**
	 * This registers a receiver, so it must be paired with onStop(). It must run on a Looper
	 * thread because initNetworkInfo creates a Handler for the current thread.
	 */
	public SmartConfigManager(Context context){
		this.context = context;
		onStart();
	}
	
	private Handler getHandler() {
		return handler;
	}
	
	private void initNetworkInfo() {
		// handleMessage runs on the thread that created this handler, so onConfigResult does not
		// run on the UDP receive thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				PacketFlooder.stop();
				onConfigResult((ConfigRetObj) msg.obj);
			}
		};
		new ProbeHelper();
		wifiHelper = new WifiSnapshot(context);
		broadcastIp = wifiHelper.getGatewayAddress();
		Log.i(tag, "broadcastIp: " + broadcastIp);
		WifiInfo wifiInfo = wifiHelper.getWifiInfo();
		ssid = wifiInfo.getSSID();
		if (!wifiHelper.getWifiManager().isWifiEnabled() || "0x".equals(ssid) || "<none>".equals(wifiInfo.getBSSID())) {
			ssid = "";
		}
	}
	
	private ConfigUdpBroadcast udpBroadcast;
	
	private void initConfig() {
		initNetworkInfo();
		
		udpBroadcast = new ConfigUdpBroadcast(broadcastIp, new ConfigUdpBroadcast.ConfigResultListener() {
			@Override
			public void onResult(ConfigRetObj retObj) {
				// The flooder is stopped on any success, even duplicates or results that arrive
				// while configuring is false.
				if (retObj.errcode == 0) {
					PacketFlooder.stop();
				}
				
				String mac = retObj.mac;
				// report each device only once while configuring
				if (!configuring || configuredMacs.contains(mac)) {
					return;
				}
				Message msg = getHandler().obtainMessage();
				msg.what = 4097;
				msg.obj = retObj;
				getHandler().sendMessage(msg);
				// The first reported device cancels the 60-second timeout.
				getHandler().removeCallbacks(timeoutTask);
				configuredMacs.add(mac);
			}
		});
		udpBroadcast.open();
		udpBroadcast.startReceiving();
		Log.i(tag, "...initConfig....");
	}
	
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(receiver, intentFilter);
	}
	
	/**
	 * Receiving is flagged off before close, so the thread woken by close exits its loop.
	 */
	private void stopConfig() {
		PacketFlooder.stop();
		udpBroadcast.stopReceiving();
		udpBroadcast.close();
	}
	
	private void unregisterReceiver() {
		context.unregisterReceiver(receiver);
	}

	@SuppressLint("HandlerLeak")
	public void startConnect(String ssid, String pwd) {
		Log.i(tag, "doConnect... pwd");
		// Clearing the set lets devices from an earlier run be reported again.
		configuredMacs.clear();
		// The timeout is 60 * 1000 = 60000 ms.
		handler.postDelayed(timeoutTask, 60 * 1000L);
		PacketFlooder.start6(ssid, pwd, broadcastIp);
	}
	
	private Runnable timeoutTask = new Runnable() {
		
		@Override
		public void run() {
			PacketFlooder.stop();
			ConfigRetObj ret = new ConfigRetObj();
			// Only errcode is set. mac and ip stay null.
			ret.errcode = -1;
			onConfigResult(ret);
		}
	};

	public String getSsid() {
		return ssid;
	}
	
	public void onStart(){
		Log.i(tag, "onStart...");
		
		initConfig();
		registerReceiver();
	}
	
	public void releaseMulticastLock() {
        
        if(multicastLock!=null) {
            multicastLock.release();
            multicastLock = null;
        }
        
    }
	
	/**
	 * The lock is reference-counted and the field holds only the latest one, so call release once
	 * for each acquire and do not acquire twice without releasing.
	 */
	public void acquireMulticastLock() {
        
        wifiManager = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
        multicastLock = wifiManager.createMulticastLock("multicastLock");
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
    }
	
	public void onStop() {
		Log.i(tag, "onStop...");

		stopConfig();
		// A second onStop throws, because Android rejects unregistering a receiver that is not
		// registered.
		unregisterReceiver();
	}
}
