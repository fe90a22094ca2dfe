/*
 * Binder interface that returns the map area currently visible on screen.
 */
package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.VisibleRegion;

public interface VisibleRegionDelegate extends IInterface {
    VisibleRegion getVisibleRegion() throws RemoteException;
}
