/*
 * Binder factory that the maps side exposes for creating the other delegates. It takes an
 * initialization call and returns fragment, map view, Street View view and fragment delegates,
 * plus the projection and initializer delegates.
 */
package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.StreetViewPanoramaOptions;

import internal.MapsInitializerDelegate;
import wrapper.ObjectHandle;

public interface MapFactoryDelegate extends IInterface {
    void initialize(ObjectHandle handle, int value) throws RemoteException;

    MapFragmentDelegate newMapFragment(ObjectHandle handle) throws RemoteException;

    ProjectionDelegate getProjectionDelegate() throws RemoteException;

    MapsInitializerDelegate getMapsInitializer() throws RemoteException;

    /**
     * The handle wraps the caller's context object and the options configure the new map view.
     */
    MapViewDelegate newMapViewDelegate(ObjectHandle handle, GoogleMapOptions options) throws RemoteException;

    StreetViewPanoramaViewDelegate newStreetViewPanoramaViewDelegate(ObjectHandle handle, StreetViewPanoramaOptions options) throws RemoteException;

    StreetViewFragmentDelegate newStreetViewFragment(ObjectHandle handle) throws RemoteException;
}
