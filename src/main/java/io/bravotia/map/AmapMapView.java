/*
 * Adapts the AMap 2D SDK to MarkerBitmapLoader. createInfoView builds the MapView and map lazily,
 * toItem turns each MapPoint into MarkerOptions carrying a bitmap from createMarkerBitmap, and
 * showItems replaces the markers on the map. Placed markers and the image overlays from
 * updateBounds are kept in two lists so they can be removed later. Camera, marker and info-window
 * events come back through AmapEventListener and go to the MapCallback. Methods that use aMap need
 * createInfoView to have run, and clearCache tears the map down so the next createInfoView builds
 * a new one.
 */
package io.bravotia.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.GroundOverlay;
import com.amap.api.maps2d.model.GroundOverlayOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;

import mapdata.MapCallback;
import mapdata.MapPoint;

public class AmapMapView extends MarkerBitmapLoader<MarkerOptions> {
    private MapView mapView;
    private AMap aMap;
    
    /**
     * Markers placed by the last showItems; removeMarkers empties it.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Ground overlays added by updateBounds; showMarkers removes them and empties the list.
     */
    private ArrayList<GroundOverlay> overlays = new ArrayList<>();
    
    private MapCallback listener;
    
    public AmapMapView(Context context, MapCallback callback) {
        super(context);
        listener = callback;
    }
    
    /**
     * Detaches every listener, removes the tracked markers and overlays, clears the map and drops
     * both references; clearCache calls it after destroying the MapView.
     */
    private void releaseMap() {
        if (aMap != null) {
            aMap.setOnInfoWindowClickListener(null);
            aMap.setInfoWindowAdapter(null);
            aMap.setOnMarkerClickListener(null);
            aMap.setOnCameraChangeListener(null);
            
            removeMarkers();
            showMarkers();
            
            aMap.clear();
            aMap = null;
        }
        mapView = null;
    }
    
    private boolean isChinese() {
        return "zh".equalsIgnoreCase(resources.getConfiguration().locale.getLanguage());
    }
    
    @Override
    protected MarkerOptions toItem(MapPoint dataPoint) {
        // The title carries the point's name and the snippet its id; AmapEventListener reads both
        // back from the marker.
        LatLng latLng = new LatLng(dataPoint.latitude, dataPoint.longitude);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(dataPoint));
        MarkerOptions options = new MarkerOptions().position(latLng)
                .icon(descriptor)
                .anchor(0.5f, 0.5f)
                .title(dataPoint.name)
                .snippet(dataPoint.id);
        return options;
    }
    
    @Override
    public void updateBounds(double[] minBound, double[] maxBound, String imagePath) {
        try {
            // Each bound is a {latitude, longitude} pair, min as the south-west corner and max as
            // the north-east; an unreadable image decodes to null and nothing is added.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap == null) return;
            double minLongitude = minBound[1];
            // A longitude of exactly 180 becomes 179.9, e.g. maxBound {30, 180} gives a north-east
            // corner of 30, 179.9; other values pass through unchanged.
            if (minLongitude == 180) {
                minLongitude = 179.9;
            }
            double maxLongitude = maxBound[1];
            if (maxLongitude == 180) {
                maxLongitude = 179.9;
            }
            LatLngBounds bounds = new LatLngBounds(new LatLng(minBound[0], minLongitude),
                    new LatLng(maxBound[0], maxLongitude));
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            GroundOverlayOptions options = new GroundOverlayOptions();
            options.positionFromBounds(bounds);
            options.image(descriptor);
            GroundOverlay overlay = aMap.addGroundOverlay(options);
            overlays.add(overlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void showItems(ArrayList<MarkerOptions> items) {
        // The old markers go first, so even a null list or a missing map leaves the previous set
        // removed.
        removeMarkers();
        if (items == null || aMap == null) return;
        try {
            // If addMarker throws partway through, the markers added so far stay on the map and in
            // the list.
            for (MarkerOptions options : items) {
                Marker marker = aMap.addMarker(options);
                markers.add(marker);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void showMarkers() {
        // Removes every ground overlay recorded by updateBounds and empties the list; markers are
        // left alone.
        if (!overlays.isEmpty()) {
            for (GroundOverlay overlay : overlays) {
                overlay.remove();
            }
            overlays.clear();
        }
    }
    
    @Override
    public void hideMarkers() {
        if (aMap == null) return;
        // Clears everything drawn on the map but leaves the markers and overlays lists unchanged.
        aMap.clear();
    }
    
    @Override
    public void removeMarkers() {
        if (!markers.isEmpty()) {
            for (Marker marker : markers) {
                // Each marker is both removed from the map and destroyed before the list is
                // emptied.
                marker.remove();
                marker.destroy();
            }
            markers.clear();
        }
    }
    
    @Override
    public double[] getMinBounds() {
        // Returns the camera target as {latitude, longitude}; aMap must already exist.
        CameraPosition cameraPosition = aMap.getCameraPosition();
        
        return new double[]{cameraPosition.target.latitude, cameraPosition.target.longitude};
    }
    
    @Override
    public double[] getMaxBounds() {
        LatLngBounds latLngBounds = aMap.getProjection().getVisibleRegion().latLngBounds;
        // The result is {south-west latitude, longitude, north-east latitude, longitude}. When the
        // north-east longitude is above 100 and the south-west one is below -100, the two
        // longitudes swap places: south-west -150 and north-east 150 give {swLat, 150, neLat,
        // -150}.
        if (latLngBounds.northeast.longitude > 100 && latLngBounds.southwest.longitude < -100) {
            return new double[]{latLngBounds.southwest.latitude, latLngBounds.northeast.longitude,
                    latLngBounds.northeast.latitude, latLngBounds.southwest.longitude};
        }
        return new double[]{latLngBounds.southwest.latitude, latLngBounds.southwest.longitude,
                latLngBounds.northeast.latitude, latLngBounds.northeast.longitude};
    }
    
    @Override
    public View createInfoView(float zoom, double latitude, double longitude, Bundle savedInstanceState) {
        // Built only once; later calls return the same view and ignore their zoom, position and
        // state.
        if (mapView == null) {
            LatLng latLng = new LatLng(latitude, longitude);
            AmapEventListener eventListener = new AmapEventListener();
            mapView = new MapView(context);
            mapView.onCreate(savedInstanceState);
            mapView.setBackgroundColor(Color.TRANSPARENT);
            aMap = mapView.getMap();
            aMap.setMapLanguage(isChinese() ? "zh_cn" : "en");
            // The camera starts at the given point and zoom, with tilt and bearing 0.
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoom, 0, 0)));
            // One listener object handles camera changes, marker clicks, info window clicks and
            // info window content.
            aMap.setOnCameraChangeListener(eventListener);
            aMap.setOnMarkerClickListener(eventListener);
            aMap.setOnInfoWindowClickListener(eventListener);
            aMap.setInfoWindowAdapter(eventListener);
            UiSettings uiSettings = aMap.getUiSettings();
            // The scale, zoom, compass and my-location controls are all hidden.
            uiSettings.setScaleControlsEnabled(false);
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setCompassEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
        }
        return mapView;
    }
    
    @Override
    public double[] getCenter() {
        // Returns the visible span rather than a point: the absolute latitude and longitude
        // differences between the corners. For example, NE (40, 120) and SW (30, 110) give {10,
        // 10}. The result is null when the region lacks a corner.
        LatLngBounds latLngBounds = aMap.getProjection().getVisibleRegion().latLngBounds;
        if (latLngBounds == null || latLngBounds.northeast == null || latLngBounds.southwest == null)
            return null;
        return new double[]{Math.abs(latLngBounds.northeast.latitude - latLngBounds.southwest.latitude),
                Math.abs(latLngBounds.northeast.longitude - latLngBounds.southwest.longitude)};
    }
    
    @Override
    public void clearCache() {
        if (mapView != null) {
            // Destroyed here while the reference still exists, because releaseMap nulls mapView.
            mapView.onDestroy();
        }
        releaseMap();
    }
    
    @Override
    protected void onGroupLoadFinished() {
        // Group events from MarkerBitmapLoader pass unchanged to the MapCallback.
        listener.onGroupLoadFinished();
    }
    
    @Override
    protected void showGroupTitle(String title) {
        listener.showGroupTitle(title);
    }
    
    @Override
    public void onStart() {
        if (mapView != null) mapView.onLowMemory();
    }
    
    @Override
    public void onStop() {
        if (mapView != null) mapView.onPause();
    }
    
    @Override
    public void onDestroyed() {
        if (mapView != null) mapView.onResume();
    }
    
    @Override
    public void restoreState(Bundle savedInstanceState) {
        if (mapView != null) mapView.onSaveInstanceState(savedInstanceState);
    }
    
    private class AmapEventListener implements AMap.OnInfoWindowClickListener, AMap.OnMarkerClickListener,
            AMap.InfoWindowAdapter, AMap.OnCameraChangeListener {
        
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            
        }
        
        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            // Reports the settled target only when both coordinates are nonzero, so a target at
            // latitude 0 or longitude 0 is never reported.
            if (cameraPosition.target.latitude != 0 && cameraPosition.target.longitude != 0) {
                listener.onCameraMoved(cameraPosition.target.latitude, cameraPosition.target.longitude);
            }
        }
        
        @Override
        public void onInfoWindowClick(Marker marker) {
            // Hides the window, then passes on the snippet and title, which toItem set to the
            // point's id and name.
            marker.hideInfoWindow();
            String markId = marker.getSnippet();
            String markName = marker.getTitle();
            listener.onMarkerInfoClick(markId, markName);
        }
        
        @Override
        public boolean onMarkerClick(Marker marker) {
            marker.showInfoWindow();
            // Returning true consumes the click after showing the info window, so the SDK's
            // default click handling does not run.
            return true;
        }
        
        @Override
        public View getInfoWindow(Marker marker) {
            String title = marker.getTitle();
            // The whole window comes from getLabelView for the marker's title, which is why
            // getInfoContents returns null.
            View view = getLabelView(title);
            return view;
        }
        
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }
    
}
