/*
 * A location picker built on the AMap 2D SDK. The base class's onCreateView calls initMap, which
 * adds a MapView to the inflated container and centres the camera on the passed Location, or on
 * the map's own default target when none is given. It then drops a marker at that centre and
 * writes the coordinates into infoText. As the camera moves, onCameraChange keeps infoText current
 * and onCameraChangeFinish stores the settled target in the inherited public latitude and
 * longitude fields, which a caller reads as the chosen point. Fragment lifecycle callbacks are
 * passed on to the MapView, and onDestroy detaches the listeners before destroying it.
 */
package io.bravotia.map;

import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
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

/**
 * Registered as the camera listener in initMap, so camera moves drive both infoText and the
 * latitude and longitude fields.
 */
public class AmapLocationFragment extends BaseLocationFragment implements AMap.OnCameraChangeListener {
    
    private MapView mapView;
    
    private AMap aMap;
    private Marker centerMarker;
    
    /**
     * The starting centre set in initMap; updateMarkerPosition projects it back to pixels so the
     * marker stays on this point.
     */
    private LatLng centerLatLng;
    
    private LocationUpdateListener locationListener;
    private AMapLocationClient locationClient = null;
    private AmapLocationSource locationSource;
    
    public AmapLocationFragment() {
        super(null);
    }
    
    public AmapLocationFragment(Location location) {
        super(location);
    }
    
    /**
     * True when the locale language is "zh" in any case; initMap then asks for zh_cn map labels,
     * otherwise en.
     */
    private boolean isChinese() {
        return "zh".equalsIgnoreCase(getResources().getConfiguration().locale.getLanguage());
    }
    
    /**
     * Stops and destroys the client only if one exists, then nulls the field so a repeated call
     * does nothing.
     */
    private void stopLocating() {
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }
    
    @Override
    protected void initMap(Bundle savedInstanceState) {
        int zoomLevel = 10;
        mapView = new MapView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Index 0 makes the map the first child, so it is drawn beneath the container's other
        // views such as infoText.
        container.addView(mapView, 0, params);
        // The MapView gets its own onCreate with the saved state before getMap is used.
        mapView.onCreate(savedInstanceState);
        mapView.setBackgroundColor(Color.TRANSPARENT);
        // 初始化地图控制器对象
        aMap = mapView.getMap();
        UiSettings settings = aMap.getUiSettings();
        settings.setScaleControlsEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(true);
        // The my-location layer is fed by AmapLocationSource below rather than by the SDK's own
        // locating.
        aMap.setMyLocationEnabled(true);
        locationSource = new AmapLocationSource();
        aMap.setLocationSource(locationSource);
        aMap.setOnCameraChangeListener(this);
        aMap.setMapLanguage(isChinese() ? "zh_cn" : "en");
        // With no Location, the centre falls back to whatever camera target the map starts with.
        if (location != null) {
            centerLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            CameraPosition cameraPosition = aMap.getCameraPosition();
            centerLatLng = cameraPosition.target;
        }
        // Seeds the public result fields, so a caller that reads them before any camera move gets
        // the starting centre.
        latitude = centerLatLng.latitude;
        longitude = centerLatLng.longitude;
        String locationStr = String.format("%s , %s", latitude, longitude);
        infoText.setText(locationStr);
        // The camera starts at zoom 10 with tilt and bearing 0, looking straight down on the
        // centre.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(centerLatLng, zoomLevel, 0, 0));
        aMap.moveCamera(cameraUpdate);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.defaultMarker(0.0f);
        // An anchor of 0.5, 0.5 centres the icon on the point instead of resting it on its bottom
        // edge.
        MarkerOptions options = new MarkerOptions().position(centerLatLng)
                .icon(descriptor)
                .anchor(0.5f, 0.5f);
        centerMarker = aMap.addMarker(options);
    }
    
    @Override
    public void updateMarkerPosition(boolean moved) {
        // Does nothing unless moved is true and the map exists; otherwise it projects centerLatLng
        // to screen pixels and pins the marker there.
        if (moved && aMap != null) {
            Point point = aMap.getProjection().toScreenLocation(centerLatLng);
            centerMarker.setPositionByPixels(point.x, point.y);
        }
    }
    
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // A live readout only; the stored latitude and longitude change in onCameraChangeFinish,
        // once movement has settled.
        String locationStr = String.format("%s , %s", cameraPosition.target.latitude, cameraPosition.target.longitude);
        infoText.setText(locationStr);
    }
    
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        latitude = cameraPosition.target.latitude;
        longitude = cameraPosition.target.longitude;
    
    }
    
    private class LocationUpdateListener implements AMapLocationListener {
    
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Location updates stop and the map's source and camera listener are detached before the
        // MapView is destroyed, so no callback reaches a destroyed view.
        stopLocating();
        if (aMap != null) {
            aMap.setLocationSource(null);
            aMap.setOnCameraChangeListener(null);
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        if (aMap != null) {
            // Removes markers and overlays from the map when the fragment is detached.
            aMap.clear();
        }
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Each lifecycle override passes the call to the MapView only if initMap has created one.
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
    
    private class AmapLocationSource implements LocationSource {
        
        @Override
        public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
            // Reports the initial Location once on activation, and skips it when it is absent or
            // when either coordinate is exactly 0, so a point at latitude 0 is never shown.
            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                onLocationChangedListener.onLocationChanged(location);
            }
        }
        
        @Override
        public void deactivate() {
    
        }
    }
    
}
