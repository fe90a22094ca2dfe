package app.adid;

import android.os.IBinder;
import android.os.IInterface;

/**
 * A stub (an implementation of the server-side part of an AIDL-defined IPC interface)
 * for the Google Advertising Id binder interface.
 *
 */
public abstract class AdvertisingIdStub extends BaseBinder implements AdvertisingIdService {

	/**
	 * Returns null for a null binder.
	 */
	public static AdvertisingIdService asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}

		// In the same process, the local implementation is used directly without a proxy.
		IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
		if (iInterface instanceof AdvertisingIdService) {
			return (AdvertisingIdService) iInterface;
		}

		// Create a proxy to foreign binder
		return new AdvertisingIdProxy(binder);
	}

}
