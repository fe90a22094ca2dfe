/*
 * Holds the time zone list that the native request fills, each entry an id, a display name and a
 * daylight-saving flag, with counts and a start index. The request's completion status and handle
 * go to the CallbackHandler together with this object.
 */
package com.philips.icpinterface;

/**
 * Time zone list filled in by the native time zone request.
 */
public class TimeZones extends CallbackBase {

	private class TimeZonesLocal {
		String timeZoneId;
		String displayName;
		boolean supportsDST;
	}

	private int maxNumOfTimesZones = 0;
	private int totalNumberOfTimesZones = 0;
	private int numberOfTimeZonesReturned = 0;
	private TimeZonesLocal timeZonesLocalList[];
	private int fromIndex = 0;

	@SuppressWarnings("unused")
	private void callbackFunction(int status, int nodeHandle) {
		if (callbackHandler != null) {
			callbackHandler.onCallback(status, nodeHandle, this);
		} else {
			System.out.println("Timezone Callback Handler is NULL");
		}
	}

	private native int nativeGetTimeZones();
}
