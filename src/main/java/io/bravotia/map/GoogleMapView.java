package io.bravotia.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import mapdata.MapCallback;
import mapdata.MapPoint;

/**
 * Same role as AmapMapView, but the map arrives asynchronously. map stays null until onMapReady,
 * so createInfoView stores its arguments for that callback.
 */
public class GoogleMapView extends MarkerBitmapLoader<MarkerOptions> {
    private MapView mapView;
    private GoogleMap map;
    private ArrayList<mapmodel.MapMarker> markers = new ArrayList<>();
    private ArrayList<mapmodel.MapOverlay> overlays = new ArrayList<>();
    
    private MapCallback listener;
    private double latitude;
    private double longitude;
    private float zoom;
    
    public GoogleMapView(Context context, MapCallback callback) {
        super(context);
        this.listener = callback;
    }
    
    /**
     * The four setters that receive the listener in onMapReady get null here before the map is
     * dropped. showMarkers() removes the ground overlays.
     */
    private void releaseMap() {
        if (map != null) {
            map.k(null);
            map.n(null);
            map.m(null);
            map.h(null);
            
            removeMarkers();
            showMarkers();
            
            map.c();
            map = null;
        }
        mapView = null;
    }
    
    @Override
    protected MarkerOptions toItem(MapPoint dataPoint) {
        LatLng latLng = new LatLng(dataPoint.latitude, dataPoint.longitude);
        mapmodel.MapBitmap descriptor = mapmodel.MapBitmapFactory.fromBitmap(createMarkerBitmap(dataPoint));
        MarkerOptions options = new MarkerOptions().position(latLng)
                .icon(descriptor)
                .l(0.5f, 0.5f)
                .P0(dataPoint.name)
                .O0(dataPoint.id);
        return options;
    }
    
    @Override
    public void updateBounds(double[] minBound, double[] maxBound, String imagePath) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap == null) return;
            // Longitudes of 180 pass through unchanged here.
            LatLngBounds bounds = new LatLngBounds(new LatLng(minBound[0], minBound[1]),
                    new LatLng(maxBound[0], maxBound[1]));
            mapmodel.MapBitmap descriptor = mapmodel.MapBitmapFactory.fromBitmap(bitmap);
            GroundOverlayOptions options = new GroundOverlayOptions();
            options.positionFromBounds(bounds);
            options.image(descriptor);
            // map is null until onMapReady. A call before that throws, is caught below, and adds
            // nothing.
            mapmodel.MapOverlay overlay = map.addGroundOverlay(options);
            overlays.add(overlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void showItems(ArrayList<MarkerOptions> items) {
        // Old markers are always removed first, even when items is null or the map is not ready.
        removeMarkers();
        if (items == null || map == null) return;
        try {
            // If one addMarker throws, earlier markers stay and the rest are skipped.
            for (MarkerOptions options : items) {
                mapmodel.MapMarker marker = map.addMarker(options);
                markers.add(marker);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void showMarkers() {
        // Removes and forgets every ground overlay; markers are not touched.
        if (!overlays.isEmpty()) {
            for (mapmodel.MapOverlay overlay : overlays) {
                overlay.remove();
            }
            overlays.clear();
        }
    }
    
    @Override
    public void hideMarkers() {
        if (map == null) return;
        map.c();
    }
    
    @Override
    public void removeMarkers() {
        if (!markers.isEmpty()) {
            for (mapmodel.MapMarker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }
    }
    
    @Override
    public double[] getMinBounds() {
        // Returns null until the map is ready. Otherwise returns the camera target.
        if (map == null) return null;
        CameraPosition cameraPosition = map.d();
        return new double[]{cameraPosition.target.a, cameraPosition.target.b};
    }
    
    @Override
    public double[] getMaxBounds() {
        // Unlike getMinBounds and getCenter, this has no null guard, so the map must be ready.
        LatLngBounds latLngBounds = map.e().a().e;
        return new double[]{latLngBounds.a.a, latLngBounds.a.b,
                latLngBounds.b.a, latLngBounds.b.b};
    }
    
    @Override
    public View createInfoView(float zoom, double latitude, double longitude, Bundle savedInstanceState) {
        // Stored on every call but read only by onMapReady, which runs once for each MapView
        // created here.
        this.zoom = zoom;
        this.latitude = latitude;
        this.longitude = longitude;
        
        if (mapView == null) {
            mapView = new MapView(context);
            mapView.b(savedInstanceState);
            mapView.getMapAsync(new MapReadyCallback());
        }
        return mapView;
    }
    
    @Override
    public double[] getCenter() {
        // Returns null before the map is ready. Otherwise it gives the visible span as absolute
        // corner differences, not a midpoint.
        if (map == null) return null;
        LatLngBounds latLngBounds = map.e().a().e;
        if (latLngBounds == null || latLngBounds.b == null || latLngBounds.a == null)
            return null;
        return new double[]{Math.abs(latLngBounds.b.a - latLngBounds.a.a),
                Math.abs(latLngBounds.b.b - latLngBounds.a.b)};
    }
    
    @Override
    public void clearCache() {
        // The base cache is cleared first, then the view, then the references.
        super.clearCache();
        if (mapView != null) {
            mapView.c();
        }
        releaseMap();
    }
    
    @Override
    protected void onGroupLoadFinished() {
        listener.onGroupLoadFinished();
    }
    
    @Override
    protected void showGroupTitle(String title) {
        listener.showGroupTitle(title);
    }
    
    @Override
    public void onStart() {
        if (mapView != null) mapView.d();
    }
    
    @Override
    public void onStop() {
        if (mapView != null) mapView.e();
    }
    
    @Override
    public void onDestroyed() {
        if (mapView != null) mapView.f();
    }
    
    @Override
    public void restoreState(Bundle savedInstanceState) {
        if (mapView != null) mapView.g(savedInstanceState);
    }
    
    private class MapReadyCallback implements mapapi.MapReadyListener {
        
        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            LatLng latLng = new LatLng(latitude, longitude);
            // The camera opens one level out from the requested zoom, so 10 becomes 9.
            map.g(mapapi.CameraUpdates.newLatLngZoom(latLng, zoom - 1));
            GoogleEventListener eventListener = new GoogleEventListener();
            map.k(eventListener);
            map.n(eventListener);
            map.m(eventListener);
            map.h(eventListener);
        }
    }
    
    private class GoogleEventListener implements
            GoogleMap.b_2, GoogleMap.e_2, GoogleMap.d_2, GoogleMap.a_3 {
        
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Fires on every camera change, except when latitude or longitude is exactly 0.
            if (cameraPosition.target.a != 0 && cameraPosition.target.b != 0) {
                listener.onCameraMoved(cameraPosition.target.a, cameraPosition.target.b);
            }
        }
        
        @Override
        public boolean a(mapmodel.MapMarker marker) {
            marker.showInfoWindow();
            // Returns true after showing the info window, consuming the click.
            return true;
        }
        
        @Override
        public void b(mapmodel.MapMarker marker) {
            // The window is hidden before the id (snippet) and name (title) go to the callback.
            marker.hideInfoWindow();
            String markId = marker.getSnippet();
            String markName = marker.getTitle();
            listener.onMarkerInfoClick(markId, markName);
        }
        
        @Override
        public View d(mapmodel.MapMarker marker) {
            String title = marker.getTitle();
            View view = getLabelView(title);
            return view;
        }
        
        @Override
        public View c(mapmodel.MapMarker marker) {
            return null;
        }
    }
    
}
