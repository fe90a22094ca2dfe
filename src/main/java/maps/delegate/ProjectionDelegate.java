/*
 * Binder interface that converts a LatLng into a screen point, returned as an opaque ObjectHandle.
 */
package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import wrapper.ObjectHandle;

public interface ProjectionDelegate extends IInterface {
    ObjectHandle latLngToPoint(LatLng latLng) throws RemoteException;

    /**
     * Same conversion, but at the given zoom level.
     */
    ObjectHandle latLngToPointAtZoom(LatLng latLng, float zoom) throws RemoteException;
}
