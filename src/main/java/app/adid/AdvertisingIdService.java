package app.adid;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface that is used for obtaining the Google Advertising Id and
 * controlling the "limit ad tracking"-flag.
 */
public interface AdvertisingIdService extends IInterface {

	/**
	 * Checks whether the limit ad tracking is enabled.
	 * @return {@code True} if the limit ad tracking is enabled; {@code false} otherwise.
	 * @throws RemoteException  When there is an error connecting.
	 */
	boolean isLimitAdTrackingEnabled() throws RemoteException;

	/**
	 * Obtains the advertising ID.
	 * @return The advertising ID.
	 * @throws RemoteException  When there is an error connecting.
	 */
	String getId() throws RemoteException;

	/**
	 * Sends the limit ad tracking request.
	 * @param enabled The requested flag.
	 * @return The value returned by the service.
	 * @throws RemoteException  When there is an error connecting.
	 */
	boolean setAdTrackingLimited(boolean enabled) throws RemoteException;
}
