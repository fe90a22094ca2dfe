/*
 * Binder interface for the remote map object. Callers read camera state, projection and UI
 * settings, move the camera, add markers and ground overlays, clear the map, and register
 * callbacks for camera, click, marker, info window and location events. Every method throws
 * RemoteException because each call may cross a process boundary. Results come back as other
 * binder delegates rather than plain objects.
 */
package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import internal.GroundOverlayDelegate;
import internal.MarkerDelegate;
import wrapper.ObjectHandle;

public interface GoogleMapDelegate extends IInterface {
    CameraPosition getCameraPosition() throws RemoteException;

    VisibleRegionDelegate getProjection() throws RemoteException;

    UiSettingsDelegate getUiSettings() throws RemoteException;

    void setMyLocationEnabled(boolean enabled) throws RemoteException;

    void setLocationSource(LocationSourceDelegate source) throws RemoteException;

    /**
     * The camera update arrives as an opaque ObjectHandle rather than a typed value, so this
     * interface does not depend on how the update was built.
     */
    void moveCamera(ObjectHandle cameraUpdate) throws RemoteException;

    /**
     * The returned delegate is the handle for changing or removing that marker later; the options
     * only describe its initial state.
     */
    MarkerDelegate addMarker(MarkerOptions options) throws RemoteException;

    GroundOverlayDelegate addGroundOverlay(GroundOverlayOptions options) throws RemoteException;

    void setOnCameraChangeListener(OnCameraChangeListener listener) throws RemoteException;

    void setOnMapClickListener(OnMapClickListener listener) throws RemoteException;

    void setOnMapLongClickListener(OnMapLongClickListener listener) throws RemoteException;

    void setOnMarkerClickListener(OnMarkerClickListener listener) throws RemoteException;

    void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) throws RemoteException;

    void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) throws RemoteException;

    void clear() throws RemoteException;
}
