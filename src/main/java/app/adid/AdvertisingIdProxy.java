package app.adid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A proxy to the binder interface. The {@link RemoteProxy} class
 * is used for the basic binder transport features.
 *
 */
public final class AdvertisingIdProxy extends RemoteProxy implements AdvertisingIdService {

	AdvertisingIdProxy(IBinder binder) {
		super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
	}

	@Override
	public final boolean isLimitAdTrackingEnabled() throws RemoteException {
		Parcel data = createRequestParcel();
		Parcel reply = transactAndRead(6, data);
		boolean received = ParcelUtils.readBoolean(reply);
		// Recycled after reading, as transactAndRead requires.
		reply.recycle();
		return received;
	}

	/**
	 * Gets the advertisement id
	 * @return The advertisement id.
	 */
	@Override
	public final String getId() throws RemoteException {
		Parcel data = createRequestParcel();
		Parcel reply = transactAndRead(1, data);
		String id = reply.readString();
		reply.recycle();
		return id;
	}

	@Override
	public final boolean setAdTrackingLimited(boolean isLimitAdTracking) throws RemoteException {
		Parcel data = createRequestParcel();
		ParcelUtils.writeBoolean(data, isLimitAdTracking);
		Parcel reply = transactAndRead(2, data);
		boolean enabled = ParcelUtils.readBoolean(reply);
		reply.recycle();
		return enabled;
	}

}
