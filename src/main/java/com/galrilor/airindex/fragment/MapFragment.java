/*
 * Lets the user pick a map position and exposes it through the public latitude and longitude
 * fields. When the view is created, it builds either a Google map view or an AMap view, depending
 * on MapServiceChecker, and inserts it at the top of the inflated layout. The map is centered on
 * the location cached from FIApp in onCreate, or on the map's own initial camera target when that
 * is null. Camera callbacks on either map keep the coordinate label and the public fields in step,
 * and on the Google path they also move the center marker. Only one of mapView and googleMapView
 * is created per view, so each lifecycle method null-checks both.
 */
package com.galrilor.airindex.fragment;

import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.util.MapServiceChecker;
import com.google.android.gms.maps.GoogleMapOptions;

import java.util.Locale;

public class MapFragment extends Fragment implements AMap.OnCameraChangeListener{
    /**
     * Last chosen center, read by callers. On the AMap path these change only when a camera move
     * finishes, while the label changes during the move.
     */
    public double latitude, longitude;
    /**
     * Initial zoom level used by both map paths.
     */
    private int zoom = 10;
    /**
     * AMap-only center, used for the initial camera and for placing the marker by pixels. Camera
     * moves never update it.
     */
    private LatLng center;

    private LinearLayout container;
    private TextView infoView;

    private AMapLocationClient locationClient = null;
    private AMap aMap;
    private MapView mapView;
    private AmapLocationReceiver amapLocationListener;
    private AmapLocationSource locationSource;
    private Marker marker;

    private com.google.android.gms.maps.MapView googleMapView;
    private MapReadyCallback mapReadyCallback;
    private com.google.android.gms.maps.GoogleMap googleMap;
    /**
     * Snapshot of FIApp's current location taken in onCreate. It may be null, and both map paths
     * then fall back to the map's own camera target.
     */
    private Location location;
    private com.google.android.gms.maps.model.Marker googleMarker;

    /**
     * Can be called repeatedly: the null check skips the shutdown calls on a second call, and both
     * fields are cleared either way.
     */
    private void releaseLocationClient(){
        if( locationClient != null ) {
            locationClient.unRegisterLocationListener(amapLocationListener);
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
        amapLocationListener = null;
    }

    /**
     * Projects the stored center to screen pixels and pins the marker there. It does nothing until
     * setupAmapMap has assigned aMap, and it needs marker, which is set at the end of that method.
     */
    public void updateMarkerPosition(boolean isReady){
        if( isReady && aMap != null ){
            Point point = aMap.getProjection().toScreenLocation(center);
            marker.setPositionByPixels(point.x, point.y);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Runs while the camera moves, so the label follows the pan, for example "39.9 , 116.4".
        // The public fields wait for onCameraChangeFinish.
        infoView.setText(String.format("%s , %s", cameraPosition.target.latitude, cameraPosition.target.longitude));
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        latitude = cameraPosition.target.latitude;
        longitude = cameraPosition.target.longitude;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here, before onCreateView, so whichever map gets built starts from the same
        // location.
        location = FIApp.getInstance().currentLocation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = (LinearLayout) inflater.inflate(R.layout.fragment_map_layout, parent, false);
        infoView = (TextView) container.findViewById(R.id.mapView_info_id);

        // Google's map is preferred when available. Otherwise the AMap view is built, so only one
        // of the two map view fields becomes non-null.
        boolean isUseGoogleMap = MapServiceChecker.isGoogleMapAvailable(getContext());
        if( isUseGoogleMap ) {
            setupGoogleMap(savedInstanceState);
        }else{
            setupAmapMap(savedInstanceState);
        }

        return container;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseLocationClient();
        // Detaches this fragment's location source and camera listener from the map before its
        // view is destroyed.
        if( aMap != null ) {
            aMap.setLocationSource(null);
            aMap.setOnCameraChangeListener(null);
        }
        if( mapView != null ){
            mapView.onDestroy();
        }
        if( googleMap != null ) {
            googleMap.setLocationSource(null);
            googleMap.a((com.google.android.gms.maps.GoogleMap.c_3) null);
        }
        if( googleMapView != null )
            googleMapView.a();
        location = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        container = null;
        if( googleMap != null )
            googleMap.a();
        if( aMap != null )
            aMap.clear();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if( mapView != null )
            mapView.onLowMemory();
        if( googleMapView != null )
            googleMapView.b();
    }

    @Override
    public void onPause() {
        super.onPause();
        if( mapView != null )
            mapView.onPause();
        if( googleMapView != null )
            googleMapView.c();
    }

    @Override public void onResume() {
        super.onResume();
        if( mapView != null )
        mapView.onResume();
        if( googleMapView != null )
            googleMapView.d();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if( mapView != null )
        mapView.onSaveInstanceState(outState);
        if( googleMapView != null )
            googleMapView.b(outState);
    }

    private void setupGoogleMap(Bundle savedInstanceState){
        GoogleMapOptions o = new GoogleMapOptions();
        if( googleMapView != null )
            googleMapView.a();
        googleMapView = new com.google.android.gms.maps.MapView(getActivity(), o);
        // Zero height with weight 1 makes the map take the vertical space left by the layout's
        // other children. Index 0 places it above them.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        param.weight = 1.0f;
        container.addView(googleMapView, 0, param);
        googleMapView.a(savedInstanceState);
        if( mapReadyCallback == null )
            mapReadyCallback = new MapReadyCallback();
        googleMapView.getMapAsync(mapReadyCallback);
    }

    private void setupAmapMap(Bundle savedInstanceState){
        //Create Map
        if( mapView != null )
            mapView.onDestroy();
        mapView = new MapView(getActivity());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        param.weight = 1.0f;
        container.addView(mapView, 0, param);
        // The view gets the saved state before the map object is fetched below.
        mapView.onCreate(savedInstanceState);
        mapView.setBackgroundColor(Color.TRANSPARENT);

        //UI Settings
        aMap = mapView.getMap();
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(true);

        Locale locale = FIApp.getInstance().getLocale();

        //locate self
        aMap.setMyLocationEnabled(true);
        locationSource = new AmapLocationSource();
        aMap.setLocationSource(locationSource);

        aMap.setOnCameraChangeListener(this);
        // Map labels follow the app locale: any "zh" language gives "zh_cn", and every other
        // language gives "en".
        aMap.setMapLanguage( "zh".equals(locale.getLanguage()) ?  "zh_cn" : "en" );

        // For example, a cached location at 31.2, 121.5 becomes the center. With no cached
        // location, the center is whatever target the newly created map reports.
        if( location != null )
            center = new LatLng(location.getLatitude(), location.getLongitude());
        else
            center = aMap.getCameraPosition().target;
        latitude = center.latitude;
        longitude = center.longitude;
        infoView.setText(String.format("%s , %s", latitude, longitude));
        // Bearing and tilt are both 0, so the map starts flat and north-up at the chosen zoom.
        aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(center, zoom, 0, 0)));
        //add a marker in the center
        BitmapDescriptor markIcon = BitmapDescriptorFactory.defaultMarker(0.0f);
        MarkerOptions options = new MarkerOptions().position(center).icon(markIcon).anchor(.5f, .5f);
        marker = aMap.addMarker(options);
    }


    private class AmapLocationSource implements LocationSource {

        @Override
        public void activate(OnLocationChangedListener listener) {
            // A value of exactly 0 on either axis counts as no fix, so the listener is never
            // handed that position.
            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                listener.onLocationChanged(location);
            }
        }

        @Override public void deactivate() {
        }
    }

    private class AmapLocationReceiver implements AMapLocationListener{
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            releaseLocationClient();
        }
    }

    private class MapReadyCallback implements com.google.android.gms.maps.OnMapReadyCallback{
        @Override
        public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
            // Kept in the outer field because the button handler and r() read it later.
            MapFragment.this.googleMap = googleMap;
            com.google.android.gms.maps.model.LatLng center;
            //locate self
            if( location != null ){
                // Same fallback as the AMap path: use the cached location, or else the map's
                // initial target.
                center = new com.google.android.gms.maps.model.LatLng(location.getLatitude(), location.getLongitude());
            }else{
                center = googleMap.getCameraPosition().target;
            }
            // The public fields are set right away, so callers get a value even if the camera
            // never moves.
            latitude = center.latitude;
            longitude = center.longitude;
            googleMap.a(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(center, zoom));
            googleMap.a(true);
            googleMap.setOnMyLocationButtonClickListener(new MyLocationButtonListener());
            googleMap.a(new CameraIdleListener());
            com.google.android.gms.maps.UiSettings uiSettings = googleMap.getUiSettings();
            uiSettings.b(false);
            uiSettings.a(true);

            //add a marker in the center
            com.google.android.gms.maps.model.BitmapDescriptor markIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(0);
            com.google.android.gms.maps.model.MarkerOptions options = new com.google.android.gms.maps.model.MarkerOptions()
                    .position(center).icon(markIcon).a(0.5f, 0.5f);
            googleMarker = googleMap.addMarker(options);
        }
    }

    private class MyLocationButtonListener implements com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener {
        @Override
        public boolean onMyLocationButtonClick() {
            // Uses the same zero-coordinate check as AmapLocationSource. Returning false when
            // there is no usable location lets the map run its default button behavior instead.
            if( location != null && location.getLatitude() != 0 && location.getLongitude() != 0 ){
                com.google.android.gms.maps.model.LatLng center = new com.google.android.gms.maps.model.LatLng(location.getLatitude(), location.getLongitude());
                googleMap.a( com.google.android.gms.maps.CameraUpdateFactory.newLatLng(center) );
                infoView.setText(String.format("%s , %s", center.latitude, center.longitude));
                latitude = center.latitude;
                longitude = center.longitude;
                // The marker moves immediately instead of waiting for the next camera callback.
                googleMarker.setPosition(center);
                return true;
            }
            return false;
        }
    }

    /**
     * Each r() call rereads the camera position and copies its target into the label, the public
     * fields and the marker. This keeps the marker at the map center after the user pans.
     */
    private class CameraIdleListener implements com.google.android.gms.maps.GoogleMap.c_3 {
        @Override
        public void r() {
            com.google.android.gms.maps.model.CameraPosition camera = googleMap.getCameraPosition();
            infoView.setText(String.format("%s , %s", camera.target.latitude, camera.target.longitude));
            latitude = camera.target.latitude;
            longitude = camera.target.longitude;
            googleMarker.setPosition(camera.target);
        }
    }
}
