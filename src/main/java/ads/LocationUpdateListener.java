package ads;

import android.location.LocationListener;
import android.os.Bundle;

/**
 * A LocationListener for callers that only want fixes: the provider and status callbacks do
 * nothing.
 */
public abstract class LocationUpdateListener implements LocationListener {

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
