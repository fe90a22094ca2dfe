/*
 * Hosts a Google Maps MapView inside the base fragment's container and tracks the coordinate at
 * the map centre. initMap creates and attaches the view and requests the map asynchronously.
 * MapReadyCallback then stores the map, centres the camera on the given location or on the map's
 * default target, and installs the camera-idle listener, the my-location-button listener and a
 * centre marker. Those listeners keep the inherited latitude and longitude fields, the info text
 * and the marker in step with the camera. Each lifecycle override forwards to the MapView only
 * when it exists, because it is created in initMap.
 */
package io.bravotia.map;

import android.location.Location;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.util2.ViewUtils;

public class MapFragment extends BaseLocationFragment {


    /**
     * Null until initMap runs, so every lifecycle forwarder checks it before calling into the
     * view.
     */
    private MapView mapView;

    /**
     * Assigned only in onMapReady; until the asynchronous callback fires it stays null.
     */
    private GoogleMap googleMap;

    /**
     * Created last in onMapReady and moved by both listeners so it always sits at the current
     * camera target.
     */
    private Marker centerMarker;
    /**
     * Kept across initMap calls so only one callback instance is ever created.
     */
    private MapReadyCallback mapReadyCallback;


    public MapFragment() {
        // With no location, onMapReady falls back to the map's own default camera target.
        super(null);
    }

    public MapFragment(Location location) {
        super(location);
    }

    @Override
    public void onDestroy() {
        // Listeners are detached before the view is destroyed so no callback reaches a torn-down
        // map.
        if (googleMap != null) {
            googleMap.setLocationSource(null);
            googleMap.setOnCameraIdleListener(null);
        }

        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (googleMap != null) {
            googleMap.clear();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }

    }


    @Override
    protected void initMap(Bundle savedInstanceState) {
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapView = new MapView(getActivity(), mapOptions);
        FrameLayout.LayoutParams parm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Index 0 places the map beneath the container's other children, stretched to fill it.
        container.addView(mapView, 0, parm);

        // The MapView needs its onCreate forwarded before the map can be requested.
        mapView.onCreate(savedInstanceState);
        if (mapReadyCallback == null) {
            mapReadyCallback = new MapReadyCallback();
        }

        mapView.getMapAsync(mapReadyCallback);
    }

    private class MapReadyCallback implements OnMapReadyCallback {
        @Override
        public void onMapReady(GoogleMap map) {
            googleMap = map;
            LatLng latLng = null;
            // The supplied location wins; otherwise the current camera target seeds the stored
            // coordinates.
            if (location != null) {
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
            } else {
                CameraPosition position = googleMap.getCameraPosition();
                latLng = position.target;
            }
            latitude = latLng.latitude;
            longitude = latLng.longitude;
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
            // Enabling the my-location layer without location permission throws a
            // SecurityException, hence the check.
            if (ViewUtils.hasLocationPermission(getContext())) googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationButtonClickListener(new LocationButtonClickListener());
            googleMap.setOnCameraIdleListener(new CameraIdleListener());

            UiSettings uiSettings = googleMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setMyLocationButtonEnabled(true);


            // Hue 0 gives the red default pin; anchoring at 0.5, 0.5 centres the icon on the point
            // instead of the default bottom-centre.
            BitmapDescriptor mapBitmap = BitmapDescriptorFactory.defaultMarker(0);
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(mapBitmap)
                    .anchor(0.5f, 0.5f);
            centerMarker = googleMap.addMarker(markerOptions);
        }
    }
    private class CameraIdleListener implements GoogleMap.OnCameraIdleListener {

        @Override
        public void onCameraIdle() {
            CameraPosition position = googleMap.getCameraPosition();
            // A target of 31.2, 121.5 shows as "31.2 , 121.5".
            infoText.setText(String.format("%s , %s", position.target.latitude, position.target.longitude));
            latitude = position.target.latitude;
            longitude = position.target.longitude;
            centerMarker.setPosition(position.target);
        }
    }
    private class LocationButtonClickListener implements GoogleMap.OnMyLocationButtonClickListener {
        @Override
        public boolean onMyLocationButtonClick() {
            // Returning false when there is no location, or when either coordinate is exactly 0,
            // lets the map run its default my-location behaviour; returning true consumes the
            // click after recentring on the stored location.
            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                infoText.setText(String.format("%s , %s", latLng.latitude, latLng.longitude));
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                centerMarker.setPosition(latLng);
                return true;
            }
            return false;
        }
    }

}
