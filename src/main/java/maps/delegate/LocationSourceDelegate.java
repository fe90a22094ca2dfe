/*
 * Binder contract through which the maps side drives an app-supplied location source. The nested
 * stub receives incoming transactions, decodes their arguments from the Parcel and calls the two
 * abstract methods that the app implements.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import internal.BaseStub;

public interface LocationSourceDelegate extends IInterface {
    void setLocationChangeListener(LocationChangeListener listener) throws RemoteException;

    void deactivate() throws RemoteException;

    /**
     * Subclasses supply only setLocationChangeListener and deactivate, because dispatchTransaction
     * is final and handles the unmarshalling.
     */
    public abstract static class LocationSourceDelegateStub extends BaseStub implements LocationSourceDelegate {

        public LocationSourceDelegateStub() {
            // The descriptor string names the remote interface this stub answers for.
            super("com.google.android.gms.maps.internal.ILocationSourceDelegate");
        }

        @Override
        protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                // Code 1 carries one strong binder for the listener, which may be null.
                case 1:
                    IBinder binder = data.readStrongBinder();
                    Object listener;
                    // A null binder is passed on as a null listener, so the implementation must
                    // accept null, for example as a signal to stop delivering updates.
                    if(binder == null) {
                        listener = null;
                    } else {
                        // Use the local object when in-process, otherwise wrap the binder in a proxy
                        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IOnLocationChangeListener");
                        if(localInterface instanceof LocationChangeListener) {
                            listener = (LocationChangeListener)localInterface;
                        } else {
                            listener = new LocationChangeListenerProxy(binder);
                        }
                    }

                    this.setLocationChangeListener((LocationChangeListener)listener);
                    // Writing the no-exception marker tells the caller the call completed normally
                    // before it reads anything else from the reply.
                    reply.writeNoException();
                    return true;
                // Code 2 has no arguments and only calls deactivate.
                case 2:
                    this.deactivate();
                    reply.writeNoException();
                    return true;
                default:
                    return false;
            }
        }
    }
}
