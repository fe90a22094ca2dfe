package ads;

import android.location.LocationListener;
import android.os.Bundle;

/**
 * Base of the location listeners that only want fixes: the provider callbacks do nothing.
 */
abstract class LocationUpdateListener implements LocationListener {
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
