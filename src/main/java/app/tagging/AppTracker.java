/*
 * Static facade that sends lifecycle, page and action tagging to one shared AppTaggingInterface
 * instance. init must run first, because it sets the static tagger that every other method
 * dereferences; calling them earlier throws NullPointerException.
 */
package app.tagging;

import android.app.Activity;

import com.philips.platform.appinfra.tagging.AppTaggingInterface;

import java.util.HashMap;
import java.util.Map;

public class AppTracker {
	private static AppTaggingInterface tagger;
	
	public static void init(AppTaggingInterface appTaggingInterface) {
		tagger = appTaggingInterface.createInstanceForComponent("prg", "2005.0.1603259881(1d24f0b03a)");
	}
	
	public static void collectLifecycle(Activity activity) {
		tagger.collectLifecycleInfo(activity);
	}
	
	public static void pauseLifecycle() {
		tagger.pauseLifecycleInfo();
	}
	
	public static void trackPage(String einLinkPage) {
		tagger.trackPageWithInfo(einLinkPage, null);
	}
	
	/**
	 * Wraps the single key and value in a one-entry map for the action.
	 */
	public static void trackAction(String einLinkPage, String key, String value) {
		Map<String, String> map = new HashMap<>();
		map.put(key, value);
		tagger.trackActionWithInfo(einLinkPage, map);
	}
	
	/**
	 * Tracked under the action name sendData, with the notification id and the response under two
	 * fixed keys.
	 */
	public static void sendInAppNotificationResponse(String notificationID, String notificationResponse) {
		final Map<String, String> info = new HashMap<>();
		info.put("inAppNotification", notificationID);
		info.put("inAppNotificationResponse", notificationResponse);
		tagger.trackActionWithInfo("sendData", info);
	}
	
}
