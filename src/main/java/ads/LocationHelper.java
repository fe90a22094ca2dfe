/*
 * Finds the device location for registered callbacks by running the AMap client and the platform
 * LocationManager side by side, with a 10-second limit. requestLocation either answers at once
 * from a cached fix younger than 10 minutes or starts both sources. A fix from either listener is
 * cached in lastLocation and posts REQUEST_LOCATION_END, while a delayed REQUEST_LOCATION acts as
 * the timeout and falls back to last-known fixes. Both messages lead to dispatchResult, which
 * stops the sources, clears pending messages and hands the cached location, possibly null, to
 * every callback. The handler binds to the Looper of whichever thread first calls getInstance.
 */
package ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;

import app.util2.Log2;
import app.util2.ViewUtils;

@SuppressLint("MissingPermission")
public class LocationHelper {

    /**
     * Message codes for LocationHandler: 1 is the timeout message and 2 means a fix has arrived.
     */
    private final static int REQUEST_LOCATION = 1 ;
    private final static int REQUEST_LOCATION_END = 2 ;
    /**
     * Delay before the timeout message fires and last-known fixes are used instead.
     */
    private final static int DURATION_OUT_TIME = 10000; // 10s
    private final static int MILLISECOND_MINUTE = 60000; // 1 minute

    /**
     * Null after destroy; onLocationResult checks for that before posting.
     */
    private LocationHandler handler;
    private static LocationHelper instance ;
    private AMapLocationClient amapClient;
    /**
     * Kept across requests, both as the answer given to callbacks and for the staleness check.
     */
    private Location lastLocation ;
    private AMapListener amapListener;
    private LocationManager locationManager;
    private SystemLocationListener systemListener;
    /**
     * Duplicates are refused by addCallback. Callbacks are not removed after a result is
     * dispatched, so they hear every later request too.
     */
    private ArrayList<LocationCallback> callbacks ;

    /**
     * Guards state, so that requestLocation and stopLocation cannot start and stop a request at
     * the same time.
     */
    private final Object lock = new Object();
    /**
     * requestLocation only starts a new request while this is 0. The start methods move it
     * straight from 1 to 2, and stopLocation puts it back to 0.
     */
    private int state = 0; // 0: stopped, 1: requested, 2: locating

    /**
     * Synchronized lazy creation; destroy clears the instance, so the next call builds a fresh
     * helper.
     */
    public static final synchronized LocationHelper getInstance() {
        if(instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    private LocationHelper() {
        handler = new LocationHandler();
        callbacks = new ArrayList<LocationCallback>();
    }

    // A cached location older than 10 minutes is considered stale
    private boolean isLocationStale() {
        if(lastLocation == null) {
            return true;
        }

        long now = System.currentTimeMillis();
        // For example, a fix 9 minutes old gives 540000 < 600000, so it is fresh; at exactly 10
        // minutes it counts as stale.
        return !(now - lastLocation.getTime() < 10 * MILLISECOND_MINUTE);
    }

    /**
     * A disabled provider yields null without its cached fix being read.
     */
    private Location getProviderLastLocation(final String provider) {
        if(locationManager == null) return null;
        if(locationManager.isProviderEnabled(provider)) {
            return this.locationManager.getLastKnownLocation(provider);
        }
        return null;
    }

    private Location getAMapLastKnownLocation() {
        return amapClient != null ? this.amapClient.getLastKnownLocation() : null;
    }

    // CHECK_PERMISSION : LOCATION
    // Fetch the cached location. It can be from long long ago.
    private Location getLastKnownLocation() {
        // AMap's cached fix is preferred; the platform providers are tried only when it is null.
        Location lastLocation = getAMapLastKnownLocation();
        if(lastLocation != null) {
            Log2.logVerbose("LocationHelper", String.format("AMap - LastKnownLocation(Longitude = %s , Latitude = %s)",lastLocation.getLongitude(),lastLocation.getLatitude()));
            return lastLocation;
        }

        return getFallbackLastLocation();
    }

    /**
     * Tries the passive, network and GPS providers in that order and returns the first cached fix
     * that is found.
     */
    private Location getFallbackLastLocation() {
        Location passiveLocation = getProviderLastLocation(LocationManager.PASSIVE_PROVIDER);
        if(passiveLocation != null) {
            Log2.logVerbose("LocationHelper", String.format("PASSIVE = %s - LastKnownLocation(Longitude = %s , Latitude = %s)" ,passiveLocation.getProvider(),passiveLocation.getLongitude(),passiveLocation.getLatitude()));
            return passiveLocation;
        }

        Location networkLocation = getProviderLastLocation(LocationManager.NETWORK_PROVIDER);
        if(networkLocation != null) {
            Log2.logVerbose("LocationHelper", String.format("NETWORK - LastKnownLocation(Longitude = %s , Latitude = %s)" , networkLocation.getLongitude() , networkLocation.getLatitude()));
            return networkLocation;
        }

        Location gpsLocation = getProviderLastLocation(LocationManager.GPS_PROVIDER);
        if(gpsLocation != null) {
            Log2.logVerbose("LocationHelper", String.format("GPS - LastKnownLocation(Longitude = %s , Latitude = %s)" , gpsLocation.getLongitude() , gpsLocation.getLatitude()));
            return gpsLocation;
        }
        return null;
    }

    /**
     * Built once in battery-saving, single-shot mode without addresses, then reused by later
     * requests until destroyAMapClient clears it.
     */
    private void initAMapClient(Context context) {
        if (this.amapClient == null) {
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            locationOption.setNeedAddress(false);
            locationOption.setOnceLocation(true);

            this.amapClient = new AMapLocationClient(context);
            this.amapClient.setLocationOption(locationOption);

            this.amapListener = new AMapListener();
            this.amapClient.setLocationListener(amapListener);
        }
    }

    private void stopAMapLocation() {
        if (this.amapClient != null) {
            amapClient.stopLocation();
        }
    }

    /**
     * Unregisters the listener before onDestroy, so no late callback reaches a helper that has
     * been torn down.
     */
    private void destroyAMapClient() {
        if(this.amapClient != null) {
            this.amapClient.unRegisterLocationListener(amapListener);
            this.amapClient.onDestroy();
        }

        this.amapClient = null;
        this.amapListener = null;
    }

    private void clearSystemLocation() {
        this.locationManager = null;
        this.systemListener = null;
    }

    private void removeSystemUpdates() {
        // Needs locationManager, so this must run before clearSystemLocation nulls it.
        if (locationManager != null) {
            if (this.systemListener != null) {
                locationManager.removeUpdates(systemListener);
            }
        }
    }

    // CHECK_PERMISSION: LOCATION
    // Start a single location manager ,max wait time = 10 seconds
    @SuppressLint("MissingPermission")
    private void startSystemLocation(Context context) {
        Log2.logVerbose("LocationHelper", "startSystemLocation()");
        this.state = 2;

        if (this.locationManager == null)
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAltitudeRequired(false);

        // Passing true restricts the search to enabled providers. When none is found, the method
        // returns with state left at 2, and only AMap or the timeout can end the request.
        String providerName = this.locationManager.getBestProvider(criteria, true);
        if(TextUtils.isEmpty(providerName)) {
            return ;
        }

        this.systemListener = new SystemLocationListener(providerName);
        // Delivered on the main looper, which means the system listener's callback runs on the
        // main thread.
        this.locationManager.requestSingleUpdate(providerName, systemListener, Looper.getMainLooper());
    }

    // CHECK_PERMISSION: LOCATION
    // Start a single location manager ,max wait time = 10 seconds
    private void startAMapLocation(Context context) {
        Log2.logVerbose("LocationHelper", "startAMapLocation()");
        this.state = 2;

        // Creates the client on the first request only; later requests restart the same client.
        initAMapClient(context);
        this.amapClient.startLocation();
    }

    /**
     * Returns early when already stopped, so calling it twice, as dispatchResult after destroy or
     * the fresh-cache path does, has no effect. The clients are stopped but kept for reuse.
     */
    private void stopLocation() {
        Log2.logVerbose("LocationHelper", "stopLocation()");

        synchronized(lock) {
            if(this.state == 0) return ;
            this.state = 0;
            stopAMapLocation();
            removeSystemUpdates();
        }
    }

    /**
     * A null fix is ignored, which leaves the request to the timeout path. The handler is null
     * after destroy, and then nothing is posted.
     */
    private void onLocationResult(Location location) {
        Log2.logVerbose("LocationHelper", "locationFinish()");

        if(location == null) return ;

        this.lastLocation = location;

        if(this.handler == null) return ;
        // Posting to the handler makes callbacks run on the handler's thread, whichever thread
        // delivered the fix.
        this.handler.sendEmptyMessage(REQUEST_LOCATION_END);
    }

    public interface LocationCallback {
        void onLocation(@Nullable Location location);
    }

    public void addCallback(LocationCallback callback) {
        if(callback == null) return ;

        // Duplicates are found with equals, so the same callback is never called twice for one
        // result.
        if(!this.callbacks.contains(callback)) {
            this.callbacks.add(callback);
        }
    }

    public void removeCallback(LocationCallback callback) {
        if(callback == null) return;
        this.callbacks.remove(callback);
    }

    /**
     * While a request is running, new calls return without starting another; a callback added
     * beforehand is still called when the running request ends. A fresh cached fix goes straight
     * through onLocationResult, and stopLocation then does nothing because state is already 0.
     */
    public void requestLocation(Context context) {
        synchronized(lock) {
            if(isLocationStale()) {
                if(this.state != 0) return;
                this.state = 1;
                startAMapLocation(context);
                startSystemLocation(context);

                // This message is the timeout; dispatchResult removes it when a fix arrives first.
                this.handler.sendEmptyMessageDelayed(REQUEST_LOCATION, DURATION_OUT_TIME);
            } else {
                onLocationResult(lastLocation);
            }
        }
    }

    /**
     * Pending messages are cancelled first, so that no queued dispatch runs against cleared state.
     * stopLocation runs before clearSystemLocation because removing updates needs locationManager.
     */
    public void destroy() {
        if(this.handler != null) {
            this.handler.cancelPendingMessages();
        }

        if(this.callbacks != null) {
            this.callbacks.clear();
        }

        stopLocation();

        clearSystemLocation();

        destroyAMapClient();

        this.handler = null;
        this.instance = null;
        this.lastLocation = null;
        this.callbacks = null;
    }


    /**
     * Created with the no-argument Handler constructor, so it uses the Looper of the thread that
     * built the helper.
     */
    private class LocationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_LOCATION: // 超时处理
                    handleLocationRequest();
                    break;
                case REQUEST_LOCATION_END: // 定位回来的处理
                    dispatchResult();
                    break;
            }
        }

        /**
         * Any fix already in lastLocation is kept, even a stale one from an earlier request;
         * last-known fixes are consulted only when it is null, and they may be null or old.
         */
        private void handleLocationRequest() {
            if (LocationHelper.this.lastLocation == null) {
                // 超时定位失败
                LocationHelper.this.lastLocation = getLastKnownLocation();
            }
            dispatchResult();
        }

        private void cancelPendingMessages() {
            // Clears whichever of the two messages is still queued, so that one request leads to
            // only one dispatch.
            if(hasMessages(REQUEST_LOCATION)) {
                removeMessages(REQUEST_LOCATION);
            }

            if(hasMessages(REQUEST_LOCATION_END)) {
                removeMessages(REQUEST_LOCATION_END);
            }
        }

        private void dispatchResult() {
            // 1. 停止定位
            LocationHelper.this.stopLocation();

            // 2. 清理定位请求
            cancelPendingMessages();

            // 3. 回调定位结果
            if(ViewUtils.isListEmpty(LocationHelper.this.callbacks)) {
                return ;
            }

            // Iterates backwards so that a callback which removes itself during onLocation does
            // not cause the next callback to be skipped.
            for(int i = LocationHelper.this.callbacks.size() - 1 ; i >= 0 ; --i) {
                LocationHelper.this.callbacks.get(i).onLocation(LocationHelper.this.lastLocation);
            }
        }
    }

    private class AMapListener implements AMapLocationListener {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Only results with error code 0 are used; failures are ignored and left to the
            // timeout.
            if(aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                Log2.logVerbose("LocationHelper" , String.format("onLocationChanged(AMap - Longitude = %s , Latitude = %s)" , aMapLocation.getLongitude() , aMapLocation.getLatitude()));
                LocationHelper.this.onLocationResult(aMapLocation);
            }
        }
    }

    private class SystemLocationListener extends LocationUpdateListener {
        protected String providerName;

        public SystemLocationListener(final String providerName) {
            this.providerName = providerName;
        }

        @Override
        public void onLocationChanged(Location location) {
            if(location != null) {
                Log2.logVerbose("LocationHelper", String.format("onLocationChanged(%s - Longitude = %s , Latitude = %s)",providerName,location.getLongitude(),location.getLatitude()));
                LocationHelper.this.onLocationResult(location);
            }
            else Log2.logVerbose("LocationHelper" , String.format("onLocationChanged(location is null. provider = %s)" , providerName));
        }
    }
}
