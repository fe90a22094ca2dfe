/*
 * Shows an AMap 2D map with markers for cities that have government air readings, each drawn with
 * an icon from IndexTable for one pollutant type. onCreateView builds a fresh MapView and
 * configures it. If App holds city data, it calls initMap, which centres the camera, installs the
 * click listeners and the info-window adapter, then calls refreshMarkers. Tab selections in the
 * host activity switch the pollutant type and rebuild the markers through a MarkerTask, which
 * builds MarkerOptions in the background and adds them on the main thread. Tapping a marker's info
 * window opens the place detail screen, and the fragment's lifecycle callbacks are forwarded to
 * the MapView.
 */
package com.galrilor.airindex.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.galrilor.airindex.App;
import com.galrilor.airindex.activity.FIPlaceDetailActivity;
import com.galrilor.airindex.AIMainActivity;
import com.galrilor.airindex.R;
import app.util2.BitmapUtils;
import com.galrilor.airindex.util.IndexTable;
import app.util2.Log2;
import com.galrilor.airindex.model.CityData;
import com.galrilor.airindex.model.City;
import com.galrilor.airindex.bean.PlaceBean;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class AIMapFragment extends BaseFragment {

    private AIMainActivity mainActivity;
    private App app;
    private AMap aMap;
    private MapView mapView;
    private TextView infoView;
    private int paddingSide, paddingTop;

    private TabSelectedListener tabListener;
    private MarkerClickListener markerClickListener;
    private InfoWindowAdapter infoAdapter;
    private InfoWindowClickListener infoClickListener;
    private IndexTable iconFactory;
    private CityData cityData;
    private MarkerTask markerTask;

    /**
     * Fixed zoom used every time the camera is centred on the current place.
     */
    private final float zoomLevel = 7.0f;
    private ArrayList markers = new ArrayList();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (AIMainActivity) activity;
        app = App.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's fields outlive its view, so a MapView left from an earlier onCreateView
        // is destroyed before a new one replaces it.
        if (mapView != null) mapView.onDestroy();
        mapView = new MapView(mainActivity);
        // The saved state is forwarded before getMap, and setupMap and initMap both work on the
        // map obtained right after.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        mapView.setBackgroundColor(Color.TRANSPARENT);
        setupMap();

        iconFactory = IndexTable.getInstance();
        mainActivity.expandAppBar();
        // Created once and reused across view recreations, but registered with the activity again
        // on each call.
        if (tabListener == null) tabListener = new TabSelectedListener();
        mainActivity.setTabSelectedListener(tabListener);
        mainActivity.hideAds();
        mainActivity.setTitle(R.string.air_quality_map);
        mainActivity.setFabBottomMargin(R.dimen.fab_normal_bottom);
        cityData = app.getCityData();
        // Without city data no listeners or markers are installed, and refreshMarkers also returns
        // early, so tab changes then do nothing.
        if (cityData != null) {
            // Type 1 reads the aqi values in createMarkerOptions and matches tab position 0.
            initMap(1);
        }
        return mapView;
    }

    private void setupMap() {
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        String language = app.getLanguage();
        // Any value other than exactly "English" gives "zh_cn", including null, because equals is
        // called on the literal.
        String mapLang = "English".equals(language) ? "en" : "zh_cn";
        aMap.setMapLanguage(mapLang);
    }

    private void initMap(int qualityType) {
        /*1. update the camera to the current city*/
        PlaceBean city = app.getCurrentPlace();
        // With no current place the camera keeps wherever the map started.
        if (city != null) {
            LatLng center = new LatLng(city.latitude, city.longitude);
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(center, zoomLevel);
            aMap.moveCamera(cu);
        }
        /*2. set listeners*/
        if (markerClickListener == null) {
            markerClickListener = new MarkerClickListener();
        }
        aMap.setOnMarkerClickListener(markerClickListener);
        if (infoClickListener == null) {
            infoClickListener = new InfoWindowClickListener();
        }
        aMap.setOnInfoWindowClickListener(infoClickListener);
        if (infoAdapter == null) {
            infoAdapter = new InfoWindowAdapter();
        }
        aMap.setInfoWindowAdapter(infoAdapter);
        /*3. add markers to map*/
        refreshMarkers(qualityType);
    }

    /**
     * Built lazily on the first info window and reused for every marker afterwards, with only its
     * text replaced; the bottom padding uses the side value.
     */
    private void createInfoView() {
        paddingSide = getDimensionPixelSize(R.dimen.dip_20);
        paddingTop = getDimensionPixelSize(R.dimen.dip_15);
        infoView = new TextView(mainActivity);
        infoView.setPadding(
                paddingSide, paddingTop, paddingSide, paddingSide);
        infoView.setTextColor(Color.BLACK);
        infoView.setBackgroundResource(R.drawable.map_overlay_bg);
        infoView.setGravity(Gravity.CENTER);
    }

    private void openDetails(String currentCity, String type, String currentStation) {
        Intent intent = new Intent(app, FIPlaceDetailActivity.class);
        intent.putExtra("type", type);
        // The place id is looked up by city name, which is the marker title set in
        // createMarkerOptions.
        intent.putExtra(FIPlaceDetailActivity.KEY_PLACE_ID, cityData.getCity(currentCity).id).putExtra(FIPlaceDetailActivity.KEY_PLACE_NAME, currentCity);
        // The info-window click passes null here, so no station extra is added on that path.
        if (!TextUtils.isEmpty(currentStation))
            intent.putExtra("stationName", currentStation);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        if (mapView != null) mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelled first, so that a finishing task's addMarkers returns on isCancelled instead of
        // using aMap after it is cleared below.
        cancelMarkerTask();

        mapView = null;
        cityData = null;
        iconFactory = null;
        app = null;
        aMap = null;
        mainActivity = null;
    }

    private class TabSelectedListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Log2.logDebug("AIMapFragment", String.format("onTabSelected(position = %s)", tab.getPosition()));
            // Position p selects quality type p + 1, so position 3 refreshes with type 4 (o3);
            // positions outside 0 to 6 change nothing.
            switch (tab.getPosition()) {
                case 0:
                    refreshMarkers(1);
                    break;
                case 1:
                    refreshMarkers(2);
                    break;
                case 2:
                    refreshMarkers(3);
                    break;
                case 3:
                    refreshMarkers(4);
                    break;
                case 4:
                    refreshMarkers(5);
                    break;
                case 5:
                    refreshMarkers(6);
                    break;
                case 6:
                    refreshMarkers(7);
                    break;
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

    private class MarkerClickListener implements AMap.OnMarkerClickListener {

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returning false does not consume the click, leaving the map's own marker handling in
            // place, including the info window drawn by InfoWindowAdapter.
            return false;
        }
    }

    private class InfoWindowAdapter implements AMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            // One shared view serves every marker, so its text is reset from the marker title each
            // time.
            if (infoView == null) createInfoView();
            infoView.setText(marker.getTitle());
            return infoView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returns null because getInfoWindow already supplies the whole window.
            return null;
        }
    }

    private class InfoWindowClickListener implements AMap.OnInfoWindowClickListener {

        @Override
        public void onInfoWindowClick(Marker marker) {
            // The window is hidden before the detail screen starts, so it is not still open on
            // return.
            marker.hideInfoWindow();
            openDetails(marker.getTitle(), "gov", null);
        }
    }

    /**
     * Takes a one-element Integer array holding the quality type and yields an ArrayList of
     * MarkerOptions, or null if it was cancelled mid-build.
     */
    private class MarkerTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because refreshMarkers always executes the task with an Integer
            // array.
            return buildMarkers((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            addMarkers((ArrayList) o);
        }

        protected ArrayList buildMarkers(Integer... index) {
            ArrayList options = new ArrayList();
            int qualityType = index[0];
            // Runs off the main thread and reads the shared cityData; every city is visited once.
            for (Map.Entry entry : (Set<Map.Entry>) cityData.getCities().entrySet()) {
                // Cancellation while looping discards the partial list; addMarkers treats null as
                // nothing to add.
                if (isCancelled()) {
                    options = null;
                    break;
                }
                // Every quality type reads a government value, so a city without government data
                // gets no marker.
                if (((City) entry.getValue()).getGovData() == null) continue;
                MarkerOptions mo = createMarkerOptions((City) entry.getValue(), qualityType);
                if (mo != null)
                    options.add(mo);
            }
            return options;
        }

        protected void addMarkers(ArrayList options) {
            // Cleared first, so cancelMarkerTask no longer sees a pending task once results have
            // arrived.
            markerTask = null;
            if (isCancelled()) return;
            if (options == null || options.isEmpty()) return;
            for (Object o : options) {
                aMap.addMarker((MarkerOptions) o);
            }
        }
    }

    private MarkerOptions createMarkerOptions(City cityInfo, int qualityType) {
        LatLng latLng = new LatLng(cityInfo.latitude, cityInfo.longitude);
        // netInt stays -1 when there is no network reading or it is flagged invalid, and aqiInt
        // stays 0 for an unknown type; both go to getMarkerIcon unchanged.
        int aqiInt = 0, netInt = -1;
        switch (qualityType) {
            case 1:
                aqiInt = cityInfo.getGovData().aqi;
                if (cityInfo.getNetData() != null && !cityInfo.isNetDataInvalid())
                    netInt = cityInfo.getNetData().aqi;
                break;
            case 2:
                aqiInt = cityInfo.getGovData().pm25;
                if (cityInfo.getNetData() != null && !cityInfo.isNetDataInvalid())
                    netInt = cityInfo.getNetData().pm25;
                break;
            case 3:
                aqiInt = cityInfo.getGovData().pm10;
                if (cityInfo.getNetData() != null && !cityInfo.isNetDataInvalid())
                    netInt = cityInfo.getNetData().pm10;
                break;
            case 4:
                aqiInt = cityInfo.getGovData().o3;
                if (cityInfo.getNetData() != null && !cityInfo.isNetDataInvalid())
                    netInt = cityInfo.getNetData().o3;
                break;
            case 5:
                aqiInt = cityInfo.getGovData().so2;
                if (cityInfo.getNetData() != null && !cityInfo.isNetDataInvalid())
                    netInt = cityInfo.getNetData().so2;
                break;
            case 6:
                aqiInt = cityInfo.getGovData().no2;
                if (cityInfo.getNetData() != null && !cityInfo.isNetDataInvalid())
                    netInt = cityInfo.getNetData().no2;
                break;
            case 7:
                aqiInt = cityInfo.getGovData().co;
                if (cityInfo.getNetData() != null && !cityInfo.isNetDataInvalid())
                    netInt = cityInfo.getNetData().co;
                break;
            default:
                break;
        }
        MarkerOptions options = null;
        // iconFactory is nulled in onDetach; returning null here makes buildMarkers skip the city.
        if (iconFactory == null) return options;
        BitmapDescriptor bitmapDescriptor = iconFactory.getMarkerIcon(aqiInt, netInt, "gov", qualityType);

        options = new MarkerOptions()
                .position(latLng)
                .icon(bitmapDescriptor)
                .anchor(0.5f, 0.5f)
                .title(cityInfo.getName());

        return options;
    }

    private void cancelMarkerTask() {
        if (markerTask != null) {
            // Only a task that is still pending or running is cancelled, with interruption; a
            // finished task has already cleared the field in addMarkers.
            if (!markerTask.isCancelled() && markerTask.getStatus() != AsyncTask.Status.FINISHED) {
                markerTask.cancel(true);
                markerTask = null;
            }
        }
    }

    /**
     * The old task is cancelled and the map cleared before the new task starts, so results for a
     * previous type are never added over the new ones.
     */
    private void refreshMarkers(int type) {
        if (cityData == null) return;
        cancelMarkerTask();
        clearMarkers();
        markerTask = new MarkerTask();
        markerTask.execute(new Integer[]{type});
    }

    private void clearMarkers() {
        for (Object o : markers) {
            ((Marker) o).destroy();
        }
        // aMap.clear removes every marker on the map, including those added by addMarkers.
        aMap.clear();
        markers.clear();
    }

    @Override
    public String getShareText() {
        return getString(R.string.air_quality_map);
    }

    @Override
    public String saveScreenshot() {
        // The floating button is hidden during the capture so it does not appear in the image,
        // then shown again at the end.
        mainActivity.setFabVisibility(View.GONE);
        Bitmap bitmap = mainActivity.captureScreen();
        String filename = String.format("%s.png", System.currentTimeMillis());
        /*Draw Logo*/
        Canvas canvas = new Canvas();
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        Bitmap logo = BitmapUtils.getShareBanner();
        // The output is as tall as the capture plus the banner: a 1080x1920 capture with a
        // 200-pixel banner gives 1080x2120, filled black first since RGB_565 has no alpha.
        Bitmap drawnBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + logo.getHeight(), Bitmap.Config.RGB_565);
        canvas.setBitmap(drawnBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, 0f, 0f, paint);
        // The banner is drawn directly below the captured screen, starting at the capture's
        // height.
        canvas.drawBitmap(logo, 0f, bitmap.getHeight(), paint);
        String result = BitmapUtils.saveBitmapToCache(drawnBitmap, filename);
        // All three bitmaps are recycled after saving, and the value from saveBitmapToCache is
        // returned as is.
        bitmap.recycle();
        logo.recycle();
        drawnBitmap.recycle();
        mainActivity.setFabVisibility(View.VISIBLE);
        return result;
    }

    @Override
    public String getPageName() {
        return "AIMapFragment";
    }
}
