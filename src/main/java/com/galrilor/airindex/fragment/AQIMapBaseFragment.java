/*
 * Hosts an air-quality map whose map view, bounds, centre and marker type T come from a subclass,
 * and lays a menu button, a full-screen button and a replay control over it. LoadPointsTask
 * fetches the current points for the map bounds along with the area list. Picking an area runs
 * AreaLoadTask, which converts that area's PlaceItems through toMapItem and hands them to
 * showPoints. The replay control fetches grouped past data with FetchAreasTask; PlayPointsTask
 * then steps through the selected area's groups one at a time, waiting until each frame is drawn,
 * and at the end restores the area's current points. The tasks share the areas, selectedArea,
 * pointsByArea and groupedPoints fields, and each task field is nulled when its task finishes or
 * is cancelled.
 */
package com.galrilor.airindex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.AQIMapActivity;
import com.galrilor.airindex.activity.BasicActivity;
import com.galrilor.airindex.activity.FIShareSheetActivity;
import com.galrilor.airindex.util.AppUtils;
import com.galrilor.airindex.util.BitmapFileUtils;
import com.galrilor.airindex.bean.AreaInfo;
import com.galrilor.airindex.bean.AreaRecord;
import com.galrilor.airindex.bean.PlaceItem;
import com.galrilor.airindex.bean.ShareItem;
import com.galrilor.airindex.api.AreaGroupResult;
import com.galrilor.airindex.api.DeviceApi;
import com.galrilor.airindex.api.PointQueryResult;
import com.galrilor.airindex.kit.Analytics;
import com.galrilor.airindex.kit.ShareSession;
import com.galrilor.airindex.widget.PlayButton;
import com.galrilor.airindex.widget.ToastUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 功能：地图基类
 */
public abstract class AQIMapBaseFragment<T> extends Fragment implements View.OnClickListener {
    /**
     * Map centre and zoom come from the fragment arguments in onCreate; level defaults to 10 when
     * absent and lat/lon to 0.
     */
    protected double lon, lat;
    protected float level;
    /**
     * When true, the share menu is offered and the full-screen button stays hidden.
     */
    protected boolean fullScreen;
    /**
     * Each task reference is set while its task runs; the cancel methods and each onPostExecute
     * reset it to null.
     */
    private FetchAreasTask fetchTask;
    private LoadPointsTask loadTask;
    private AreaLoadTask areaTask;
    private PlayPointsTask playTask;
    private ArrayList<AreaInfo> areas;
    private AreaInfo selectedArea;
    /**
     * Current points keyed by area id, filled by LoadPointsTask and read by AreaLoadTask.
     */
    private HashMap<String, ArrayList<PlaceItem>> pointsByArea;
    /**
     * Replay data: for each area id, an insertion-ordered map from group label to points, which
     * PlayPointsTask plays in that order.
     */
    private HashMap<String, LinkedHashMap<String, ArrayList<PlaceItem>>> groupedPoints;
    private RelativeLayout rootLayout;
    private DeviceApi dataRepository;
    private GradientDrawable tinyMarker;
    /**
     * Tiny marker bitmaps keyed by colour; soft references let the collector reclaim them, after
     * which they are redrawn on demand.
     */
    private HashMap<Integer, SoftReference<Bitmap>> bitmapCache;
    private TextView tipView;
    private TextView valueView;
    /**
     * Soft-cached bitmap of the "-" marker used when there is no place.
     */
    private SoftReference<Bitmap> valueBitmap;
    private TextView menuBtn;
    private View fullScreenBtn;
    private View replayLayout;
    private TextView replayText;
    private PlayButton playButton;
    private MenuItem shareMenuItem;
    private ProgressBar progressBar;
    private PopupMenu areaPopupMenu;
    private AreaMenuClickListener areaMenuListener;
    /**
     * Request code matched in onActivityResult to recognise the share sheet's reply.
     */
    private final int shareRequestCode = 21;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a RelativeLayout, since it is cast and later receives the map
        // view.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_aqi_map_amap, container, false);
        fullScreenBtn = rootLayout.findViewById(R.id.map_fullScreenBtn_id);
        replayLayout = rootLayout.findViewById(R.id.map_replayLayout_id);
        replayText = (TextView) rootLayout.findViewById(R.id.map_replay_id);
        playButton = (PlayButton) rootLayout.findViewById(R.id.map_play_btn_id);
        menuBtn = (TextView) rootLayout.findViewById(R.id.map_menuBtn_id);
        progressBar = (ProgressBar) rootLayout.findViewById(R.id.map_progressBar_id);

        menuBtn.setOnClickListener(this);
        replayLayout.setOnClickListener(this);

        // The full-screen button opens the full-screen activity, so it only appears on the
        // embedded map; in full-screen mode the menu button gets the standard vertical margin at
        // its bottom instead.
        if(!fullScreen) {
            AppUtils.setVisibility(fullScreenBtn, View.VISIBLE);
            fullScreenBtn.setOnClickListener(this);
        }else {
            int margin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuBtn.getLayoutParams();
            lp.bottomMargin = margin;
        }

        View mapView = createMapView(savedInstanceState);
        // Index 0 puts the map beneath the overlay controls, because RelativeLayout draws earlier
        // children first.
        rootLayout.addView(mapView, 0);
        return rootLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate so fullScreen is known when deciding whether to
        // offer the options menu.
        final Bundle bundle = getArguments();
        if(null != bundle){
            fullScreen = bundle.getBoolean("fullScreen", false);
            lat = bundle.getDouble("lat");
            lon = bundle.getDouble("lon");
            level = bundle.getFloat("level", 10F);
        }
        //全屏的时候，我们设置Fragment中的menu可以用
        if(fullScreen) setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        dataRepository = DeviceApi.getInstance(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_share, menu);
        // Kept so applyTheme can tint the share icon; it only exists once this menu has been
        // created.
        shareMenuItem = menu.findItem(R.id.menu_share_id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        if (item.getItemId() == R.id.menu_share_id) {
            processed = true;
            // While a share session reports connected, a toast is shown instead of opening the
            // share sheet.
            if(isShareConnected()) {
                ToastUtils.show(R.string.amap_da_disconnect);
            }else {
                FIShareSheetActivity.launchFromFragment(this, shareRequestCode);// 去分享页面
            }
        }
        return processed;
    }

    /**
     * Returns false when no session instance exists.
     */
    private boolean isShareConnected(){
        boolean isConnected = false;
        ShareSession session = ShareSession.getInstance();
        if(session != null) isConnected = session.isConnected();
        return isConnected;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns here, before super.onActivityResult is reached.
        if (resultCode == Activity.RESULT_CANCELED) return;
        if(shareRequestCode == requestCode && resultCode == Activity.RESULT_OK) {
            // The share sheet returns a ShareItem under "sharePlatform"; the view to capture comes
            // from the host, which must be a BasicActivity, and the subclass's onShare does the
            // actual sharing.
            ShareItem shareItem = data.getParcelableExtra("sharePlatform");
            BasicActivity activity = (BasicActivity) getActivity();
            View view = activity.getShareView();
            onShare(shareItem.platform, view);
        }
        //正常的返回处理一下
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.map_fullScreenBtn_id:
                // The current centre is passed on so the full-screen map opens at the same place.
                double[] center = getCenter();
                AQIMapActivity.launch(this, center[0], center[1]);
                Analytics.onMapFullScreen();
                break;

            case R.id.map_menuBtn_id:
                showAreaMenu(v);
                break;

            case R.id.map_replayLayout_id:
                // A press while playing stops playback. Otherwise, with no cached groups it
                // fetches them first, and FetchAreasTask starts play when they arrive; with cached
                // groups it restarts play at once.
                if(playButton.isPlaying()) {
                    resetPlay();
                    Analytics.onMapReplayStop();
                }else {
                    if(groupedPoints == null) {
                        double[] mapCenter = getCenter();
                        // Without a centre the click returns before the toggle, so the button
                        // state stays unchanged.
                        if(mapCenter == null || mapCenter.length == 0) return;
                        loadAreas(mapCenter[0],mapCenter[1]);
                    }else{
                        resetPlay();
                        startPlay();
                    }
                    Analytics.onMapReplayStart();
                }
                // Every branch that reaches here flips the button state.
                playButton.toggle();
                break;
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding and showing the fragment are reported to analytics as leaving and entering the
        // page, the same as pause and resume.
        if(hidden)
            Analytics.onPageEnd(getPageName());
        else
            Analytics.onPageStart(getPageName());
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.onPageStart(getPageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPageEnd(getPageName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // When the fragment leaves its activity, running tasks are cancelled, cached points and
        // bitmaps are dropped and the click listeners are removed.
        cancelLoad();
        cancelAreaFetch();
        cancelAreaLoad();
        cancelPlay();
        clearAreaPoints();
        clearGroups();
        if(replayLayout != null) replayLayout.setOnClickListener(null);
        if(menuBtn != null) menuBtn.setOnClickListener(null);
        if(bitmapCache != null) bitmapCache.clear();
        shareMenuItem = null;
        rootLayout = null;
    }

    // 给相关的view设置主题色彩
    public void applyTheme(int primaryColor, int primaryDarkColor, int accentColor) {
        // The share icon is tinted with the dark primary colour, and the background is set to
        // white whatever colours are passed.
        if(shareMenuItem != null) {
            Drawable drawable = shareMenuItem.getIcon();
            DrawableCompat.setTint(drawable, primaryDarkColor);
        }
        if(rootLayout != null) {
            rootLayout.setBackgroundColor(Color.WHITE);
        }
    }

    //获取地图的边界
    protected abstract double[] getMapBounds();
    //显示某一时刻的所有数据
    protected abstract void showPoints(ArrayList<T> list);
    //进行截屏分享
    public abstract void onShare(SHARE_MEDIA media, View view);
    //获取视图的页面名称，统计分析
    public abstract String getPageName();
    //创建地图
    protected abstract View createMapView(Bundle savedInstanceState);
    //获取地图的中心点
    protected abstract double[] getCenter();
    //返回一个地图对象
    protected abstract T toMapItem(PlaceItem data);

    /**
     * showReplay and showProgress are opposites: exactly one of the progress bar and the replay
     * control is visible.
     */
    private void showReplay(){//显示播放
        AppUtils.setVisibility(replayLayout, View.VISIBLE);
        AppUtils.setVisibility(progressBar, View.GONE);
    }

    private void showProgress(){//显示进度条
        AppUtils.setVisibility(progressBar, View.VISIBLE);
        AppUtils.setVisibility(replayLayout, View.GONE);
    }

    /**
     * Any running replay is cancelled first so only one plays; nothing starts while no grouped
     * data is cached.
     */
    protected void startPlay() {//开启回放播放
        cancelPlay();
        if(AppUtils.isEmpty(groupedPoints)) return;
        playTask = new PlayPointsTask();
        playTask.execute();
    }

    private void resetPlay() {

    }

    /**
     * Replaces any running area load, and does nothing until pointsByArea holds data.
     */
    protected void loadAreaPoints() {//加载区域点
        cancelAreaLoad();
        if(AppUtils.isEmpty(pointsByArea)) return;
        areaTask = new AreaLoadTask();
        areaTask.execute();
    }

    protected void cancelPlay() {//取消回放
        // Tasks that are missing, already cancelled or finished return early; a finished task
        // clears its own field in onPostExecute.
        if(playTask == null || playTask.isCancelled() || playTask.getStatus() == AsyncTask.Status.FINISHED) return;
        if(playButton != null && playButton.isPlaying()) playButton.stop();//取消正在播放状态
        // cancel(true) interrupts the background thread, which may be blocked in lock.wait inside
        // PlayPointsTask.
        playTask.cancel(true);
        // Clearing the field here, before onCancelled runs on the UI thread, is what lets
        // onCancelled run the end-of-replay cleanup, unless startPlay has already set a new task.
        playTask = null;
    }

    protected void cancelAreaFetch() {
        if(fetchTask == null || fetchTask.isCancelled() || fetchTask.getStatus() == AsyncTask.Status.FINISHED) return;
        fetchTask.cancel(true);
        fetchTask = null;
    }

    protected void cancelAreaLoad() {
        if(areaTask == null || areaTask.isCancelled() || areaTask.getStatus() == AsyncTask.Status.FINISHED) return;
        areaTask.cancel(true);
        areaTask = null;
    }

    protected void cancelLoad() {
        if(loadTask == null || loadTask.isCancelled() || loadTask.getStatus() == AsyncTask.Status.FINISHED) return;
        loadTask.cancel(true);
        loadTask = null;
    }

    protected void clearGroups() {
        if(groupedPoints != null){
            groupedPoints.clear();
            groupedPoints = null;
        }
    }

    /**
     * Builds one TextView lazily and reuses it for every tip; later calls only change its text and
     * return the same instance.
     */
    protected TextView createTipView(String str){
        if(tipView == null){
            Resources res = getResources();
            int p_h = res.getDimensionPixelSize(R.dimen.dip_20);
            int p_v = res.getDimensionPixelSize(R.dimen.dip_15);
            tipView = new TextView(getContext());
            tipView.setPadding(p_h, p_v, p_h, p_v);
            tipView.setTextColor(Color.BLACK);
            tipView.setBackgroundResource(R.drawable.map_overlay_bg);
            tipView.setGravity(Gravity.CENTER);
        }
        tipView.setText(str);
        return tipView;
    }

    protected void clearAreaPoints() {
        if(pointsByArea != null){
            pointsByArea.clear();
            pointsByArea = null;
        }
    }

    /**
     * Produces a two-line title: the app name and a colon, a newline, then the map title.
     */
    protected String getShareTitle(){
        String place = getString(R.string.app_name);
        String type = getString(R.string.air_quality_map_title);
        return String.format("%s:\n%s", place, type);
    }

    /**
     * The colour cache is only consulted once the drawable has been loaded, so the first call
     * always draws a fresh bitmap.
     */
    private Bitmap createTinyMarker(PlaceItem place){
        if(bitmapCache == null) bitmapCache = new HashMap<>();
        if(tinyMarker == null){
            // The map_point_mark drawable must be a GradientDrawable, since it is cast and
            // recoloured.
            tinyMarker = (GradientDrawable) getResources().getDrawable(R.drawable.map_point_mark);
        } else {
            SoftReference<Bitmap> soft = bitmapCache.get(place.color);
            if(soft != null){
                Bitmap bitmap = soft.get();
                if(bitmap != null && !bitmap.isRecycled()) return bitmap;
            }
        }

        // One drawable is shared by all colours, so it must be recoloured before every draw.
        tinyMarker.setColor(place.color);
        Bitmap bitmap;
        // 获取图片宽高
        int width = tinyMarker.getIntrinsicWidth();
        int height = tinyMarker.getIntrinsicHeight();
        // 创建空的Bitmap
        Bitmap.Config config = tinyMarker.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        bitmap = Bitmap.createBitmap(width, height, config);
        // 先创建一个画布
        Canvas canvas = new Canvas(bitmap);
        // 把Drawable画到空的Canvas上
        tinyMarker.setBounds(0, 0, width, height);
        tinyMarker.draw(canvas);

        SoftReference<Bitmap> soft = new SoftReference<>(bitmap);
        // Stored under the place colour, so places that share a colour reuse one bitmap.
        bitmapCache.put(place.color, soft);

        return bitmap;
    }

    /**
     * A single TextView is reused to render every value marker into a bitmap.
     */
    private Bitmap createValueMarker(PlaceItem place) {
        Bitmap bitmap;
        if(valueView == null) {
            valueView = new TextView(getContext());
            valueView.setTextColor(Color.WHITE);
            valueView.setTextSize(12F);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            valueView.setLayoutParams(layoutParams);
        }

        // A null place yields the "-" marker, cached softly and rebuilt only after it has been
        // reclaimed; markers for real places are rendered on every call, with no cache.
        if(place == null){
            if(valueBitmap != null){
                bitmap = valueBitmap.get();
                if(bitmap != null) return bitmap;
            }
            valueView.setText("-");
            valueView.setBackgroundResource(R.drawable.map_not_value_frame);
            bitmap = BitmapFileUtils.viewToBitmap(valueView);
            valueBitmap = new SoftReference<>(bitmap);
        }else{
            valueView.setText(place.value);
            // White text on a GradientDrawable background filled with the place colour.
            GradientDrawable emptyBg = (GradientDrawable) getResources().getDrawable(R.drawable.map_empty_frame);
            emptyBg.setColor(place.color);
            valueView.setBackgroundDrawable(emptyBg);
            bitmap = BitmapFileUtils.viewToBitmap(valueView);
        }
        return bitmap;
    }

    protected Bitmap createMarker(PlaceItem place) {
        // A place whose style is "tiny" gets a coloured dot; any other style, including null, gets
        // a value label.
        if("tiny".equals(place.style)){
            return createTinyMarker(place);
        }else {
            return createValueMarker(place);
        }
    }

    /**
     * Clearing pointsByArea makes loadAreaPoints do nothing until the new result arrives; bound[0]
     * and bound[1] become the query's end latitude and longitude.
     */
    protected void loadPoints(double lat, double lon) {//我们先把old位置数据移除，再展示
        double[] bound = getMapBounds();//获取最新的地图边界
        // Without bounds the call returns and nothing changes, not even the progress bar.
        if(bound == null) return;
        pointsByArea = null;
        showProgress();
        cancelLoad();
        loadTask = new LoadPointsTask(lat, lon, bound[0], bound[1]);
        loadTask.execute();
    }

    //加载地图区域
    protected void loadAreas(double lat, double lon) {
        double[] bound = getMapBounds();//获取最新的地图边界
        if(bound == null) return;
        // Because the old groups are dropped, the next replay click fetches again if this fetch
        // fails.
        clearGroups();
        showProgress();
        cancelAreaFetch();
        fetchTask = new FetchAreasTask(lat, lon, bound[0], bound[1]);
        fetchTask.execute();
    }

    //地图区域点击 选择监听器
    private class AreaMenuClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The item order equals the area's index in areas, as set by showAreaMenu; the third
            // item has order 2, so areas.get(2) is selected.
            int idx = item.getOrder();
            selectedArea = areas.get(idx);
            menuBtn.setText(selectedArea.name);
            // 选择地图区域后加载地图区域店
            loadAreaPoints();
            Analytics.onMapAreaSelected(selectedArea.id);
            return false;
        }
    }

    //显示区域菜单
    protected void showAreaMenu(View view) {
        // The menu stays closed until LoadPointsTask has delivered areas.
        if(AppUtils.isEmpty(areas)) return;// 说明当前没有，区域数据加载
        // The popup is created once, anchored to the first view passed, and reused after that.
        if(areaPopupMenu == null) {
            areaMenuListener = new AreaMenuClickListener();
            areaPopupMenu = new PopupMenu(getContext(), view);
            areaPopupMenu.setOnMenuItemClickListener(areaMenuListener);
        }

        int idx = 0;
        Menu menu = areaPopupMenu.getMenu();
        int size = menu.size();
        // Every existing item is hidden first, so items left over from a longer earlier list stay
        // hidden.
        for (int i=0; i<size; i++) {
            menu.getItem(i).setVisible(false);
        }

        // Items are reused by position and added with order idx only when missing: a first show
        // with 3 areas adds orders 0 to 2; a later list of 2 reuses items 0 and 1, and item 2
        // stays hidden.
        for (AreaInfo areaInfo : areas) {
            String name = areaInfo.name;
            if(size <= idx) menu.add(Menu.NONE, 0, idx, name);
            else {
                MenuItem item = menu.getItem(idx);
                item.setVisible(true);
                item.setTitle(name);
            }
            idx++;
        }

        areaPopupMenu.show();
    }

    private class LoadPointsTask extends AsyncTask<Void, Void, PointQueryResult> {
        private double lat, lon, endLat, endLon;

        public LoadPointsTask(double lat, double lon, double endLat, double endLon) {
            this.lat = lat;
            this.lon = lon;
            this.endLat = endLat;
            this.endLon = endLon;
        }

        @Override
        protected PointQueryResult doInBackground(Void... params) {
            // One background query returns both the points per area and the area list.
            return dataRepository.queryPoints(lat, lon, endLat, endLon);
        }

        @Override
        protected void onPostExecute(PointQueryResult result) {
            loadTask = null;
            // The replay control replaces the progress bar before the result is checked, so it
            // comes back even after a failed load.
            showReplay();
            if(!result.isSuccess() || isCancelled()) return;
            pointsByArea = result.pointsByArea;
            areas = result.areas;
            if(AppUtils.isEmpty(areas)) AppUtils.setVisibility(menuBtn, View.GONE);
            else {
                AppUtils.setVisibility(menuBtn, View.VISIBLE);
                // An area selected earlier is kept across reloads; otherwise the first area is
                // selected.
                if(selectedArea == null) selectedArea = areas.get(0);
                // When the selected area's type is "index", the button shows the first area's
                // name.
                if (!AppUtils.isEmpty(areas) && "index".equals(selectedArea.type))
                    menuBtn.setText(areas.get(0).name);
                // Draws the selected area's points from the freshly loaded map.
                loadAreaPoints();
            }
        }
    }

    private class FetchAreasTask extends AsyncTask<Void, Void, AreaGroupResult> {
        private double startLat, startLng, endLat, endLng;

        public FetchAreasTask(double startLat, double startLng, double endLat, double endLng) {
            this.startLat = startLat;
            this.startLng = startLng;
            this.endLat = endLat;
            this.endLng = endLng;
        }

        @Override
        protected AreaGroupResult doInBackground(Void... params) {
            ArrayList<AreaRecord> requestItems = new ArrayList<>();
            // With no known areas the request list stays empty.
            if(!AppUtils.isEmpty(areas)) {
                // 48小时之前
                long past = System.currentTimeMillis() - 172800000L;
                String date = AppUtils.formatDate(past, 0);
                AreaRecord item;
                for (AreaInfo areaInfo : areas) {
                    item = AreaRecord.create(areaInfo, date);
                    requestItems.add(item);
                }
            }
            return dataRepository.queryAreaGroups(requestItems, startLat, startLng, endLat, endLng);
        }

        @Override
        protected void onPostExecute(AreaGroupResult result) {
            fetchTask = null;
            // As in LoadPointsTask, the replay control comes back before the result is checked.
            showReplay();
            if(!result.isSuccess() || isCancelled()) return;
            groupedPoints = result.groups;
            // Replay starts by itself once the groups arrive.
            startPlay();
        }
    }

    private class PlayPointsTask extends AsyncTask<Void, ArrayList<T>, Void>{
        /**
         * The lock and the drawn flag form a handshake: the background thread waits on the lock
         * until onProgressUpdate, on the UI thread, has drawn the frame and set drawn.
         */
        private final Object lock = new Object();
        private String areaName;
        private boolean drawn;

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<T> points = new ArrayList<>();
            // Only the selected area's groups are played; with no selection or no groups the task
            // ends at once, and onPostExecute restores the current points.
            LinkedHashMap<String, ArrayList<PlaceItem>> groups = selectedArea == null ? null : groupedPoints.get(selectedArea.id);
            if(AppUtils.isEmpty(groups)) return null;// 已经没有地址更新了
            for (Map.Entry<String, ArrayList<PlaceItem>> entry : groups.entrySet()) {
                areaName = entry.getKey();
                // points is never cleared, so frames build up: groups of 2 and 3 items show 2
                // points and then all 5.
                for (PlaceItem data : entry.getValue()) {
                    T point = toMapItem(data);
                    points.add(point);
                }
                // The same list object is published every time.
                publishProgress(points);//将需要修改我们的视图
                try {
                    synchronized (lock) {
                        while (!drawn && !isCancelled()) lock.wait();
                        drawn = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(isCancelled()) break;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ArrayList<T>... values) {
            // A frame that arrives after cancel is neither drawn nor signalled; onCancelled wakes
            // the waiting thread instead.
            if(isCancelled()) return;
            // areaName still holds the key of this frame's group, because the background thread
            // blocks until the frame is drawn.
            replayText.setText(areaName);
            showPoints(values[0]);
            synchronized (lock) { drawn = true; lock.notify();}
        }

        /**
         * cancelPlay sets playTask to null right after calling cancel, which normally lets this
         * callback run the end-of-replay cleanup.
         */
        @Override
        protected void onCancelled() {
            //因为线程有可能处于等待状态，所以，我们取消的时候，我们先让他通知线程跑完
            synchronized (lock) { lock.notify();}
            // AsyncTask runs onCancelled instead of onPostExecute, so the cleanup is invoked by
            // hand with a null argument unless a newer task has already taken over.
            if(playTask == null) onPostExecute(null);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // When replay ends, the label goes back to the last-48-hours text, the button stops
            // and the selected area's current points are redrawn.
            playTask = null;
            replayText.setText(R.string.last48hours);
            playButton.stop();
            loadAreaPoints();
        }
    }

    private class AreaLoadTask extends AsyncTask<Integer, Void, ArrayList<T>> {
        /**
         * The map is captured when the task is constructed, so a later reload that replaces
         * pointsByArea does not change what this task reads.
         */
        private final HashMap<String, ArrayList<PlaceItem>> source = pointsByArea;

        @Override
        protected ArrayList<T> doInBackground(Integer... param) {
            ArrayList<T> points = new ArrayList<>();
            // selectedArea is read when the background work runs; an area with no entry yields an
            // empty list, which is still passed to showPoints.
            ArrayList<PlaceItem> filtered = source.get(selectedArea.id);
            if(filtered == null) return points;
            for (PlaceItem data : filtered) {
                T point = toMapItem(data);
                points.add(point);
            }
            return points;
        }

        @Override
        protected void onPostExecute(ArrayList<T> points) {
            areaTask = null;
            // pointsByArea is kept so loadAreaPoints can rebuild points for another area.
            // A cancelled load returns without drawing.
            if(isCancelled()) return;
            showPoints(points);
        }
    }
}
