/*
 * Adapts a map widget to the AbstractMapView contract. getMapView creates a MapView once and
 * registers MapReadyListener; only that listener assigns googleMap, so marker, overlay and camera
 * methods depend on it having run. MarkerOptions built from MapMarkerInfo are added by
 * addMarks2Map and tracked in mapMarkers, while heatmap images decoded from files become ground
 * overlays tracked in groundOverlays; the clear methods remove both. Map events go through
 * MapEventListener to the MapCallback given at construction, lifecycle calls are passed to the
 * view while it exists, and onDestroy releases both the view and the map.
 */
package io.bravotia.googlemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.bravotia.map.AbstractMapView;
import io.bravotia.map.MapCallback;
import io.bravotia.map.MapMarkerInfo;

import java.util.ArrayList;

import ob.b_2;
import ob.c_2;
import ob.f_2;

public class GoogleMarkMapView extends AbstractMapView<MarkerOptions> {

    /**
     * Receives center changes, info window clicks and history-mark progress; it is used without
     * null checks, so it must be non-null.
     */
    private MapCallback mCallback;
    /**
     * Null until MapReadyListener runs and again after destroyGoogleMap; getLatLngBounds and
     * moveMapCamera use it unchecked, so they require a ready map.
     */
    private c_2 googleMap;
    private MapView googleMapView;
    /**
     * Markers and overlays added so far, kept so each can be removed individually later.
     */
    private ArrayList<Marker> mapMarkers = new ArrayList<>();
    private ArrayList<GroundOverlay> groundOverlays = new ArrayList<>();
    /**
     * Stored by getMapView and read by MapReadyListener, since the camera can only be set once the
     * map object arrives.
     */
    private float mZoomLevel;
    private double mLatitude, mLongitude;
    /**
     * Place id whose info window should open as soon as a marker with that snippet is added; reset
     * to null once shown.
     */
    private String searchPlaceId;

    public GoogleMarkMapView(Context context, MapCallback callback) {
        super(context);
        this.mCallback = callback;
    }

    /**
     * Passes null to the same four setters that received MapEventListener when the map became
     * ready, and removes markers and overlays before the final call and dropping both references,
     * so a later getMapView builds a fresh view.
     */
    private void destroyGoogleMap() {
        if (googleMap != null) {
            googleMap.l(null);
            googleMap.o(null);
            googleMap.n(null);
            googleMap.i(null);
            clearMapMarks();
            clearHeatmapPieces();
            googleMap.c();
            googleMap = null;
        }
        googleMapView = null;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onLowMemory() {
        if (googleMapView != null) {
            googleMapView.d();
        }
    }

    @Override
    public void onResume() {
        if (googleMapView != null) {
            googleMapView.f();
        }
    }

    @Override
    public void onPause() {
        if (googleMapView != null) {
            googleMapView.e();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (googleMapView != null) {
            googleMapView.c();
        }
        // Must follow the view call above because destroyGoogleMap nulls googleMapView.
        destroyGoogleMap();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (googleMapView != null) {
            googleMapView.g(outState);
        }
    }

    @Override
    protected MarkerOptions toMapMarkerOptions(MapMarkerInfo info) {
        // The snippet carries the place id that addMarks2Map and showMarkerInfoWindow compare
        // against, and the 0.5/0.5 anchor centers the icon on the point.
        LatLng latLng = new LatLng(info.latitude, info.longitude);
        Bitmap bitmap = getMarkOverlayBitmap(info);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

        MarkerOptions options = new MarkerOptions()
                .position(latLng)
                .icon(bitmapDescriptor)
                .anchor(0.5f, 0.5f)
                .title(info.title)
                .snippet(info.snippet);
        return options;
    }

    @Override
    protected void addMarks2Map(ArrayList<MarkerOptions> markList) {
        // Before the map is ready the list is dropped, not queued.
        if (markList != null && googleMap != null) {
            try {
                for (MarkerOptions markerOptions : markList) {
                    Marker marker = googleMap.b(markerOptions);
                    String placeId = markerOptions.getSnippet();
                    // A pending search is satisfied by the first matching marker only, because the
                    // id is cleared right after.
                    if (searchPlaceId != null && searchPlaceId.equals(placeId)) {
                        searchPlaceId = null;
                        marker.showInfoWindow();
                    }
                    mapMarkers.add(marker);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void addHeatmapPiece2Map(double[] swBound, double[] neBoulder, String heatmapPath) {
        try {
            // A missing or undecodable file yields null and the piece is skipped.
            Bitmap bitmap = BitmapFactory.decodeFile(heatmapPath);
            if (bitmap == null) {
                return;
            }

            // Both arrays are {latitude, longitude}; for example swBound {10, 20} and neBoulder
            // {11, 21} cover a one-degree box. A null googleMap throws here and is caught below.
            LatLngBounds latLngBounds = new LatLngBounds(new LatLng(swBound[0], swBound[1]), new LatLng(neBoulder[0], neBoulder[1]));
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions();
            groundOverlayOptions.positionFromBounds(latLngBounds);
            groundOverlayOptions.image(descriptor);
            GroundOverlay groundOverlay = googleMap.a(groundOverlayOptions);
            groundOverlays.add(groundOverlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearHeatmapPieces() {
        if (!groundOverlays.isEmpty()) {
            for (GroundOverlay groundOverlay : groundOverlays) {
                groundOverlay.remove();
            }
            groundOverlays.clear();
        }
    }

    @Override
    public void clearMapMarks() {
        if (!mapMarkers.isEmpty()) {
            for (Marker marker : mapMarkers) {
                marker.remove();
            }
            mapMarkers.clear();
        }
    }

    @Override
    protected void onHistoryMarkFinish() {
        mCallback.onHistoryMarkFinish();
    }

    @Override
    protected void onHistoryMarkProgressUpdate(String percentStr) {
        mCallback.onHistoryMarkProgressUpdate(percentStr);
    }

    @Override
    public View getMapView(float zoomLevel, double latitude, double longitude, Bundle bundle) {
        // Requested zoom is lowered by one, e.g. 15 becomes 14; moveMapCamera applies the same
        // offset.
        mZoomLevel = zoomLevel - 1;
        mLatitude = latitude;
        mLongitude = longitude;
        // Later calls reuse the existing view and only update the stored zoom and position; the
        // bundle is used only at creation.
        if (googleMapView == null) {
            googleMapView = new MapView(mContext);
            googleMapView.b(bundle);
            googleMapView.a(new MapReadyListener());
        }
        return googleMapView;
    }

    @Override
    public double[] getLatLngBounds() {
        // Returns {south lat, west lng, north lat, east lng}; call only after the map is ready.
        LatLngBounds latLngBounds = googleMap.f().a().latLngBounds;
        return new double[]{latLngBounds.southwest.latitude, latLngBounds.southwest.longitude, latLngBounds.northeast.latitude, latLngBounds.northeast.longitude};
    }

    @Override
    public double[] getSpanLatLng() {
        if (googleMap == null) {
            return null;
        }
        LatLngBounds latLngBounds = googleMap.f().a().latLngBounds;
        if (latLngBounds != null && latLngBounds.northeast != null && latLngBounds.southwest != null) {
            // Span is the absolute difference, e.g. southwest (10, 20) and northeast (12, 23) give
            // {2, 3}.
            return new double[]{Math.abs(latLngBounds.northeast.latitude - latLngBounds.southwest.latitude), Math.abs(latLngBounds.northeast.longitude - latLngBounds.southwest.longitude)};
        }
        return null;
    }

    @Override
    public void showMarkerInfoWindow(String placeId, double latitude, double longitude, float zoomLevel) {
        // The id is stored first; if a matching marker already exists it is shown and cleared,
        // otherwise the camera moves and addMarks2Map opens the window when that marker arrives.
        // placeId must be non-null.
        searchPlaceId = placeId;
        for (Marker marker : mapMarkers) {
            String markerId = marker.getSnippet();
            if (placeId.equals(markerId)) {
                searchPlaceId = null;
                marker.showInfoWindow();
                return;
            }
        }
        moveMapCamera(latitude, longitude, zoomLevel);
    }

    @Override
    public void moveMapCamera(double latitude, double longitude, float zoomLevel) {
        LatLng latLng = new LatLng(latitude, longitude);
        // Positive zoom is lowered by one as in getMapView; zero or negative uses the
        // position-only call with no zoom value.
        if (zoomLevel > 0) {
            googleMap.h(b_2.b(latLng, zoomLevel - 1));
        } else {
            googleMap.h(b_2.a(latLng));
        }
    }

    @Override
    public void moveToMyLocation() {
        try {
            // Any failure while reading the location, including a null result, is caught and
            // logged, and the camera is not moved.
            if (checkLocationPermission(mContext)) {
                Location location = googleMap.e();
                LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                googleMap.h(b_2.a(myLatLng));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public double[] getCenterLatLng() {
        // Returns {latitude, longitude} of the camera target, or null before the map is ready.
        if (googleMap == null) {
            return null;
        }
        CameraPosition cameraPosition = googleMap.d();
        return new double[]{cameraPosition.target.latitude, cameraPosition.target.longitude};
    }

    @Override
    public void clearMap() {
        if (googleMap != null) {
            googleMap.c();
        }
    }

    /**
     * One instance serves all four listener interfaces and is registered in MapReadyListener.
     */
    private class MapEventListener implements c_2.b_2, c_2.e_2, c_2.d_2, c_2.a_2 {

        @Override
        public void a(CameraPosition cameraPosition) {
            LatLng target = cameraPosition.target;
            // A camera target at (0, 0) is ignored
            if (target.latitude != 0 || target.longitude != 0) {
                // Markers are cleared before notifying, so the callback can add a fresh set for
                // the new center.
                clearMapMarks();
                mCallback.onMapCenterChanged(cameraPosition.target.latitude, cameraPosition.target.longitude);
            }
        }

        @Override
        public View c(Marker marker) {
            return null;
        }

        @Override
        public View d(Marker marker) {
            // The title is passed to the base class to build the info window content.
            String markId = marker.getTitle();
            View view = getInfoWindowView(markId);
            return view;
        }

        @Override
        public boolean e(Marker marker) {
            marker.showInfoWindow();
            // Returns true after showing the marker's info window.
            return true;
        }

        @Override
        public void b(Marker marker) {
            // The snippet (place id) and title are reported as the mark id and address.
            marker.hideInfoWindow();
            String markId = marker.getSnippet();
            String address = marker.getTitle();
            mCallback.onMarkerInfoWindowClick(markId, address);
        }
    }

    private class MapReadyListener implements f_2 {

        @Override
        public void a(c_2 map) {
            // The only place googleMap is assigned a map.
            googleMap = map;
            googleMap.g().a(false);
            MapEventListener mapEventListener = new MapEventListener();
            googleMap.l(mapEventListener);
            googleMap.o(mapEventListener);
            googleMap.n(mapEventListener);
            googleMap.i(mapEventListener);
            // A stored (0, 0) means no start position was given, matching the (0, 0) camera target
            // ignored above; then only the zoom is applied, otherwise the camera is centered on
            // the stored point with the stored zoom.
            if (mLatitude == 0 && mLongitude == 0) {
                if (checkLocationPermission(mContext)) {
                    googleMap.k(true);
                }
                googleMap.h(b_2.c(mZoomLevel));
            } else {
                LatLng latLng = new LatLng(mLatitude, mLongitude);
                googleMap.h(b_2.b(latLng, mZoomLevel));
            }
        }
    }
}
