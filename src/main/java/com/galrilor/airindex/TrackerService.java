/*
 * Records user behaviour events in two places. Each static track method builds an event key, and
 * sendEvent reports it to MobclickAgent and queues it for this IntentService, which saves it
 * through DeviceRepository on its worker thread. Keys follow fixed patterns such as pha_power_on,
 * or bulletin_ followed by the given name. onStartCommand prepares the repository before handing
 * the intent to the queue, and onDestroy drops it.
 */
package com.galrilor.airindex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.galrilor.airindex.data.DeviceRepository;
import com.umeng.analytics.MobclickAgent;

import app.util2.Log2;

/**
 * 处理用户行为数据
 */
public class TrackerService extends IntentService {

	public TrackerService() {
		super("TrackerService");
	}

	public static final void trackBulletin(Context context, String keyName) {
		// A null name records nothing; "home" would be sent as bulletin_home.
		if(keyName != null) {
			keyName = String.format("bulletin_%s", keyName);
			sendEvent(context, keyName);
		}
	}

	public static final void trackSplash(Context context, String keyName) {
		if(keyName != null) {
			keyName = String.format("splash_%s", keyName);
			sendEvent(context, keyName);
		}
	}

	public static final void trackPowerState(Context context, boolean on) {
		// The boolean becomes "on" or "off", e.g. false gives pha_power_off.
		String onOff = on ? "on" : "off";
		String keyName = String.format("pha_power_%s", onOff);
		sendEvent(context, keyName);
	}

	public static final void trackLightState(Context context, boolean on) {
		String onOff = on ? "on" : "off";
		String keyName = String.format("pha_light_%s", onOff);
		sendEvent(context, keyName);
	}

	public static final void trackLockState(Context context, boolean on) {
		String onOff = on ? "on" : "off";
		String keyName = String.format("pha_lock_%s", onOff);
		sendEvent(context, keyName);
	}

	public static final void trackFanSpeed(Context context, String mode) {
		if(mode != null) {
			String keyName = String.format("pha_fan_%s", mode);
			sendEvent(context, keyName);
		}
	}

	public static final void trackDisconnect(Context context) {
		sendEvent(context, "pha_disconnect");
	}

	public static final void trackConnect(Context context) {
		sendEvent(context, "pha_connect");
	}

	public static final void trackAppWake(Context context) {
		sendEvent(context, "phv_app_wake");
	}

	public static final void trackDetail(Context context) {
		sendEvent(context, "phv_detail");
	}

	public static final void trackBuyFilter(Context context) {
		sendEvent(context, "phv_buy_filter");
	}

	public static final void trackAdd(Context context) {
		sendEvent(context, "phv_add");
	}

	public static final void trackEws(Context context) {
		sendEvent(context, "phv_ews");
	}

	public static final void trackAgreement(Context context) {
		sendEvent(context, "phv_agreement");
	}

	public static final void trackSettings(Context context) {
		sendEvent(context, "phv_settings");
	}

	public static final void trackTerms(Context context) {
		sendEvent(context, "phv_terms");
	}

	public static final void trackPrivacy(Context context) {
		sendEvent(context, "phv_privacy");
	}

	private static final void sendEvent(Context context, String keyName) {
		// A null context skips both the analytics call and the local save.
		if(context != null) {
			MobclickAgent.onEvent(context, keyName);
			Intent intent = new Intent(context, TrackerService.class);
			// This action and the "action" extra are exactly what onHandleIntent checks before
			// saving.
			intent.setAction("trackBehaviour");
			intent.putExtra("action", keyName);
			context.startService(intent);
		}
	}

	private DeviceRepository store;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log2.logDebug("TrackerService", String.format("onStartCommand(startId = %s)", startId));
		// Filled on the main thread before super.onStartCommand queues the intent, so store is set
		// by the time onHandleIntent handles it.
		if(store == null) {
			Context context = getApplicationContext();
			store = DeviceRepository.getInstance(context);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			Log2.logDebug("TrackerService", String.format("onHandleIntent(action = %s)", action));
			// Intents with any other action are ignored.
			if("trackBehaviour".equals(action)) {
				action = intent.getStringExtra("action");
				if(action != null) {
					store.saveBehaviour(action);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		Log2.logDebug("TrackerService", "onDestroy()");
		// Runs once the queue has been handled; the next start command creates the repository
		// reference again.
		store = null;
		super.onDestroy();
	}
}
