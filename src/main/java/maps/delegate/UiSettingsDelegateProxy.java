/*
 * Client-side proxy for the remote map UI settings. Each setter writes one boolean into a fresh
 * request and sends it as a transaction that expects no result.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import internal.BaseProxy;
import internal.ParcelCodec;

public final class UiSettingsDelegateProxy extends BaseProxy implements UiSettingsDelegate {
    UiSettingsDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IUiSettingsDelegate");
    }

    @Override
    public void setZoomControlsEnabled(boolean enabled) throws RemoteException {
        Parcel request = this.newRequest();
        // ParcelCodec decides how the boolean is encoded, and it must match what the remote side
        // reads back.
        ParcelCodec.writeBoolean(request, enabled);
        this.transactVoid(1, request);
    }

    @Override
    public void setMyLocationButtonEnabled(boolean enabled) throws RemoteException {
        Parcel request = this.newRequest();
        ParcelCodec.writeBoolean(request, enabled);
        // Code 3 is used here and code 2 is not; the numbers must match the remote interface.
        this.transactVoid(3, request);
    }
}
