/*
 * Shows a ranked list of cities built from the app's city data, with a tab strip that picks which
 * of seven value columns filters and sorts the list, and radio buttons that switch what the list
 * shows. When the view is created it reads a place list and a device list from the main activity,
 * builds one item per city, then filters and sorts them into filteredItems, which backs the
 * RankAdapter. If either activity list is missing, a background task requests both and stores the
 * results back on the activity for later views. The current sort direction lives in sortOrder, and
 * each filter button's tag records the direction its list was last put in, so a list is reversed
 * only when the two differ. onDetach cancels the task, clears the lists and the activity's copies,
 * and drops view references.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.galrilor.airindex.App;
import com.galrilor.airindex.AIMainActivity;
import com.galrilor.airindex.R;
import android.os.AsyncTask;
import com.galrilor.airindex.utils.ConfigManager;
import app.util2.BitmapUtils;
import app.util2.Log2;
import com.galrilor.airindex.utils.RankComparator;
import com.galrilor.airindex.adapter.RankAdapter;
import com.galrilor.airindex.model.CityData;
import com.galrilor.airindex.model.City;
import com.galrilor.airindex.bean.RankItem;
import com.galrilor.airindex.data.DeviceRepository;
import com.galrilor.airindex.data.RankResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/*
 * 排名页面
 */

public class AIRankFragment extends BaseFragment {

    /**
     * Tag for the tab-selection debug log.
     */
    private final static String LOG_TAG = "AIRankFragment";

    private View rootView;
    private AIMainActivity mainActivity;

    private RecyclerView listView;
    /**
     * Raw list of RankItem, one per city outside the "hongkong" region, rebuilt by loadCityRanks
     * and read only by filterItems.
     */
    private ArrayList rankItems = new ArrayList();
    private RankAdapter rankAdapter;

    /**
     * Supplies display names for rank items, so it must be set before loadCityRanks runs.
     */
    private ConfigManager configManager;
    /**
     * Non-null only while a request is pending; onPostExecute and cancelLoadTask reset it.
     */
    private RankLoadTask loadTask;

    // 最新
    private RadioButton latestButton;
    // 近一月
    private RadioButton recentMonthButton;
    // 近一年
    private RadioButton recentYearButton;
    /**
     * These share one click listener with the three filter buttons; their clicks reach
     * toggleSortOrder through it.
     */
    private RadioButton ascendingButton;
    private RadioButton descendingButton;

    // 近一月
    ArrayList firstRankList;
    // 近一年
    ArrayList secondRankList;

    /**
     * Reused by every filterItems call, which sets its type and order before each sort.
     */
    private RankComparator rankComparator;
    /**
     * Read in loadCityRanks and passed to the background rank request.
     */
    private CityData cityData;
    // 当前过滤之后的列表
    ArrayList filteredItems = new ArrayList();

    /**
     * Data type 1 to 7, one per tab at positions 0 to 6; the default 1 matches the first tab.
     */
    private int sortType = 1;

    /**
     * Starts at 1, the same value setButtonListeners puts in each filter button's tag, so no list
     * is reversed until the order changes.
     */
    private int sortOrder = 1;

    private TabSelectionListener tabListener;

    /**
     * Built in the field initialiser with this fragment, so it exists before setButtonListeners
     * uses it.
     */
    private View.OnClickListener clickListener = new RankClickListener(this);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AIMainActivity; any other activity makes this cast throw
        // ClassCastException.
        mainActivity = (AIMainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both objects are needed by onCreateView, which calls loadCityRanks, and that calls
        // configManager.getDisplayName for every city.
        this.rankComparator = new RankComparator();
        this.configManager = ConfigManager.getInstance();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rank_layout, container, false);

        //1. 初始化RecyclerView
        listView = (RecyclerView)rootView.findViewById(R.id.rank_listView_id);
        listView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(linearLayoutManager);

        //2. 初始化RadioButton
        ascendingButton = (RadioButton)rootView.findViewById(R.id.rank_ascendingBtn_id);
        descendingButton = (RadioButton)rootView.findViewById(R.id.rank_descendingBtn_id);
        latestButton = (RadioButton)rootView.findViewById(R.id.rank_latestBtn_id); // 最新
        recentMonthButton = (RadioButton)rootView.findViewById(R.id.rank_recentMontBtn_id); // 近一月
        recentYearButton = (RadioButton)rootView.findViewById(R.id.rank_recentYearBtn_id); // 近一年

        // 初始化MainActivity
        if (tabListener == null) {
            this.tabListener = new TabSelectionListener();
        }
        // Tab changes now reach applySortType; the same listener instance is registered again each
        // time the view is rebuilt.
        mainActivity.setTabSelectedListener(tabListener);
        mainActivity.hideAds();
        mainActivity.setTitle(R.string.rank_text);
        mainActivity.setFabBottomMargin(R.dimen.fab_normal_bottom);

        this.setButtonListeners(clickListener);

        // City items are built synchronously here, and a request may be started for the other two
        // lists.
        loadRankData();

        return rootView;
    }

    private void setButtonListeners(View.OnClickListener listener) {
        ascendingButton.setOnClickListener(listener);
        descendingButton.setOnClickListener(listener);
        latestButton.setOnClickListener(listener);
        // Each filter button's tag stores the order its list is in, starting at 1 to match
        // sortOrder.
        latestButton.setTag(1);
        recentMonthButton.setOnClickListener(listener);
        recentMonthButton.setTag(1);
        recentYearButton.setOnClickListener(listener);
        recentYearButton.setTag(1);
    }

    private void loadRankData() {
        // The activity may still hold lists from an earlier request; reusing them avoids another
        // load.
        this.secondRankList = mainActivity.getDeviceList();
        this.firstRankList = mainActivity.getPlaceList();
        // City items come from app data, not from these lists, so they are built whether or not
        // the lists exist.
        loadCityRanks();
        // Missing either list makes the task request both again.
        if( null == firstRankList || null == secondRankList ){
            loadTask = new RankLoadTask();
            loadTask.execute();
        }
    }

    /*
    按数据类型过滤并排序
     */
    private void filterItems(int currentTabPosition) {
        // Cleared in place rather than replaced, so the adapter keeps pointing at the same list.
        // An item is kept when its value for the chosen column is above -1; for example position 3
        // keeps items with thirdTabValue of 0 or more. Any position outside 1 to 7 leaves the list
        // empty.
        filteredItems.clear();
        switch (currentTabPosition) {
            case 1:
                for (RankItem rankItem : (ArrayList<RankItem>) rankItems) {
                    if (rankItem.firstTabValue > -1) {
                        filteredItems.add(rankItem);
                    }
                }
                break;
            case 2:
                for (RankItem rankItem : (ArrayList<RankItem>) rankItems) {
                    if (rankItem.secondTabValue > -1) {
                        filteredItems.add(rankItem);
                    }
                }
                break;
            case 3:
                for (RankItem rankItem : (ArrayList<RankItem>) rankItems) {
                    if (rankItem.thirdTabValue > -1) {
                        filteredItems.add(rankItem);
                    }
                }
                break;
            case 4:
                for (RankItem rankItem : (ArrayList<RankItem>) rankItems) {
                    if (rankItem.fourthTabValue > -1) {
                        filteredItems.add(rankItem);
                    }
                }
                break;
            case 5:
                for (RankItem rankItem : (ArrayList<RankItem>) rankItems) {
                    if (rankItem.fifthTabValue > -1) {
                        filteredItems.add(rankItem);
                    }
                }
                break;
            case 6:
                for (RankItem rankItem : (ArrayList<RankItem>) rankItems) {
                    if (rankItem.sixthTabValue > -1) {
                        filteredItems.add(rankItem);
                    }
                }
                break;
            case 7:
                for (RankItem rankItem : (ArrayList<RankItem>) rankItems) {
                    if (rankItem.seventhTabValue > -1) {
                        filteredItems.add(rankItem);
                    }
                }
                break;
            default:
                break;
        }
        // The comparator is null after onDetach, so it is rebuilt with the column type.
        if (rankComparator != null) {
            rankComparator.setType(currentTabPosition);
        } else {
            this.rankComparator = new RankComparator(currentTabPosition);
        }
        // The direction is set before sorting, so the result already follows sortOrder and needs
        // no reverse.
        this.rankComparator.setOrder(sortOrder);
        Collections.sort(filteredItems, this.rankComparator);
    }

    /*
        通过Tab选择要显示的数据类型
     */
    private void applySortType(int dataType) {
        // Stored even when nothing can be shown yet, so the next loadCityRanks filters by it.
        this.sortType = dataType;
        // filteredItems is null after onDetach and rankAdapter is null before the first load;
        // either case skips the refresh.
        if (this.filteredItems != null && this.rankAdapter != null) {
            filterItems(dataType);
            this.rankAdapter.setType(dataType);
            this.rankAdapter.notifyDataSetChanged();
        }
    }

    /* 选择要显示的数据的排列顺序 */
    final void toggleSortOrder(int newOrder) {
        // Flips the shown direction by reversing the checked button's list instead of sorting
        // again, and writes the new order into that button's tag so onFilterClicked won't reverse
        // it a second time. rankAdapter must already exist, as it does once loadCityRanks has run.
        this.sortOrder = newOrder;
        if (latestButton.isChecked() && filteredItems != null && filteredItems.size() > 0) {
            latestButton.setTag(newOrder );
            Collections.reverse(filteredItems);
        }
        if (recentMonthButton.isChecked() && firstRankList != null) {
            this.recentMonthButton.setTag( newOrder );
            Collections.reverse(this.firstRankList);
        }
        if (recentYearButton.isChecked() && this.secondRankList != null) {
            this.recentYearButton.setTag( newOrder );
            Collections.reverse(this.secondRankList);
        }
        this.rankAdapter.notifyDataSetChanged();
    }

    final void onFilterClicked(View view, ArrayList dataList) {
        // The latest-items button restores the chosen column type and reconnects the tabs; any
        // other view forces type 1 and hides the tabs.
        if (view == latestButton) {
            this.rankAdapter.setType(this.sortType);
            mainActivity.setTabSelectedListener(tabListener);
        } else {
            this.rankAdapter.setType(1);
            mainActivity.hideTabs();
        }
        if (dataList != null && dataList.size() > 0 ) {
            // The tag holds an Integer, read back through its string form. Example: tag 1 and
            // sortOrder 2 set the tag to 2 and reverse the list; a second click with sortOrder
            // still 2 leaves it unchanged. A null or empty list skips this and keeps its tag.
            if (Integer.valueOf(String.valueOf(view.getTag() )).intValue() != this.sortOrder) {
                view.setTag(this.sortOrder );
                Collections.reverse(dataList);
            }
        }
        // The adapter gets exactly the list passed in, including null.
        this.rankAdapter.setItems(dataList);
    }

    @Override
    public String getShareText() {
        return getString(R.string.aqi_rank);
    }

    @Override
    public String saveScreenshot() {
        // The floating button is hidden so it is left out of the capture, and shown again once the
        // file is written.
        mainActivity.setFabVisibility(View.GONE);

        // Make screenshot
        Bitmap pic = mainActivity.captureScreen();
        Canvas canvas = new Canvas();
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        // Append bottom image
        Bitmap backgroundPic = BitmapUtils.getShareBanner();
        // The output is as tall as the screenshot plus the banner, e.g. a 1080x1920 capture and a
        // 300-pixel banner give 1080x2220; RGB_565 has no alpha, so the black fill shows wherever
        // nothing is drawn.
        Bitmap bitmap = Bitmap.createBitmap(pic.getWidth(), pic.getHeight() + backgroundPic.getHeight(), Bitmap.Config.RGB_565);
        canvas.setBitmap(bitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(pic, 0.0f, 0.0f, paint);
        canvas.drawBitmap(backgroundPic, 0.0f, (float) pic.getHeight(), paint);

        // The file name is the current time in milliseconds with a .png suffix; the returned path
        // is what the caller receives.
        String filePath = BitmapUtils.saveBitmapToCache(bitmap, String.format("%s.png", System.currentTimeMillis()));
        // 回收bitmap
        pic.recycle();
        backgroundPic.recycle();
        bitmap.recycle();
        mainActivity.setFabVisibility(View.VISIBLE);
        return filePath;
    }

    @Override
    public String getPageName() {
        return "AIRankFragment";
    }

    /**
     * Fetches place and device ranks on a worker thread, while showing and dismissing the
     * activity's loading indicator on the main thread around the request.
     */
    private class RankLoadTask extends AsyncTask<Void, Void, RankResult> {

        private DeviceRepository deviceRepository;

        @Override
        protected void onPreExecute() {
            mainActivity.showLoading();

            this.deviceRepository = DeviceRepository.getInstance(mainActivity.getApplicationContext());
        }

        @Override
        protected RankResult doInBackground(Void... voids) {
            // Uses the cityData that loadCityRanks read before execute was called.
            return deviceRepository.requestRanks(cityData);
        }

        @Override
        protected void onPostExecute(RankResult resultData) {
            // When the request fails, the existing lists are left as they were, but the loading
            // indicator is still dismissed below.
            if (!isCancelled() && resultData.isSuccess()) {
                // 获取城市和检测站排名数据
                AIRankFragment.this.firstRankList = resultData.getPlaceList();
                AIRankFragment.this.secondRankList = resultData.getDeviceList();
                // Stored on the activity so the next view creation can reuse them without a
                // request.
                mainActivity.setPlaceList(firstRankList);
                mainActivity.setDeviceList(secondRankList );
            }
            mainActivity.dismissLoading();
            loadTask = null;
        }
    }

    private void cancelLoadTask() {
        // Only a task that has not finished and is not already cancelled is cancelled;
        // cancel(true) may interrupt the worker thread.
        if (loadTask != null && !loadTask.isCancelled() && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    @Override
    public void onDetach() {
        // The task is cancelled first so it cannot write new lists while they are being cleared
        // below.
        cancelLoadTask();
        super.onDetach();
        if (firstRankList != null) {
            firstRankList.clear();
            // Resetting the activity's copies makes the next loadRankData request fresh data.
            mainActivity.setPlaceList(null);
        }
        if (secondRankList != null) {
            secondRankList.clear();
            mainActivity.setDeviceList(null);
        }
        if (rankItems != null) {
            rankItems.clear();
        }
        if (filteredItems != null) {
            filteredItems.clear();
        }
        // Removes this fragment's click listener from all five buttons.
        setButtonListeners(null);
        if (rankAdapter != null) {
            rankAdapter.clear();
        }
        listView.setAdapter(null);
        firstRankList = null;
        secondRankList = null;
        rankItems = null;
        filteredItems = null;
        listView = null;
        ascendingButton=null;
        descendingButton=null;
        latestButton=null;
        recentMonthButton=null;
        recentYearButton=null;
        rankComparator=null;
        cityData=null;
        mainActivity = null;
        configManager = null;
    }

    /**
     * Maps tab positions 0 to 6 onto data types 1 to 7; for example position 2 calls
     * applySortType(3), which filters on thirdTabValue. Other positions do nothing.
     */
    private class TabSelectionListener implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Log2.logDebug(LOG_TAG, String.format("onTabSelected(position = %s)", tab.getPosition()));
            switch (tab.getPosition()) {
                case 0:
                    applySortType(1);
                    break;
                case 1:
                    applySortType(2);
                    break;
                case 2:
                    applySortType(3);
                    break;
                case 3:
                    applySortType(4);
                    break;
                case 4:
                    applySortType(5);
                    break;
                case 5:
                    applySortType(6);
                    break;
                case 6:
                    applySortType(7);
                    break;
                default:
                    break;
            }
        }

        /**
         * Unselecting or reselecting a tab is ignored, so tapping the current tab does not
         * re-sort.
         */
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

    private void loadCityRanks() {
        // Any exception while building is printed and swallowed, leaving rankItems partly filled
        // and the adapter unchanged.
        try {
            cityData = App.getInstance().getCityData();
            RankItem rankItem;
            if (cityData != null) {
                rankItems.clear();
                // The map is raw, so each value is cast to City.
                for (Map.Entry entry : (Set<Map.Entry>) cityData.getCities().entrySet()) {
                    City cityInfo = (City) entry.getValue();
                    // The literal is on the left, so a null region compares as unequal and that
                    // city is kept.
                    if (!"hongkong".equalsIgnoreCase(cityInfo.getRegion())) {
                        rankItem = new RankItem(cityInfo, cityInfo.getGovData());
                        rankItem.displayName = configManager.getDisplayName(rankItem.getName());
                        rankItems.add(rankItem);
                    }
                }
                // filteredItems stays the same list object and is refilled in place, so the
                // adapter is created only once and later just gets the data again and is attached
                // to the current list view.
                filterItems(sortType);
                if (rankAdapter == null) {
                    rankAdapter = new RankAdapter(filteredItems, mainActivity);
                    listView.setAdapter(rankAdapter);
                } else {
                    rankAdapter.setItems(filteredItems);
                    listView.setAdapter(rankAdapter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
