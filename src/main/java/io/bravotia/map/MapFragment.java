package io.bravotia.map;

import android.location.Location;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map screen that centres on the given location or, when there is none, on the map's initial
 * camera target. It keeps centerMarker on the camera centre.
 */
public class MapFragment extends BaseLocationFragment {


    private MapView mapView;

    private GoogleMap googleMap;

    private mapmarker.MapMarker centerMarker;
    private MapReadyCallback mapReadyCallback;


    public MapFragment(Location location) {
        super(location);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // googleMap is only assigned once onMapReady has run, so it can still be null here.
        if (googleMap != null) {
            googleMap.i(null);
            googleMap.l(null);
        }

        if (mapView != null) {
            mapView.c();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (googleMap != null) {
            googleMap.c();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.d();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.e();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.f();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.g(outState);
        }

    }


    @Override
    protected void initMap(Bundle savedInstanceState) {
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapView = new MapView(getActivity(), mapOptions);
        FrameLayout.LayoutParams parm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Index 0 adds the map as the first child, so it is drawn beneath the other views already
        // in the container.
        container.addView(mapView, 0, parm);

        mapView.b(savedInstanceState);
        // One callback instance is reused if initMap runs again.
        if (mapReadyCallback == null) {
            mapReadyCallback = new MapReadyCallback();
        }

        mapView.a(mapReadyCallback);
    }

    private class MapReadyCallback implements mapsupport.MapReadyListener {
        @Override
        public void onMapReady(GoogleMap map) {
            googleMap = map;
            // latitude and longitude are always filled here: from location if there is one,
            // otherwise from wherever the camera starts.
            LatLng latLng = null;
            if (location != null) {
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
            } else {
                CameraPosition position = googleMap.getCameraPosition();
                latLng = position.target;
            }
            latitude = latLng.latitude;
            longitude = latLng.longitude;
            // Zoom 10 is used only for this first placement. Later moves keep the current zoom.
            googleMap.g(mapsupport.CameraUpdates.newLatLngZoom(latLng, 10));
            googleMap.j(true);
            googleMap.o(new LocationButtonClickListener());
            googleMap.l(new CameraIdleListener());

            UiSettings uiSettings = googleMap.getUiSettings();
            uiSettings.b(false);
            uiSettings.a(true);


            mapmarker.MapBitmap mapBitmap = mapmarker.MapBitmapFactory.defaultMarker(0);
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(mapBitmap)
                    .l(0.5f, 0.5f);
            centerMarker = googleMap.addMarker(markerOptions);
        }
    }
    /**
     * Copies the camera target into infoText, the latitude and longitude fields and centerMarker.
     * It relies on centerMarker having been added in onMapReady.
     */
    private class CameraIdleListener implements GoogleMap.c_2 {

        @Override
        public void J() {
            CameraPosition position = googleMap.getCameraPosition();
            infoText.setText(String.format("%s , %s", position.target.latitude, position.target.longitude));
            latitude = position.target.latitude;
            longitude = position.target.longitude;
            centerMarker.setPosition(position.target);
        }
    }
    private class LocationButtonClickListener implements GoogleMap.f_2 {
        @Override
        public boolean O() {
            // A location with exactly 0 latitude or 0 longitude counts as unusable, the same as a
            // null one. The method returns true only after recentring.
            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                googleMap.g(mapsupport.CameraUpdates.newLatLng(latLng));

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
