/*
 * Shows air-quality places as markers on a Google map inside a fragment built on
 * AQIMapBaseFragment<MarkerOptions>. toMapItem turns each PlaceItem into marker options, and
 * showPoints replaces every marker on the map with a new list of them. getCenter and getMapBounds
 * read the current camera. createMapView builds the MapView once, and the GoogleMap only arrives
 * later in onMapReady, so the query and drawing methods return early while map is still null. The
 * lifecycle overrides forward to mapView while it exists, and onDetach unregisters the listeners
 * this fragment added and drops both references.
 */
package com.galrilor.airindex.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.galrilor.airindex.activity.FIPlaceDetailActivity;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.bean.PlaceItem;
import com.galrilor.airindex.kit.Analytics;
import com.galrilor.airindex.utils.AppUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;

/**
 * onMapReady registers this fragment as the map's listener under each of the four GoogleMap
 * interfaces it implements, and onDetach removes those registrations.
 */
public class AQIMapGoogleFragment extends AQIMapBaseFragment<MarkerOptions>
        implements View.OnClickListener, GoogleMap.b_2, GoogleMap.e,
        GoogleMap.d_2, GoogleMap.a_2, OnMapReadyCallback {

    MapView mapView;
    private GoogleMap map;
    private final String mapTag = "GoogleMapAQIMap";
    /**
     * Holds each Marker that showPoints added, so clearMarkers can visit every one of them before
     * emptying the list.
     */
    private ArrayList<Marker> markers = new ArrayList<>();

    /**
     * Packs the starting position and zoom into the arguments under the keys lat, lon and level.
     */
    public static AQIMapGoogleFragment newInstance(double lat, double lon, float zoomLevel) {
        AQIMapGoogleFragment fragment = new AQIMapGoogleFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", lat);
        bundle.putDouble("lon", lon);
        bundle.putFloat("level", zoomLevel);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Uses the same three keys as newInstance and also sets fullScreen to true.
     */
    public static AQIMapGoogleFragment newFullScreenInstance(double lat, double lon, float zoomLevel) {
        AQIMapGoogleFragment fragment = new AQIMapGoogleFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("fullScreen", true);
        bundle.putDouble("lat", lat);
        bundle.putDouble("lon", lon);
        bundle.putFloat("level", zoomLevel);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each lifecycle override forwards to mapView only between createMapView building it and
        // onDetach clearing it.
        if (mapView != null) mapView.a();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The cast on each null picks which overload of a receives it, so all four listener slots
        // are emptied before map is dropped. clearMarkers runs while map is still set, so its
        // map.a() call is still reached.
        if (map != null) {
            map.a((GoogleMap.b_2) null);
            map.a((GoogleMap.e) null);
            map.a((GoogleMap.d_2) null);
            map.a((GoogleMap.a_2) null);
            clearMarkers();
            map = null;
        }
        mapView = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.b();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) mapView.c();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.d();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) mapView.b(outState);
    }

    @Override
    protected double[] getMapBounds() {
        // Returns null when the map is not ready, when there are no bounds, or when either corner
        // is missing, so callers must accept null.
        if (map == null) return null;
        LatLngBounds bounds = map.c().a().e;
        if (bounds == null) return null;
        LatLng max = bounds.b;
        if (max == null) return null;
        LatLng min = bounds.a;
        if (min == null) return null;
        // Each entry is the absolute difference between the two corners in one LatLng component.
        // For example, corners (39.8, 116.2) and (40.1, 116.6) give about {0.3, 0.4}.
        double latitudeOffset = Math.abs(max.a - min.a);
        double longitudeOffset = Math.abs(bounds.b.b - bounds.a.b);
        return new double[]{latitudeOffset, longitudeOffset};
    }

    @Override
    protected double[] getCenter() {
        // Copies the two components of the camera's LatLng into a fresh array, or returns null
        // before onMapReady.
        if (map == null) return null;
        CameraPosition cameraPosition = map.b();
        LatLng latLng = cameraPosition.a;
        double[] center = new double[2];
        center[0] = latLng.a;
        center[1] = latLng.b;
        return center;
    }

    @Override
    protected void showPoints(ArrayList<MarkerOptions> markerList) {
        // Clearing comes first, so an empty list or a missing map still leaves no old markers
        // behind.
        clearMarkers();
        if (AppUtils.isEmpty(markerList)) {
            return;
        }

        if (map == null) {
            return;
        }
        // markers only ever holds markers that were actually added to the live map.
        for (MarkerOptions option : markerList) {
            Marker marker = map.addMarker(option);
            markers.add(marker);
        }
    }

    @Override
    protected MarkerOptions toMapItem(PlaceItem placeItem) {
        PlaceBean bean = placeItem.place;
        // The position comes from the place's own latitude and longitude, and the icon is the
        // bitmap createMarker draws for this item.
        LatLng latLng = new LatLng(bean.latitude, bean.longitude);
        Bitmap markerBitmap = createMarker(placeItem);
        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(markerBitmap);

        MarkerOptions option = new MarkerOptions();
        option.position(latLng).icon(markerIcon).a(0.5f, 0.5f);
        option.b(bean.name);
        option.a(bean.id);
        return option;
    }

    @Override
    protected View createMapView(Bundle savedInstanceState) {
        // The view is built only once, so savedInstanceState is only used on the first call and
        // later calls return the same view. getMapAsync later delivers the map to onMapReady.
        if (mapView == null) {
            mapView = new MapView(getContext());
            // 创建地图
            mapView.a(savedInstanceState);
            // 异步获取地图
            mapView.getMapAsync(this);
        }
        return mapView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // 获取地图
        this.map = googleMap;

        // The camera opens one zoom step below the requested level, so level 10 opens at 9. The
        // four listeners are registered after that initial move.
        LatLng latLng = new LatLng(lat, lon);
        map.a(CameraUpdateFactory.newLatLngZoom(latLng, level - 1));
        map.a((GoogleMap.b_2) this);
        map.a((GoogleMap.e) this);
        map.a((GoogleMap.d_2) this);
        map.a((GoogleMap.a_2) this);
    }

    @Override
    public void a(CameraPosition cameraPosition) {
        // Any pending loads, fetches and playback are cancelled before points are loaded around
        // the new camera target.
        cancelLoad();
        cancelAreaFetch();
        cancelPlay();
        cancelAreaLoad();

        LatLng lastLatLng = cameraPosition.a;
        // A target with either component exactly 0 loads nothing, so (0, 116.4) is skipped.
        if (lastLatLng.a == 0 || lastLatLng.b == 0) return;
        loadPoints(lastLatLng.a, lastLatLng.b);
    }

    @Override
    public View c(Marker marker) {
        // The tip view is built from the text that marker.b() returns.
        String snippet = marker.b();
        return createTipView(snippet);
    }

    @Override
    public View b(Marker marker) {
        return null;
    }

    @Override
    public void a(Marker marker) {
        // The two strings read from the marker open the place detail screen, and the same pair is
        // logged.
        marker.c();
        String stationName = marker.a();
        String stationId = marker.b();
        FIPlaceDetailActivity.start(getContext(), stationName, stationId);
        Analytics.logPlaceDetail(stationName, stationId);
    }

    @Override
    public boolean d(Marker marker) {
        marker.e();
        return true;
    }

    @Override
    public void onShare(SHARE_MEDIA platform, View v) {
        // Before onMapReady there is no map, so sharing does nothing. Otherwise the map receives a
        // ShareListener built with this fragment, the view and the chosen platform.
        if (map == null) return;
        map.a(new ShareListener(this, v, platform));
    }

    /**
     * showPoints and onDetach both call this. It visits every stored marker, empties the list, and
     * then calls map.a() if a map exists.
     */
    private void clearMarkers() {
        if (markers != null) {
            for (Marker marker : markers) {
                marker.d();
            }
            markers.clear();
        }
        if (map != null) {
            map.a();
        }
    }

    @Override
    public String getMapPageName() {
        return mapTag;
    }

}
