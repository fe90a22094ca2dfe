/*
 * Client-side proxy that turns each Street View panorama lifecycle call into a numbered binder
 * transaction. Each method builds a request, writes any argument with ParcelCodec and sends it
 * through the BaseProxy helpers. The host should forward its own lifecycle callbacks to these
 * methods in order.
 */
package maps.delegate;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import internal.BaseProxy;
import internal.ParcelCodec;
import wrapper.ObjectHandle;

public final class StreetViewPanoramaViewDelegateProxy extends BaseProxy implements StreetViewPanoramaViewDelegate {
    /**
     * Package-private, so other code gets instances from this package rather than building one
     * from an arbitrary binder.
     */
    StreetViewPanoramaViewDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IStreetViewPanoramaViewDelegate");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) throws RemoteException {
        Parcel request = this.newRequest();
        ParcelCodec.writeParcelable(request, savedInstanceState);
        // Every transaction code must match the remote side's numbering: 2 create, 3 resume, 4
        // pause, 5 destroy, 6 low memory, 7 save, 8 view, 9 listener, 10 start, 11 stop.
        this.transactVoid(2, request);
    }

    @Override
    public ObjectHandle getView() throws RemoteException {
        Parcel reply = this.transactForReply(8, this.newRequest());
        // The view comes back as a binder wrapped in an ObjectHandle, not as a real View.
        ObjectHandle view = ObjectHandle.Stub.asInterface(reply.readStrongBinder());
        // The reply Parcel must be recycled once the binder has been read from it.
        reply.recycle();
        return view;
    }

    @Override
    public void onResume() throws RemoteException {
        this.transactVoid(3, this.newRequest());
    }

    @Override
    public void onPause() throws RemoteException {
        this.transactVoid(4, this.newRequest());
    }

    @Override
    public void onDestroy() throws RemoteException {
        this.transactVoid(5, this.newRequest());
    }

    @Override
    public void onLowMemory() throws RemoteException {
        this.transactVoid(6, this.newRequest());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) throws RemoteException {
        Parcel parcel = this.newRequest();
        ParcelCodec.writeParcelable(parcel, outState);
        // The variable now holds the reply rather than the request, so the recycle below releases
        // the reply.
        parcel = this.transactForReply(7, parcel);
        // A non-zero flag means the remote side returned saved state
        if(parcel.readInt() != 0) {
            // The remote state is read straight into the caller's Bundle, so outState must be
            // non-null when this branch runs.
            outState.readFromParcel(parcel);
        }

        parcel.recycle();
    }

    @Override
    public void setStreetViewListener(StreetViewListener listener) throws RemoteException {
        Parcel request = this.newRequest();
        // The listener goes across as a strong binder so the remote side can call back into it.
        ParcelCodec.writeStrongInterface(request, listener);
        this.transactVoid(9, request);
    }

    @Override
    public void onStart() throws RemoteException {
        this.transactVoid(10, this.newRequest());
    }

    @Override
    public void onStop() throws RemoteException {
        this.transactVoid(11, this.newRequest());
    }
}
