/*
 * Implements the app's map view on the Tencent map SDK: it creates the MapView lazily, then styles
 * it, attaches event listeners and positions the camera once the SDK reports the map loaded.
 * Marker and image-overlay layers supplied by the base class are drawn and kept in lists, so each
 * layer can be removed without clearing the other. When the SDK reports a finished camera move,
 * the markers are cleared and the new center is passed to the MapCallback; info-window taps pass
 * back the marker's uuid and name. Lifecycle calls are forwarded to the MapView, and onDestroy
 * detaches the listeners and drops the map.
 */
package io.bravotia.tencentmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer;
import com.tencent.tencentmap.mapsdk.maps.UiSettings;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.GroundOverlay;
import com.tencent.tencentmap.mapsdk.maps.model.GroundOverlayOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import io.bravotia.map.AbstractMapView;
import io.bravotia.map.MapCallback;
import io.bravotia.map.MapMarkerInfo;

import java.util.ArrayList;

public class TencentMarkMapView extends AbstractMapView<MarkerOptions> {

    private TencentMap mMap;

    private MapView mMapView;

    /**
     * Start latitude; together with mLongitude, 0,0 means no start position was given.
     */
    private double mLatitude;

    private double mLongitude;

    /**
     * Already one less than the zoom given to getMapView; applied when the map finishes loading.
     */
    private float mZoomLevel;

    /**
     * Snippet (uuid) of a marker whose info window should open once that marker is added; reset to
     * null when it opens.
     */
    private String searchPlaceId;

    /**
     * Markers added by addMarks2Map, kept so clearMapMarks can remove them one by one.
     */
    private ArrayList<Marker> mapMarkers = new ArrayList<>();

    private ArrayList<GroundOverlay> groundOverlays = new ArrayList<>();

    private boolean mDarkMode;

    private MapCallback mCallback;

    private MapLoadedCallback mReadyCallback;

 

    @Override
    protected MarkerOptions toMapMarkerOptions(final MapMarkerInfo mapMarkerInfo) {
        LatLng ll = new LatLng(mapMarkerInfo.latitude, mapMarkerInfo.longitude);
        Bitmap bitmapMarkOverlay = getMarkOverlayBitmap(mapMarkerInfo);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmapMarkOverlay);
        return new MarkerOptions(ll).icon(bitmapDescriptor).anchor(0.5f, 0.5f)
                .title(mapMarkerInfo.name).snippet(mapMarkerInfo.uuid);
    }

    public TencentMarkMapView(Context context, boolean mode, MapCallback mapCallback) {
        super(context);
        this.mCallback = mapCallback;
        this.mDarkMode = mode;
        // Privacy consent is set here so it comes before getMapView creates the MapView.
        TencentMapInitializer.setAgreePrivacy(true);
    }

    /**
     * Listeners are detached first, then markers and overlays are removed one by one so their
     * lists are emptied too, and finally mMap.clear removes anything left. A second call only
     * nulls mMapView again, since mMap is already null.
     */
    private void destroyMap() {
        if (mMap != null) {
            if (null != mReadyCallback) {
                mMap.removeOnMapLoadedCallback(mReadyCallback);
            }
            mMap.setOnCameraChangeListener(null);
            mMap.setOnMarkerClickListener(null);
            mMap.setOnInfoWindowClickListener(null);
            mMap.setInfoWindowAdapter(null);
            clearMapMarks();
            clearHeatmapPieces();
            mMap.clear();
            mMap = null;
        }
        mMapView = null;
    }

 
    @Override
    public void addHeatmapPiece2Map(double[] northdirection, double[] southdirection, String mergePath) {
        try {
            Bitmap tmpBitmap = BitmapFactory.decodeFile(mergePath);
            if (tmpBitmap == null) {
                return;
            }
            BitmapDescriptor bitmap = BitmapDescriptorFactory
                    .fromBitmap(tmpBitmap);
            LatLng tempSouthEast = new LatLng(southdirection[0], southdirection[1]);
            LatLng tempNorthWest = new LatLng(northdirection[0], northdirection[1]);

            LatLngBounds bounds = new LatLngBounds(tempSouthEast, tempNorthWest);
            GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions();
            groundOverlayOptions.bitmap(bitmap);
            groundOverlayOptions.latLngBounds(bounds);
            groundOverlays.add(mMap.addGroundOverlay(groundOverlayOptions));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

 
    @Override
    protected void addMarks2Map(final ArrayList<MarkerOptions> markerOptions) {
        if (markerOptions == null || mMap == null) {
            return;
        }
        try {
            for (final MarkerOptions markerOption : markerOptions) {
                Marker marker = mMap.addMarker(markerOption);
                final String placeId = markerOption.getSnippet();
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
    public void clearMap() {
        if (mMap != null) {
            mMap.clear();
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
    public double[] getCenterLatLng() {
        if (mMap == null) {
            return null;
        }
        CameraPosition cameraPosition = mMap.getCameraPosition();
        return new double[]{cameraPosition.target.latitude, cameraPosition.target.longitude};
    }

 
    @Override
    public double[] getLatLngBounds() {
        LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        return new double[]{latLngBounds.southwest.latitude, latLngBounds.southwest.longitude,
                latLngBounds.northeast.latitude, latLngBounds.northeast.longitude
        };
    }

 
    @Override
    public View getMapView(float zoom, double latitude, double longitude, Bundle savedInstanceState) {
        this.mZoomLevel = zoom - 1;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        if (null == mReadyCallback) {
            mReadyCallback = new MapLoadedCallback();
        }
        if (mMapView == null) {
            mMapView = new MapView(mContext);
            mMap = mMapView.getMap();
            mMap.setMapType(mDarkMode ? 1008 : 1000);
            mMap.addOnMapLoadedCallback(mReadyCallback);
        }
        return mMapView;
    }

 
    @Override
    public double[] getSpanLatLng() {
        if (mMap == null) {
            return null;
        }
        LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        double[] result = null;
        if (latLngBounds != null) {
            LatLng northeast = latLngBounds.northeast;
            LatLng southwest = latLngBounds.southwest;
            if (northeast != null && southwest != null) {
                result = new double[]{Math.abs(northeast.latitude - southwest.latitude), Math.abs(latLngBounds.northeast.longitude - latLngBounds.southwest.longitude)};
            }
        }
        return result;
    }

 
    @Override
    public void moveMapCamera(double latitude, double longitude, float zoom) {
        LatLng lt = new LatLng(latitude, longitude);
        if (zoom > 0) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lt, zoom - 1));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(lt));
        }
    }

 
    @Override
    public void moveToMyLocation() {
        if (checkLocationPermission(mContext)) {
            Location myLocation = mMap.getMyLocation();
            if (myLocation != null) {
                LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        }
    }

 
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        destroyMap();
    }

 
    @Override
    protected void onHistoryMarkFinish() {
        mCallback.onHistoryMarkFinish();
    }

 
    @Override
    protected void onHistoryMarkProgressUpdate(final String info) {
        mCallback.onHistoryMarkProgressUpdate(info);
    }

 
    @Override
    public void onLowMemory() {

    }

 
    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

 
    @Override
    public void onResume() {
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

 
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

 
    @Override
    public void onStart() {
        if (mMapView != null) {
            mMapView.onStart();
        }
    }

 
    @Override
    public void onStop() {
        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    @Override
    public void showMarkerInfoWindow(String id, double latitude, double longitude, float zoom) {
        searchPlaceId = id;
        for (Marker marker : mapMarkers) {
            if (id.equals(marker.getSnippet())) {
                searchPlaceId = null;
                marker.showInfoWindow();
                return;
            }
        }
        moveMapCamera(latitude, longitude, zoom);
    }

    /**
     * Runs when the SDK reports the map loaded. It sets the logo and scale UI, installs one
     * listener for camera, marker and info-window events, then positions the camera.
     */
    private class MapLoadedCallback implements TencentMap.OnMapLoadedCallback {

 
        @Override
        public void onMapLoaded() {
            UiSettings uiSettings = mMap.getUiSettings();
            uiSettings.setLogoScale(0.7f);
            // 设置Logo margin
            uiSettings.setLogoPositionWithMargin(0, 0, 0, 0, 0);
            // 设置Logo位置
            uiSettings.setLogoPosition(0);
            // 设置比例尺控制插件位置
            uiSettings.setScaleViewPosition(3);
            // 隐藏定位按钮
            uiSettings.setMyLocationButtonEnabled(false);

            final MapEventListener listener = new MapEventListener();
            mMap.setOnCameraChangeListener(listener);
            mMap.setOnMarkerClickListener(listener);
            mMap.setOnInfoWindowClickListener(listener);
            mMap.setInfoWindowAdapter(listener);

            // A 0,0 start means no position was given, so the camera only zooms and, with
            // permission, the user's location layer is turned on.
            if (mLatitude == 0 && mLongitude == 0) {
                if (checkLocationPermission(mContext)) {
                    mMap.setMyLocationEnabled(true);
                }
                mMap.moveCamera(CameraUpdateFactory.zoomTo(mZoomLevel));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), mZoomLevel));
            }
        }
    }

    /**
     * Handles camera, marker and info-window events for the map, reporting taps and finished
     * camera moves to mCallback.
     */
    private class MapEventListener implements TencentMap.OnCameraChangeListener,
            TencentMap.OnMarkerClickListener, TencentMap.OnInfoWindowClickListener, TencentMap.InfoWindowAdapter {

 

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

 

        @Override
        public View getInfoWindow(Marker marker) {
            // The window view is built by the base class from the marker title, which holds the
            // place name set in toMapMarkerOptions.
            return getInfoWindowView(marker.getTitle());
        }

 
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
        }

 
        @Override
        public void onCameraChangeFinished(CameraPosition cameraPosition) {
            if (cameraPosition.target.latitude == 0 && cameraPosition.target.longitude == 0) {
                return;
            }
            clearMapMarks();
            mCallback.onMapCameraChanged(cameraPosition.target.latitude, cameraPosition.target.longitude);
        }

 
        @Override
        public void onInfoWindowClick(final Marker marker) {
            marker.hideInfoWindow();
            final String uuid = marker.getSnippet();
            final String name = marker.getTitle();
            mCallback.onMarkerInfoWindowClick(uuid, name);
        }

 

        @Override
        public void onInfoWindowClickLocation(int i, int i1, int i2, int i3) {

        }

 
        @Override
        public boolean onMarkerClick(Marker marker) {
            marker.showInfoWindow();
            return true;
        }
    }
}
