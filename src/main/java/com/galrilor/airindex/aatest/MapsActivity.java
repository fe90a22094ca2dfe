/*
 * A test screen that hosts a MapView and fetches the map asynchronously. onMapReady stores the map
 * and calls setupMap, which centres the camera on fixed default coordinates at zoom 14. setupMap
 * also adds a marker there, and a camera listener moves that marker to the camera target every
 * time the camera changes. Both the camera listener and the my-location listener log the
 * coordinates. The activity lifecycle methods forward onResume, onPause and onDestroy to the
 * MapView.
 */
package com.galrilor.airindex.aatest;

import android.location.Location;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.galrilor.airindex.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.util2.Log2;
import app.util2.ViewUtils;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback{

    private MapView mapView;
    /**
     * Stays null until onMapReady runs, which is why onWindowFocusChanged checks it before using
     * it.
     */
    private GoogleMap map;
    private double defaultLatitude = 39.9433099;
    private double defaultLongitude = 116.3452351;
    private com.google.android.gms.maps.model.Marker marker;
    /**
     * Assigned at the start of setupMap, which onMapReady calls right after it stores map.
     */
    private LatLng center;

    private void setupMap(){
        this.center = new LatLng(this.defaultLatitude, this.defaultLongitude);
        map.setOnMyLocationChangeListener( new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                String cName = getLocalClassName();
                String info = String.format("onMyLocationChange()-Latitude = %s , Longitude = %s", lat, lon);
                Log2.logDebug(cName, info );
            }
        });
        // The my-location layer is turned on only when ViewUtils reports that the location
        // permission has been granted.
        if (ViewUtils.hasLocationPermission(this)) map.setMyLocationEnabled(true);

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                double lat = cameraPosition.target.latitude;
                double lon = cameraPosition.target.longitude;
                String cName = getLocalClassName();
                String info = String.format("onCameraChange()-Latitude = %s , Longitude = %s", lat, lon);
                Log2.logDebug(cName, info );

                // This keeps the marker on the camera target while the user pans. With the 0.5,
                // 0.5 anchor set below, the centre of the icon sits on that point.
                marker.setPosition(cameraPosition.target);
            }
        });

        // Zoom level 14 on the default centre, 39.9433099, 116.3452351.
        CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(this.center, 14);
        map.moveCamera(cameraUpdate);

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(true );

        // The hue 0.0f on the 0–360 hue wheel of BitmapDescriptorFactory is the red default
        // marker.
        com.google.android.gms.maps.model.BitmapDescriptor bmp = com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(0.0f);
        MarkerOptions markerOptions = new MarkerOptions().position(this.center).icon( bmp ).anchor(0.5f, 0.5f);
        marker = map.addMarker(markerOptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_test_activity_maps);
        FrameLayout layout = findViewById(R.id.map_layout_id);
        mapView = findViewById(R.id.map_id);
        // MapView needs the activity's saved state and lifecycle calls forwarded to it. onCreate
        // must run before getMapAsync, which later calls onMapReady on this activity.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged(hasFocus);
        // The map is delivered asynchronously and may not be ready yet.
        if ( hasFocus && map != null ) {
            map.getProjection().toScreenLocation( this.center );
        }
    }

    @Override
    public void onMapReady( GoogleMap googleMap ) {
        map = googleMap;
        setupMap();
    }
}
