package app.adid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Provides capability to communicate using a binder interface.
 */
public class RemoteProxy implements IInterface {

	private final IBinder binder;
	private final String descriptor;

	/**
	 * The descriptor is written as the interface token of every request.
	 */
	protected RemoteProxy(IBinder binder, String descriptor) {
		this.binder = binder;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return this.binder;
	}

	/**
	 * Creates a {@link Parcel} object that will contain the current descriptor to be used
	 * when sending a request.
	 * @return The newly created {@link Parcel} object.
	 */
	protected final Parcel createRequestParcel() {
		Parcel parcel = Parcel.obtain();
		parcel.writeInterfaceToken(this.descriptor);
		return parcel;
	}

	/**
	 * Transacts with the binder using the given request {@link Parcel} and returns the response.
	 * In case a runtime or remote exception is thrown, recycles the response parcel and rethrows the error.
	 * In both cases, recycles the request parcel.
	 * @param requestCode The code for the request.
	 * @param request The request {@link Parcel}.
	 * @return The response {@link Parcel}.
	 */
	protected final Parcel transactAndRead(int requestCode, Parcel request) throws RemoteException {
		Parcel response = Parcel.obtain();
		try {
			this.binder.transact(requestCode, request, response, 0);
			// Rethrows an exception that the remote side wrote into the reply.
			response.readException();
		} catch (RuntimeException | RemoteException e) {
			// Recycled only on failure, since on success the reply goes back to the caller.
			response.recycle();
			throw e;
		} finally {
			request.recycle();
		}
		return response;
	}
}
