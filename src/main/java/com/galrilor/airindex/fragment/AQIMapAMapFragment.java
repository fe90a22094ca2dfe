/*
 * Shows place markers on an AMap 2D map and supplies the map-specific parts of the base fragment:
 * building the view, turning places into marker options, reporting the visible span and center,
 * and drawing markers. The MapView, the AMap and the marker list are fields shared by these
 * methods. When the camera stops moving, pending work is cancelled and points are loaded for the
 * new center. Tapping a marker shows a tip window, and tapping that window opens the detail screen
 * for the place. Lifecycle calls are forwarded to the MapView, and onDetach unhooks the listeners
 * and drops both map references.
 */
package com.galrilor.airindex.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIPlaceDetailActivity;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.bean.PlaceItem;
import com.galrilor.airindex.kit.Analytics;
import com.galrilor.airindex.kit.ShareHelper;
import com.galrilor.airindex.util.AppUtils;
import com.galrilor.airindex.util.BitmapFileUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Locale;

public class AQIMapAMapFragment extends AQIMapBaseFragment<MarkerOptions>
        implements AMap.OnInfoWindowClickListener, AMap.OnMarkerClickListener,
        AMap.InfoWindowAdapter, AMap.OnCameraChangeListener{

    private final String mapTag = "AMapAQIMap";
    private MapView mapView;
    private AMap aMap;
    /**
     * Holds every marker added by showPoints, so clearMarkers can remove and destroy each one.
     */
    private ArrayList<Marker> markers = new ArrayList<>();

    /**
     * Removes and destroys each tracked marker, empties the list, then clears the map itself. Both
     * null checks matter because onDetach sets aMap to null.
     */
    private void clearMarkers(){
        if(markers != null){
            for(Marker marker : markers){
                marker.remove();
                marker.destroy();
            }
            markers.clear();
        }
        if(aMap != null) aMap.clear();
    }

    /**
     * Compares only the language code, so zh_CN and zh_TW both give Chinese map labels.
     */
    private boolean isChineseLocale(){
        Locale locale = FIApp.getInstance().getLocale();
        return "zh".equalsIgnoreCase(locale.getLanguage());
    }

    /**
     * Puts the start coordinates and zoom level into the arguments under the keys lat, lon and
     * level. The fullScreen key is not set here.
     */
    public static AQIMapAMapFragment newInstance(double lat, double lon, float level) {
        AQIMapAMapFragment fragement = new AQIMapAMapFragment();
        Bundle args = new Bundle();
        args.putDouble("lat", lat);
        args.putDouble("lon", lon);
        args.putFloat("level", level);
        fragement.setArguments(args);
        return fragement;
    }

    /**
     * Same arguments as newInstance, plus fullScreen set to true.
     */
    public static AQIMapAMapFragment newFullScreenInstance(double lat, double lon, float level){
        AQIMapAMapFragment fragement = new AQIMapAMapFragment();
        Bundle args = new Bundle();
        args.putBoolean("fullScreen", true);
        args.putDouble("lat", lat);
        args.putDouble("lon", lon);
        args.putFloat("level", level);
        fragement.setArguments(args);
        return fragement;
    }

    @Override
    protected View createMapView(Bundle savedInstanceState) {
        // The view is built only once, so later calls return the same MapView until onDetach
        // clears it.
        if(mapView == null) {
            mapView = new MapView(getContext());
            LatLng location = new LatLng(lat, lon);

            // onCreate must run before getMap, and before the other lifecycle calls are forwarded.
            mapView.onCreate(savedInstanceState);
            aMap = mapView.getMap();

            mapView.setBackgroundColor(0x0);
            aMap.setMapLanguage(isChineseLocale() ? AMap.CHINESE : AMap.ENGLISH);

            // The tilt and bearing are 0, so the map starts flat with north up.
            CameraPosition cameraPosition = new CameraPosition(location,
                    level, 0, 0);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            aMap.moveCamera(cameraUpdate);

            UiSettings uiSettings = aMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setCompassEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setScaleControlsEnabled(false);

            // The fragment handles all four callbacks itself.
            aMap.setOnCameraChangeListener(this);
            aMap.setOnMarkerClickListener(this);
            aMap.setOnInfoWindowClickListener(this);
            aMap.setInfoWindowAdapter(this);
        }

        return mapView;
    }

    @Override
    protected MarkerOptions toMapItem(PlaceItem item) {
        PlaceBean place = item.place;
        LatLng location = new LatLng(place.lat, place.lon);
        Bitmap bitmap = createMarker(item);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        // The anchor 0.5, 0.5 centers the bitmap on the coordinate. The snippet carries the place
        // id and the title carries the name; onInfoWindowClick reads both back.
        MarkerOptions marker = new MarkerOptions()
                .position(location)
                .icon(bitmapDescriptor)
                .anchor(0.5f, 0.5f)
                .title(place.name)
                .snippet(place.id);
        return marker;
    }

    @Override
    protected double[] getMapBounds() {
        // Returns {latitude span, longitude span} in degrees, or null when the visible bounds are
        // incomplete. For example, northeast (40.0, 117.0) and southwest (39.5, 116.2) give {0.5,
        // 0.8}.
        double[] resrult = null;
        LatLngBounds bounds = aMap.getProjection().getVisibleRegion().latLngBounds;
        if(bounds != null && bounds.northeast != null&& bounds.southwest != null) {
            double h = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
            double w = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude);
            resrult = new double[]{h, w};
        }
        return resrult;
    }

    @Override
    protected double[] getCenter() {
        // Returns the camera target as {latitude, longitude}.
        CameraPosition position = aMap.getCameraPosition();
        return new double[]{
                position.target.latitude,
                position.target.longitude
        };
    }

    @Override
    protected void showPoints(ArrayList<MarkerOptions> list) {
        // Clearing first means each call replaces the whole set of markers. A null or empty list
        // leaves the map empty.
        clearMarkers();
        if(!AppUtils.isEmpty(list) && aMap != null){
            for(MarkerOptions item : list) {
                Marker marker = aMap.addMarker(item);
                markers.add(marker);
            }
        }
    }

    @Override
    public void onShare(SHARE_MEDIA platform, View rootView) {
        // 屏幕的参数
        int rootH = rootView.getHeight();
        int footerH = getResources().getDimensionPixelSize(R.dimen.share_footer_height);

        int w = mapView.getWidth();
        int h = rootH + mapView.getHeight() + footerH;
        String fileName = String.format("%s.png", System.currentTimeMillis());

        // 底部水印布局的文件
        final View footerContent = AppUtils.inflate(getContext(), R.layout.share_footer_layout);
        // The footer view is not attached to any window, so it must be measured and laid out at
        // its exact size before it can draw.
        footerContent.setLayoutParams(new RelativeLayout.LayoutParams(w, footerH));
        footerContent.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(footerH, View.MeasureSpec.EXACTLY));
        footerContent.layout(0, 0, w, footerH);

        // 拼接图片
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        rootView.draw(canvas);
        canvas.save();
        canvas.translate(0, rootH);
        mapView.draw(canvas);
        // h - footerH - rootH equals the map height, so this second shift places the footer
        // directly below the map.
        canvas.translate(0, h - footerH - rootH);
        footerContent.draw(canvas);
        canvas.restore();

        //保存图片
        fileName = BitmapFileUtils.saveBitmap(fileName, bitmap);
        bitmap.recycle();

        // 指定分享参数
        ShareHelper.Parameter parameter =
                ShareHelper.Parameter.createImageShare(platform, fileName, getShareTitle(), "map");
        // 启动分享
        ShareHelper.getInstance().share(getActivity(), parameter);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Replaces the whole info window with a tip built from the marker title, which is why
        // getInfoContents returns null.
        String title = marker.getTitle();
        return createTipView(title);
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The window is hidden before the detail screen opens, and the snippet supplies the place
        // id.
        marker.hideInfoWindow();
        String placeId = marker.getSnippet();
        String placeName = marker.getTitle();
        FIPlaceDetailActivity.start(getContext(), placeId, placeName);
        Analytics.logMapPlaceClick(placeId, placeName);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the event, so AMap skips its default handling; the info window
        // is shown explicitly instead.
        marker.showInfoWindow();
        return true;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // 移动屏幕, 取消所有异步操作
        cancelLoad();
        cancelAreaFetch();
        cancelPlay();
        cancelAreaLoad();
        // 开始请求附近的数据
        LatLng target = cameraPosition.target;
        if(target.latitude != 0 && target.longitude !=0){
            loadPoints(target.latitude, target.longitude);
        }
    }

    @Override
    public void onDestroy() {
        // MapView needs these lifecycle calls forwarded, and each call checks for null because
        // onDetach clears the view.
        super.onDestroy();
        if(mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering the listeners stops the map from calling into a detached fragment. Setting
        // both references to null makes createMapView build a fresh MapView next time.
        if(aMap != null){
            aMap.setOnInfoWindowClickListener(null);
            aMap.setInfoWindowAdapter(null);
            aMap.setOnMarkerClickListener(null);
            aMap.setOnCameraChangeListener(null);
            clearMarkers();
            aMap = null;
        }

        mapView = null;
    }

    @Override
    public String getPageName() {
        return mapTag;
    }
}
