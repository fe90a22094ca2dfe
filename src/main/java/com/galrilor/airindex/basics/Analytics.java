package com.galrilor.airindex.basics;

import com.galrilor.airindex.App;
import com.galrilor.airindex.TrackerService;
import com.umeng.analytics.MobclickAgent;

/**
 * The access-point setup's usage events, handed on to the app's tracker (TrackerService) and the
 * analytics service.
 */
public final class Analytics {

	private Analytics() {
	}

	public static void onEwsStart() {
		TrackerService.trackEws(App.getInstance());
	}

	/** One event per setup page shown, named by the page's tag. */
	public static void logEwsPage(String page) {
		MobclickAgent.onEvent(App.getInstance(), page);
	}

	public static void logDeviceAdded(String modelId) {
		TrackerService.trackAdd(App.getInstance());
	}
}
