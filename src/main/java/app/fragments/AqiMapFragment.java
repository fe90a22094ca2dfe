/*
 * Shows air-quality readings on a map inside a fragment, using a Google-backed map view when one
 * is available and an Amap-backed one otherwise. Each camera move from the map callback starts a
 * background load of readings for the visible bounds. A successful load stores readings per kind
 * and the kind list, then draws points, updates the legend and downloads overlay images for the
 * selected kind. The play button fetches 48 hours of hourly history per kind and hands it to the
 * map view for replay. Task fields, cached groups and selectedCity are shared by the tasks, menus
 * and callbacks, and onDetach cancels the tasks and drops the cached data.
 */
package app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.AQIMapActivity;
import com.galrilor.airindex.activity.FIPlaceDetailActivity;
import com.galrilor.airindex.bean.AirLevelPalette;
import com.galrilor.airindex.bean.AirReading;
import com.galrilor.airindex.bean.ChartRequestBean;
import com.galrilor.airindex.bean.ImageBounds;
import com.galrilor.airindex.widget.AQILegendView;
import com.galrilor.airindex.widget.PlayButton;
import com.galrilor.airindex.widget.ToastHelper;

import app.api.BravoTiaApiClient;
import app.api.HistoryResponse;
import app.api.MapResponse;
import app.api.PiecesResponse;
import app.util2.FileUtils;
import app.util2.Log2;
import app.util2.ViewUtils;

import ads.AppEvents;
import ads.HudConnector;

import io.bravotia.map.AmapMapView;
import io.bravotia.map.GoogleMapView;
import io.bravotia.map.MarkerBitmapLoader;

import mapdata.MapCallback;
import mapdata.MapPoint;

import share.ShareData;
import share.ShareLauncher;
import share.ShareSheet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class AqiMapFragment extends Fragment implements View.OnClickListener, PlayButton.OnStatusChangeListener {

    private static final String LOG_TAG = "AQIMap";

    /**
     * Created in onCreateView and null before that, which is why every lifecycle hook and helper
     * checks it first.
     */
    private MarkerBitmapLoader mapView;

    /**
     * Filled from the arguments in onCreate; level falls back to 10 when the bundle lacks it,
     * while lat and lon fall back to 0.
     */
    private boolean fullScreen;
    private double lat, lon;
    private float level;
    /**
     * The three display switches all start on and are flipped only through the options popup.
     */
    private boolean showHeatmap = true;
    private boolean showPoints = true;
    private boolean showLegend = true;
    /**
     * The kind whose points, legend and overlay images are shown; it is set by the first
     * successful place load or the city menu and then kept across later reloads.
     */
    private AirReading selectedCity;

    private View fullscreenButton;
    private RelativeLayout rootLayout;
    private View optionButton;
    private View replayLayout;
    private TextView replayText;
    private AQILegendView legendView;
    private TextView cityText;
    private PlayButton playButton;
    private ProgressBar progressBar;
    private MenuItem shareItem;
    private PopupMenu optionsPopup;
    private PopupMenu cityPopup;

    /**
     * Kind list from the latest place response; its index order matches the order values of the
     * city menu items.
     */
    private ArrayList<AirReading> cities;
    private HashMap<String, ArrayList<MapPoint>> stationGroups;
    /**
     * History keyed by kind, then by an inner key kept in insertion order, and handed whole to the
     * map view for replay; null means the next play press must fetch it.
     */
    private HashMap<String, LinkedHashMap<String, ArrayList<MapPoint>>> heatmapGroups;
    /**
     * Each entry's label holds the local cache path that ImageDownloadTask gave it, not a display
     * text.
     */
    private ArrayList<ImageBounds> overlayImages;
    /**
     * Each task field is null when no task of that type is pending, and each onPostExecute clears
     * its own field.
     */
    private PlaceLoadTask placeTask;
    private HeatmapLoadTask heatmapTask;
    private ImageDownloadTask imageTask;
    private MapOptionsListener optionsListener;
    private CityMenuListener cityListener;

    private BravoTiaApiClient dataRepository;

    /**
     * The fullScreen flag makes the fragment show the legend, the options button and the share
     * menu instead of the expand button.
     */
    public static AqiMapFragment newFullScreenInstance(double lat, double lon, float level) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("fullScreen", true);
        bundle.putDouble("lat", lat);
        bundle.putDouble("lon", lon);
        bundle.putFloat("level", level);
        AqiMapFragment fragment = new AqiMapFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Leaves fullScreen out, so onCreate reads false and the embedded layout with the expand
     * button is used.
     */
    public static AqiMapFragment newInstance(double lat, double lon, float level) {
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", lat);
        bundle.putDouble("lon", lon);
        bundle.putFloat("level", level);
        AqiMapFragment fragment = new AqiMapFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate so setHasOptionsMenu is decided first; without
        // arguments the fragment stays embedded at 0,0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fullScreen = bundle.getBoolean("fullScreen", false);
            lat = bundle.getDouble("lat");
            lon = bundle.getDouble("lon");
            level = bundle.getFloat("level", 10);
        }
        if (fullScreen)
            setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The repository is obtained once here and used from all three background tasks.
        dataRepository = BravoTiaApiClient.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_aqi_map, container, false);
        fullscreenButton = rootLayout.findViewById(R.id.map_fullscreen_btn_id);
        optionButton = rootLayout.findViewById(R.id.map_option_btn_id);
        legendView = (AQILegendView) rootLayout.findViewById(R.id.map_aqi_color_legend_id);
        replayLayout = rootLayout.findViewById(R.id.map_replayLayout_id);
        playButton = (PlayButton) rootLayout.findViewById(R.id.map_play_btn_id);
        replayText = (TextView) rootLayout.findViewById(R.id.map_replay_id);
        cityText = (TextView) rootLayout.findViewById(R.id.map_menu_btn_id);
        progressBar = (ProgressBar) rootLayout.findViewById(R.id.map_progressBar_id);

        cityText.setOnClickListener(this);
        playButton.setOnStatusChangeListener(this);
        if (fullScreen) {
            legendView.setVisibility(View.VISIBLE);
            optionButton.setVisibility(View.VISIBLE);
            optionButton.setOnClickListener(this);
        } else {
            fullscreenButton.setVisibility(View.VISIBLE);
            fullscreenButton.setOnClickListener(this);
        }

        Context context = getContext();
        // Both map implementations get their own MapCallbackImpl, so camera and replay events
        // reach this fragment the same way.
        if (ViewUtils.isGoogleMapAvailable(context)) {
            mapView = new GoogleMapView(context, new MapCallbackImpl());
        } else {
            mapView = new AmapMapView(context, new MapCallbackImpl());
        }
        // Index 0 puts the map frame first among RelativeLayout children, so the buttons, legend
        // and progress bar from the layout draw above it.
        View mapFrame = mapView.createInfoView(level, lat, lon, savedInstanceState);
        mapFrame.setId(R.id.map_id);
        rootLayout.addView(mapFrame, 0);
        return rootLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Hands the outgoing bundle to the map view after the fragment has saved its own state.
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.restoreState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.clearCache();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Pairs with onResume and onPause so page-time tracking also covers show and hide
        // transactions that do not pause the fragment.
        if (hidden)
            AppEvents.reportPageEnd("AQIMap");
        else
            AppEvents.reportPageStart("AQIMap");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onDestroyed();
        }
        AppEvents.reportPageStart("AQIMap");
    }

    /**
     * Cancelling the three pending tasks keeps their results from being applied after detach; the
     * cached groups and overlays are then dropped and the listeners unhooked so the views stop
     * calling back.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        cancelPlaceTask();
        cancelHeatmapTask();
        cancelImageTask();
        resumeMap();
        pauseMap();
        clearStationGroups();
        clearHeatmapGroups();
        clearOverlays();

        if (playButton != null)
            playButton.setOnStatusChangeListener(null);
        if (cityText != null)
            cityText.setOnClickListener(null);
        shareItem = null;
        rootLayout = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onStop();
        }
        AppEvents.reportPageEnd("AQIMap");
    }

    /**
     * Reports not connected when no connector instance exists.
     */
    private boolean isConnected() {
        HudConnector connector = HudConnector.getInstance();
        return connector != null && connector.isConnected();
    }

    /**
     * One progress bar is shared by all three tasks, so whichever task finishes first hides it.
     */
    private void showProgress() {
        ViewUtils.setVisibility(progressBar, View.VISIBLE);
    }

    /**
     * Returns without showing anything when no kind list has arrived yet.
     */
    private void showCityMenu(View view) {
        if (ViewUtils.isEmpty(cities)) {
            return;
        }
        // The popup is built once, anchored to the view from the first call, and reused
        // afterwards.
        if (cityPopup == null) {
            cityListener = new CityMenuListener();
            cityPopup = new PopupMenu(getContext(), view);
            cityPopup.setOnMenuItemClickListener(cityListener);
        }

        // Existing items are hidden and then reused in place, so each item's order equals its
        // index in cities; with three old items and two kinds, items 0 and 1 are retitled and item
        // 2 stays hidden, while a fourth kind would be added with order 3.
        Menu menu = cityPopup.getMenu();
        int size = menu.size();
        for (int index = 0; index < size; index++) {
            MenuItem item = menu.getItem(index);
            item.setVisible(false);
        }

        int index = 0;
        for (AirReading city : cities) {
            if (size <= index) {
                menu.add(Menu.NONE, Menu.NONE, index, city.name);
            } else {
                MenuItem item = menu.getItem(index);
                item.setVisible(true);
                item.setTitle(city.name);
            }
            index++;
        }
        cityPopup.show();
    }

    private void showOptionsMenu(View view) {
        if (optionsPopup == null) {
            optionsListener = new MapOptionsListener();
            optionsPopup = new PopupMenu(getContext(), view);
            optionsPopup.setOnMenuItemClickListener(optionsListener);
            optionsPopup.inflate(R.menu.menu_map_option);
            // Checkable but not exclusive, so heatmap, points and legend each keep their own check
            // mark.
            optionsPopup.getMenu().setGroupCheckable(R.id.map_option_group, true, false);
        }
        optionsPopup.show();
    }

    private void cancelImageTask() {
        // Only a task that is still pending or running is cancelled and forgotten; a finished or
        // already-cancelled task stays in the field.
        if (imageTask != null && !imageTask.isCancelled() && imageTask.getStatus() != AsyncTask.Status.FINISHED) {
            imageTask.cancel(true);
            imageTask = null;
        }
    }

    private void cancelPlaceTask() {
        if (placeTask != null && !placeTask.isCancelled() && placeTask.getStatus() != AsyncTask.Status.FINISHED) {
            placeTask.cancel(true);
            placeTask = null;
        }
    }

    private void cancelHeatmapTask() {
        if (heatmapTask != null && !heatmapTask.isCancelled() && heatmapTask.getStatus() != AsyncTask.Status.FINISHED) {
            heatmapTask.cancel(true);
            heatmapTask = null;
        }
    }

    private void pauseMap() {
        if (mapView != null)
            mapView.cancelGroupLoad();
    }

    private void resumeMap() {
        if (mapView != null)
            mapView.cancelListLoad();
    }

    private void clearStationGroups() {
        if (stationGroups != null) {
            stationGroups.clear();
            stationGroups = null;
        }
    }

    private void clearHeatmapGroups() {
        if (heatmapGroups != null) {
            heatmapGroups.clear();
            heatmapGroups = null;
        }
    }

    private void clearOverlays() {
        if (overlayImages != null) {
            overlayImages.clear();
            overlayImages = null;
        }
    }

    private void hideProgress() {
        ViewUtils.setVisibility(progressBar, View.GONE);
    }

    /**
     * Needs selectedCity to be set, because the download task reads its kind; both callers set it
     * first.
     */
    private void loadImages() {
        double[] bounds = mapView.getMaxBounds();
        if (bounds == null)
            return;
        showProgress();
        // Cancelling the earlier download keeps an older overlay result from replacing the newer
        // one.
        cancelImageTask();

        imageTask = new ImageDownloadTask(bounds);
        imageTask.execute();
    }

    private void loadHeatmap() {
        double[] bounds = mapView.getMaxBounds();
        if (bounds == null)
            return;
        showProgress();
        // Clearing the groups first means a play press during the load sees null and starts
        // another fetch.
        clearHeatmapGroups();
        cancelHeatmapTask();
        heatmapTask = new HeatmapLoadTask(bounds);
        heatmapTask.execute();
    }

    private void loadPlaces() {
        double[] bounds = mapView.getMaxBounds();
        if (bounds == null)
            return;
        // Old station groups are dropped before the reload, and replay is paused because its data
        // belongs to the previous bounds.
        clearStationGroups();
        showProgress();
        cancelPlaceTask();
        if (playButton != null)
            playButton.pause();

        placeTask = new PlaceLoadTask(bounds);
        placeTask.execute();
    }

    private void showHeatmap() {
        // Replay needs a selected kind; the groups may still be null if no history has arrived.
        if (mapView != null && selectedCity != null) {
            mapView.showMarkers();
            mapView.loadGroups(heatmapGroups, selectedCity.kind);
        }
    }

    private void drawImages() {
        // Overlays are drawn only while the heatmap switch is on; each one passes its corners and
        // local file path to the map view.
        if (showHeatmap) {
            if (overlayImages != null && mapView != null) {
                for (ImageBounds bounds : overlayImages) {
                    mapView.updateBounds(bounds.southWest, bounds.northEast, bounds.label);
                }
            }
        }
    }

    private void showPoints() {
        // Points are redrawn from stationGroups for the selected kind only while the points switch
        // is on.
        if (showPoints) {
            if (selectedCity != null && mapView != null)
                mapView.loadList(stationGroups, selectedCity.kind);
        }
    }

    /**
     * Only the second color is applied, and only to the share icon, which exists only after the
     * fullscreen options menu was created.
     */
    public void applyTint(int color1, int color2, int color3) {
        if (shareItem != null) {
            Drawable drawable = shareItem.getIcon();
            DrawableCompat.setTint(drawable, color2);
        }
        if (rootLayout != null) {
            rootLayout.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Index 0 of each array is used as latitude and index 1 as longitude: min bounds {30.5, 114.3}
     * and center {2.0, 3.0} give center_lon=114.3, span_lon=3.0, center_lat=30.5 and span_lat=2.0.
     */
    private String buildShareUrl() {
        double[] sw = mapView.getMinBounds();
        double[] span = mapView.getCenter();
        final String url = "https://maps.example/map?center_lon=" + sw[1] + "&span_lon=" + span[1]
                + "&center_lat=" + sw[0] + "&span_lat=" + span[0];
        return url;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_share, menu);
        // The share item is kept so applyTint can recolor its icon later.
        shareItem = menu.findItem(R.id.menu_share_id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sharing is refused with a toast while the HUD connector reports a connection; the item
        // is consumed in both cases.
        if (item.getItemId() == R.id.menu_share_id) {
            if (isConnected()) {
                ToastHelper.Toaster.show(R.string.amap_da_disconnect);
            } else {
                ShareSheet.showDefault(getActivity(), new ShareListener());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onStatusChanged(PlayButton button, boolean isPlaying) {
        // The first play press fetches the 48-hour history and starts replay when it arrives,
        // while later presses replay the cached groups at once.
        if (isPlaying) {
            if (heatmapGroups == null) {
                loadHeatmap();
            } else {
                showHeatmap();
            }
            AppEvents.trackMapReplay();
        } else {
            AppEvents.trackMapPause();
        }
    }

    private void updateLegend() {
        // Nothing changes when the legend is switched off, no kind is selected, or the app has no
        // selected palette.
        AirLevelPalette airLevelBean = App.Companion.getInstance().getSelectedBrand();
        if (showLegend && selectedCity != null && airLevelBean != null) {
            final String kind = selectedCity.kind;
            ArrayList<String> texts = airLevelBean.getLabels(kind);
            ArrayList<Integer> colors = airLevelBean.getColors(kind);
            legendView.setLegend(texts, colors);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_fullscreen_btn_id: {
                // The expand button passes index 0 and index 1 of the map's min bounds as the
                // position for the fullscreen activity.
                double[] sw = mapView.getMinBounds();
                AQIMapActivity.Companion.startFromFragment(this, sw[0], sw[1]);
                AppEvents.trackMapExpand();
                break;
            }
            case R.id.map_menu_btn_id:
                showCityMenu(v);
                break;
            case R.id.map_option_btn_id:
                showOptionsMenu(v);
                break;
            default:
                break;
        }
    }

    // 显示 站点 和 热力图 开关
    private class MapOptionsListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * Handles taps on the options popup; each tap flips the switch named by the item.
         */
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // The state is read before the item is changed, so every branch applies the inverse of
            // the current check mark, and the mark is flipped afterwards even for unknown ids.
            boolean checked = menuItem.isChecked();
            switch (menuItem.getItemId()) {
                case R.id.map_option_heatmap:
                    setHeatmapVisible(!checked);
                    break;
                case R.id.map_option_point:
                    setPointsVisible(!checked);
                    break;
                case R.id.map_option_color_legend:
                    setLegendVisible(!checked);
                    break;
                default:
                    break;
            }
            menuItem.setChecked(!checked);
            return true;
        }

        private void setLegendVisible(boolean visible) {
            showLegend = visible;
            if (showLegend) {
                legendView.setVisibility(View.VISIBLE);
            } else {
                legendView.setVisibility(View.GONE);
            }
        }

        /**
         * Turning the heatmap on draws only the overlays already downloaded; turning it off clears
         * the map's markers and then calls showPoints so station points are drawn again.
         */
        private void setHeatmapVisible(boolean visible) {
            showHeatmap = visible;
            if (showHeatmap) {
                drawImages();
            } else {
                mapView.showMarkers();
                mapView.removeMarkers();
                mapView.hideMarkers();
                showPoints();
            }
        }

        private void setPointsVisible(boolean visible) {
            showPoints = visible;
            if (showPoints) {
                showPoints();
            } else {
                mapView.removeMarkers();
            }
        }
    }

    // 城市菜单栏监听
    private class CityMenuListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * The item's order is its index in cities, as set up by showCityMenu, and an out-of-range
         * order is ignored.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int order = item.getOrder();
            if (ViewUtils.isIndexOutOfBounds(cities, order))
                return false;
            // A new kind reloads its points, legend and overlay images; false lets the popup's
            // default click handling continue.
            selectedCity = cities.get(order);
            cityText.setText(selectedCity.name);
            showPoints();
            updateLegend();
            loadImages();
            AppEvents.trackMapReadings(selectedCity.kind);
            return false;
        }
    }

    // Map view 监听
    private class MapCallbackImpl implements MapCallback {

        /**
         * Every camera move throws away loads in progress and fetches readings for the new bounds,
         * so the data always follows the latest viewport.
         */
        @Override
        public void onCameraMoved(double width, double height) {
            pauseMap();
            resumeMap();
            loadPlaces();
        }

        @Override
        public void onGroupLoadFinished() {
            // At the end of a replay the label returns to the 48-hour text, the play button goes
            // back to paused, and the current points and overlays are drawn again.
            replayText.setText(R.string.last48hours);
            playButton.pause();
            showPoints();
            drawImages();
        }

        @Override
        public void showGroupTitle(String replayText) {
            // The parameter hides the field of the same name, so the field is reached through the
            // outer instance.
            AqiMapFragment.this.replayText.setText(replayText);
        }

        @Override
        public void onMarkerInfoClick(String kind, String id) {
            FIPlaceDetailActivity.startWithId(getContext(), kind, id);
            AppEvents.trackMapDetail(kind, id);
        }
    }

    // 获取城市list任务
    private class PlaceLoadTask extends AsyncTask<Void, Void, MapResponse> {

        private double[] bounds;

        public PlaceLoadTask(double[] bounds) {
            this.bounds = bounds;
        }

        /**
         * Runs on a background thread and queries readings for the bounds captured when the task
         * was created.
         */
        @Override
        protected MapResponse doInBackground(Void... params) {
            return dataRepository.fetchLatestMap(bounds);
        }

        @Override
        protected void onPostExecute(MapResponse response) {
            // The field is cleared and the spinner hidden before the success check, so a failed
            // load also ends the progress display.
            placeTask = null;
            hideProgress();
            if (response.isSuccess() && !this.isCancelled()) {
                stationGroups = response.readingsByKind;
                cities = response.kinds;
                // An empty kind list hides the city selector and leaves points, legend and
                // overlays as they were.
                if (ViewUtils.isEmpty(cities)) {
                    ViewUtils.setVisibility(cityText, View.GONE);
                } else {
                    ViewUtils.setVisibility(cityText, View.VISIBLE);
                    // A kind chosen earlier is kept even if the new list was fetched for different
                    // bounds.
                    if (selectedCity == null)
                        selectedCity = cities.get(0);
                    if (!ViewUtils.isEmpty(cities)) {
                        // When the selected kind has type "index", the selector shows the first
                        // kind's name.
                        if ("index".equals(selectedCity.type)) {
                            cityText.setText(cities.get(0).name);
                        }
                    }
                    loadImages();
                    showPoints();
                    updateLegend();
                }
            }
        }
    }

    // 获取热力图 json 任务
    private class HeatmapLoadTask extends AsyncTask<Void, Void, HistoryResponse> {

        private double[] bounds;

        public HeatmapLoadTask(double[] bounds) {
            this.bounds = bounds;
        }

        @Override
        protected HistoryResponse doInBackground(Void... params) {
            // Builds one hourly history request per kind, starting 48 hours before now; with no
            // kinds an empty list is still sent for the bounds.
            ArrayList<ChartRequestBean> requests = new ArrayList<>();
            if (!ViewUtils.isEmpty(cities)) {
                final long begin = System.currentTimeMillis() - 172800000; // 2 * 24 * 60 * 60 * 1000
                final String from = ViewUtils.formatTime(begin, 0);
                for (AirReading city : cities) {
                    ChartRequestBean request = ChartRequestBean.createHourlyRequest(city, from);
                    requests.add(request);
                }
            }
            return dataRepository.fetchMap(requests, bounds);
        }

        @Override
        protected void onPostExecute(HistoryResponse response) {
            heatmapTask = null;
            hideProgress();
            // Only a successful, uncancelled result replaces the groups and starts replay for the
            // selected kind.
            if (response.isSuccess() && !this.isCancelled()) {
                heatmapGroups = response.historyByKindAndTime;
                showHeatmap();
            }
        }
    }

    // 获取热力图链接的下载任务
    private class ImageDownloadTask extends AsyncTask<Void, ImageBounds, PiecesResponse> {

        private double[] bounds;

        public ImageDownloadTask(double[] bounds) {
            this.bounds = bounds;
        }

        @Override
        protected PiecesResponse doInBackground(Void... params) {
            // Pieces are downloaded one at a time on this background thread; a failed download
            // does not stop the loop, and its label still points at the cache path.
            PiecesResponse response = dataRepository.fetchHeatmap(bounds, selectedCity.kind);
            if (response.isSuccess()) {
                for (ImageBounds pieceBean : response.pieces) {
                    pieceBean.label = FileUtils.getCachePath(pieceBean.imageUrl);
                    downloadImage(pieceBean.imageUrl, new File(pieceBean.label));
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(PiecesResponse pieceResponse) {
            imageTask = null;
            hideProgress();
            // A failed or cancelled download leaves the previous overlays in place.
            if (this.isCancelled() || !pieceResponse.isSuccess())
                return;

            if (mapView != null)
                mapView.showMarkers();
            // The new list replaces the old overlays, and drawImages draws it only if the heatmap
            // switch is on.
            overlayImages = pieceResponse.pieces;
            drawImages();
        }

        // Downloads into a ".temp" file next to destFile; the result is whether that file could be renamed to destFile.
        private boolean downloadImage(String url, File destFile) {
            Log2.logVerbose(LOG_TAG, String.format("start download image, url = %s", url));
            if (destFile == null)
                return false;
            File destParentFile = destFile.getParentFile();
            // Missing parent directories are created first; the method gives up if that fails.
            if (!destParentFile.exists()) {
                if (!destParentFile.mkdirs()) {
                    return false;
                }
            }

            HttpURLConnection httpURLConnection = null;
            BufferedInputStream inputStream = null;
            BufferedOutputStream outputStream = null;
            File file = null;
            try {
                httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                // Only the connect step is limited to 15 seconds; reads have no explicit timeout
                // here.
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(false);
                httpURLConnection.setRequestProperty("Connection", "close");
                // Identity encoding asks the server for unencoded bytes, so the file is written
                // exactly as received.
                httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                httpURLConnection.connect();

                int code = httpURLConnection.getResponseCode();
                Log2.logVerbose(LOG_TAG, "responseCode = " + code + " ContentLength = " + httpURLConnection.getContentLength());
                if (code == HttpURLConnection.HTTP_OK) {
                    file = new File(destParentFile, destFile.getName() + ".temp");
                    // An existing temp file makes createNewFile return false, but the outcome is
                    // still set by the inner finally block.
                    if (!file.createNewFile()) {
                        return false;
                    }
                    inputStream = new BufferedInputStream(httpURLConnection.getInputStream(), 8192);
                    outputStream = new BufferedOutputStream(new FileOutputStream(file), 8192);
                    byte[] bytes = new byte[8192];
                    int len = -1;
                    while ((len = inputStream.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, len);
                    }
                    outputStream.flush();
                } else if (code == 304) {
                    return false;
                }
            } catch (Exception e) {
                // On any failure the partial temp file is deleted, so the rename check in finally
                // sees no file and reports false.
                if (file != null && file.exists()) {
                    file.delete();
                }
                Log2.logErrorWithThrowable(LOG_TAG, "Error in the downloading image - ", e);
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    e.printStackTrace();
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    // A return in this finally block decides the result on every path and replaces
                    // any earlier return value.
                    if (file != null && file.exists())
                        return file.renameTo(destFile);
                    else
                        return false;
                }
            }
        }
    }

    private class ShareListener implements ShareSheet.TargetListener {

        /**
         * Builds the share URL from the current map view and sends it as a text share titled with
         * the map title string.
         */
        @Override
        public void onSelected(ShareSheet.ShareTarget target) {
            double[] sw = mapView.getMinBounds();
            double[] span = mapView.getCenter();
            final double centerLon = sw[1];
            final double spanLon = span[1];
            final double centerLat = sw[0];
            final double spanLat = span[0];

            final String url = buildShareUrl();
            final String title = getString(R.string.Map_Title);
            ShareData sharedItem = ShareData.createTextShare(target, url, title, "map");
            new ShareLauncher().startShare(getActivity(), sharedItem);
        }
    }
}
