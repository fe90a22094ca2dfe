/*
 * Adapts the Google Maps SDK to MarkerBitmapLoader. toItem builds MarkerOptions, showItems
 * replaces the placed markers, updateBounds adds image ground overlays, and marker and camera
 * events go to the MapCallback. The map arrives asynchronously: createInfoView stores the zoom and
 * position and asks for the map, and MapReadyCallback later moves the camera and installs
 * GoogleEventListener. Until then map is null, so the methods that check it return null or do
 * nothing. clearCache destroys the view and releases the map, so a later createInfoView starts
 * over.
 */
package io.bravotia.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import mapdata.MapCallback;
import mapdata.MapPoint;

public class GoogleMapView extends MarkerBitmapLoader<MarkerOptions> {
    private MapView mapView;
    private GoogleMap map;
    private ArrayList<Marker> markers = new ArrayList<>();
    private ArrayList<GroundOverlay> overlays = new ArrayList<>();
    
    private MapCallback listener;
    /**
     * Camera start values saved by createInfoView and read once the map is ready.
     */
    private double latitude;
    private double longitude;
    private float zoom;
    
    public GoogleMapView(Context context, MapCallback callback) {
        super(context);
        this.listener = callback;
    }
    
    /**
     * Detaches the listeners, removes the tracked markers and overlays, clears the map and drops
     * both references.
     */
    private void releaseMap() {
        if (map != null) {
            map.setOnCameraChangeListener(null);
            map.setOnMarkerClickListener(null);
            map.setOnInfoWindowClickListener(null);
            map.setInfoWindowAdapter(null);
            
            removeMarkers();
            showMarkers();
            
            map.clear();
            map = null;
        }
        mapView = null;
    }
    
    @Override
    protected MarkerOptions toItem(MapPoint dataPoint) {
        // The title holds the point's name and the snippet its id, which GoogleEventListener reads
        // back.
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
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            // An unreadable image decodes to null and nothing is added.
            if (bitmap == null) return;
            // Corners are used as given, with no longitude clamping: minBound is south-west and
            // maxBound north-east.
            LatLngBounds bounds = new LatLngBounds(new LatLng(minBound[0], minBound[1]),
                    new LatLng(maxBound[0], maxBound[1]));
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            GroundOverlayOptions options = new GroundOverlayOptions();
            options.positionFromBounds(bounds);
            options.image(descriptor);
            GroundOverlay overlay = map.addGroundOverlay(options);
            overlays.add(overlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void showItems(ArrayList<MarkerOptions> items) {
        // The old markers go first, so a null list or a missing map still leaves the previous set
        // removed.
        removeMarkers();
        if (items == null || map == null) return;
        try {
            for (MarkerOptions options : items) {
                Marker marker = map.addMarker(options);
                markers.add(marker);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void showMarkers() {
        // Removes every recorded ground overlay and empties the list; markers are left alone.
        if (!overlays.isEmpty()) {
            for (GroundOverlay overlay : overlays) {
                overlay.remove();
            }
            overlays.clear();
        }
    }
    
    @Override
    public void hideMarkers() {
        // Clears the map but leaves the markers and overlays lists unchanged.
        if (map == null) return;
        map.clear();
    }
    
    @Override
    public void removeMarkers() {
        if (!markers.isEmpty()) {
            for (Marker marker : markers) {
                // Markers are only removed from the map here, then the list is emptied.
                marker.remove();
            }
            markers.clear();
        }
    }
    
    @Override
    public double[] getMinBounds() {
        // Null until onMapReady has run; after that, the camera target as {latitude, longitude}.
        if (map == null) return null;
        CameraPosition cameraPosition = map.getCameraPosition();
        return new double[]{cameraPosition.target.latitude, cameraPosition.target.longitude};
    }
    
    @Override
    public double[] getMaxBounds() {
        // Gives {south-west latitude, longitude, north-east latitude, longitude} with no longitude
        // swap; the map must be ready.
        LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
        return new double[]{latLngBounds.southwest.latitude, latLngBounds.southwest.longitude,
                latLngBounds.northeast.latitude, latLngBounds.northeast.longitude};
    }
    
    @Override
    public View createInfoView(float zoom, double latitude, double longitude, Bundle savedInstanceState) {
        // The values are saved on every call, but only the first call asks for the map, so later
        // values count only if onMapReady has not run yet.
        this.zoom = zoom;
        this.latitude = latitude;
        this.longitude = longitude;
        
        if (mapView == null) {
            mapView = new MapView(context);
            mapView.onCreate(savedInstanceState);
            // getMapAsync hands the map to MapReadyCallback later; map stays null until then.
            mapView.getMapAsync(new MapReadyCallback());
        }
        return mapView;
    }
    
    @Override
    public double[] getCenter() {
        if (map == null) return null;
        LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
        if (latLngBounds == null || latLngBounds.northeast == null || latLngBounds.southwest == null)
            return null;
        // Returns the visible span, not a point. For example, NE (40, 120) and SW (30, 110) give
        // {10, 10}.
        return new double[]{Math.abs(latLngBounds.northeast.latitude - latLngBounds.southwest.latitude),
                Math.abs(latLngBounds.northeast.longitude - latLngBounds.southwest.longitude)};
    }
    
    @Override
    public void clearCache() {
        // Runs the base class's clearCache, destroys the MapView while it is still referenced,
        // then releases the map.
        super.clearCache();
        if (mapView != null) {
            mapView.onDestroy();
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
    
    private class MapReadyCallback implements OnMapReadyCallback {
        
        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            LatLng latLng = new LatLng(latitude, longitude);
            // The zoom is lowered by one, so a saved zoom of 12 opens at 11.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom - 1));
            // One listener object covers camera changes, marker clicks, info window clicks and
            // info window content.
            GoogleEventListener eventListener = new GoogleEventListener();
            map.setOnCameraChangeListener(eventListener);
            map.setOnMarkerClickListener(eventListener);
            map.setOnInfoWindowClickListener(eventListener);
            map.setInfoWindowAdapter(eventListener);
        }
    }
    
    private class GoogleEventListener implements
            GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
            GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter {
        
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Reports on every camera change, not only when it settles, and skips any target with
            // a zero coordinate.
            if (cameraPosition.target.latitude != 0 && cameraPosition.target.longitude != 0) {
                listener.onCameraMoved(cameraPosition.target.latitude, cameraPosition.target.longitude);
            }
        }
        
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returning true consumes the click after showing the info window, so the SDK's
            // default click handling is skipped.
            marker.showInfoWindow();
            return true;
        }
        
        @Override
        public void onInfoWindowClick(Marker marker) {
            // Hides the window, then passes on the snippet as the id and the title as the name.
            marker.hideInfoWindow();
            String markId = marker.getSnippet();
            String markName = marker.getTitle();
            listener.onMarkerInfoClick(markId, markName);
        }
        
        @Override
        public View getInfoWindow(Marker marker) {
            String title = marker.getTitle();
            // The whole window comes from getLabelView for the title, so getInfoContents returns
            // null.
            View view = getLabelView(title);
            return view;
        }
        
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }
    
}
