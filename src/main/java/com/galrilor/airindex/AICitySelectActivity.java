/*
 * Lets the user pick a place from a sorted list of hot cities and provinces, either to open its
 * detail screen or, when started with the add extra, to save it as cards and close. The list and
 * its section indexer are built once from the app's city data. Typing swaps the adapter to the
 * search results and their own indexer, and clearing the text swaps it back. Taps are routed by
 * category: cities go through an organization dialog or straight to details, provinces open the
 * province screen with the same add flag, and stations open details directly. The field
 * selectedCity carries the tapped item from the click to the dialog choice that follows it.
 */
package com.galrilor.airindex;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrilor.airindex.model.City;
import com.galrilor.airindex.model.CityData;
import com.galrilor.airindex.model.SearchableCity;
import com.galrilor.airindex.adapter.CityListAdapter;
import com.galrilor.airindex.activity.FIPlaceDetailActivity;
import com.galrilor.airindex.card.PlaceEntry;
import com.galrilor.airindex.data.AppDataStore;
import com.galrilor.airindex.base.BaseActivity;
import app.util2.Log2;
import com.galrilor.airindex.base.PinyinComparator;
import com.galrilor.airindex.base.SearchHelper;
import com.galrilor.airindex.base.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;

public class AICitySelectActivity extends BaseActivity {
    private TextView searchButton;
    TextView sortKeyView;
    // 用于放listview上的内容，包括station和city
    CityListAdapter adapter;
    // 只用于索引listview，与adapter共享一致的数据源
    SectionIndexer indexer;
    /**
     * Created on the first tap that needs it and then reused; its rows report back through
     * itemClickListener.
     */
    private OrgDialog orgDialog;

    /**
     * 搜索关键字，即搜索框输入内容
     */
    EditText searchEditText;
    TextView hintView;
    // 列表显示的全部数据
    ArrayList fullList = new ArrayList<City>();

    private City selectedCity;

    private CityData cityData;
    /**
     * Searchable cities from the city data; stays null when the app has no city data, which
     * filterCities checks before scanning.
     */
    private ArrayList cities;
    private AppDataStore cardStore;
    private PinyinComparator comparator;
    /**
     * Registered only in add mode by onCreate and unregistered under the same condition in
     * onDestroy, so the two checks must stay paired.
     */
    BroadcastReceiver cardListReceiver = new CardListReceiver(this);
    /**
     * True while the adapter shows search results; it decides which indexer supplies the sort key
     * during scrolling.
     */
    boolean searching = false;
    /**
     * Read from the add extra; it turns taps into card adds instead of opening details, and it
     * skips the extra searchable-city pass in search.
     */
    private boolean addMode;
    private ListView areaList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Data has to be built before the views, because initViews hands the already-created
        // adapter to the list.
        initData();
        initViews();
        if (addMode) registerCardReceiver();
    }

    private void registerCardReceiver() {
        IntentFilter filter = new IntentFilter();
        // For ordered broadcasts, such as the one the province screen sends, a higher priority
        // means this receiver is called before lower-priority ones.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction("com.galrilor.airindex.action_card_list_change");
        registerReceiver(cardListReceiver, filter);
    }

    private void initData() {
        cityData = App.getInstance().getCityData();
        Intent intent = getIntent();
        addMode = intent.getBooleanExtra("com.galrilor.airindex.add", false);

        comparator = new PinyinComparator();
        if (cityData != null) {
            // Hot cities come first, then provinces; each group is sorted on its own, so the two
            // groups are never mixed.
            addAllSorted(cityData.hotCities);
            addAllSorted(cityData.provinces);
            cities = cityData.getSearchableCities();
        }
        // The indexer and adapter share fullList, so each section key lines up with its row.
        indexer = new SectionIndexer(fullList);
        searchHelper = new SearchHelper();
        adapter = new CityListAdapter(getApplicationContext(), fullList, indexer);
        cardStore = AppDataStore.getInstance(getApplicationContext());
    }

    /**
     * Sorts the given list in place, so the new order also holds in the city data it came from,
     * then appends it to fullList.
     */
    private void addAllSorted(ArrayList cities) {
        Collections.sort(cities, comparator);
        fullList.addAll(cities);
    }

    private void initViews() {
        setContentView(R.layout.city_seletct_layout);
        ((TextView) findViewById(R.id.citySelect_back_id)).setOnClickListener(clickListener);

        areaList = (ListView) findViewById(R.id.citySelect_areaList_id);
        sortKeyView = (TextView) findViewById(R.id.citySelect_sortKey_id);
        areaList.setAdapter(adapter);
        areaList.setOnItemClickListener(itemClickListener);
        areaList.setOnScrollListener(scrollListener);

        searchEditText = (EditText) findViewById(R.id.citySelect_editText_id);
        searchEditText.addTextChangedListener(textWatcher);

        searchButton = (TextView) findViewById(R.id.citySelect_searchBtn_id);
        searchButton.setOnClickListener(clickListener);

        // 找不到结果时显示的视图
        hintView = (TextView) findViewById(R.id.citySelect_hintView_id);
    }

    /**
     * Starts at -1, so the first onScroll call always sets the sort key.
     */
    int lastPosition = -1;
    private ArrayList matchedCities = new ArrayList<City>();
    SearchHelper searchHelper;
    /**
     * Row 0 opens the Hong Kong or government view and row 1 opens the embassy view. Any other row
     * opens nothing, but the dialog is dismissed in every case.
     */
    private void handleOrgChoice(int which) {
        switch (which) {
            case 0:
                if (selectedCity.isHongKong()) {
                    openDetails(selectedCity.name, "hongkong");
                } else {
                    openDetails(selectedCity.name, "gov");
                }
                break;

            case 1:
                openDetails(selectedCity.name, "embassy");
                break;
        }
        orgDialog.dismiss();
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Only a change of the first visible row updates the key, so there is no setText on
            // every scroll callback.
            if (lastPosition != firstVisibleItem) {
                lastPosition = firstVisibleItem;
                sortKeyView.setText(searching ? searchHelper.getSortKey(firstVisibleItem) : indexer.getSortKey(firstVisibleItem));
            }
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The same listener serves the city list and the dialog's list, so the parent's id
            // tells which one was tapped.
            switch (parent.getId()) {
                case R.id.citySelect_areaList_id:
                    onCityClicked(view, position);
                    break;

                case R.id.organizationDialog_listView_id:
                    handleOrgChoice(position);
                    break;

                default:
                    break;
            }
        }
    };
    
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Emptying the box clears the flag and restores the full list, because afterTextChanged
            // never searches on empty text.
            if (TextUtils.isEmpty(s)) {
                searching = false;
                adapter.setIndexer(indexer);
                adapter.setData(fullList);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit hides the no-results hint first; search shows it again if nothing matches.
            hintView.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(s)){
                search();
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.citySelect_back_id:
                    finish();
                    break;

                case R.id.citySelect_searchBtn_id:
                    search();
                    break;

                default:
                    break;
            }
        }
    };

    // 在本地数据中搜索输入的内容
    final void search() {
        // Each search builds a new matchedCities, so the list the adapter holds from an earlier
        // search stays intact.
        String searchFor = searchEditText.getText().toString();
        if (TextUtils.isEmpty(searchFor)) return;

        matchedCities = new ArrayList<City>();
        searchRecursive(searchFor, fullList);
        // Outside add mode the flat searchable-city list is scanned too, after the tree walk, so
        // its matches follow the tree's matches.
        if (!addMode) filterCities(searchFor);

        // With no match the adapter keeps whatever it showed before, and only the hint appears.
        if (matchedCities.size() > 0) {
            searching = true;
            searchHelper.setData(matchedCities);

            adapter.setIndexer(searchHelper);
            adapter.setData(matchedCities);
        } else {
            hintView.setVisibility(View.VISIBLE);
        }
    }

    private void filterCities(String searchFor) {
        if (TextUtils.isEmpty(searchFor) || cities == null) return;
        // 判断搜索内容为汉字还是英文
        if (searchFor.charAt(0) > 0xFE) {
            for (Object o : cities) {
                City city = (SearchableCity) o;
                if (city.name.contains(searchFor)) matchedCities.add(city);
            }
        } else {
            for (Object o : cities) {
                City city = (SearchableCity) o;
                if (city.getPinyin().toLowerCase().contains(searchFor.toLowerCase())) matchedCities.add(city);
            }
        }
    }

    /**
     * Walks the tree depth first. Hot_city entries are skipped together with their children, and
     * every other item is tested and added in visit order. The walk descends into the children of
     * every item whose category is not city.
     */
    private void searchRecursive(String searchFor, ArrayList cities) {
        if (searchFor.charAt(0) > 0xFE) {   // 搜索内容为汉字
            for (Object o : cities) {
                City item = (City) o;
                if ("hot_city".equals(item.category)) {
                    // 跳过hot_city名单
                } else {
                    if (item.name.contains(searchFor)) matchedCities.add(item);
                    if ("city".equals(item.category)) continue;
                    searchRecursive(searchFor, item.children);
                }
            }
        } else { // 搜索内容为英文字符
            for (Object o : cities) {
                City item = (City) o;
                if ("hot_city".equals(item.category)) {
                    // 跳过hot_city名单
                } else {
                    if (item.getPinyin().toLowerCase().contains(searchFor.toLowerCase()))
                        matchedCities.add(item);
                    if ("city".equals(item.category)) continue;
                    searchRecursive(searchFor, item.children);
                }
            }
        }
    }

    /**
     * Saves the tapped item in selectedCity before dispatching on its category. Hot cities and
     * cities share the organization path, and an item of any other category does nothing.
     */
    private void onCityClicked(View view, int position) {
        selectedCity = (City) adapter.getItem(position);
        if (TextUtils.equals(selectedCity.category, "hot_city")) {
            showOrgOptions(view);
        } else if (TextUtils.equals(selectedCity.category, "city")) {
            showOrgOptions(view);
        } else if (TextUtils.equals(selectedCity.category, "province")) {
            openProvince();
        } else if (TextUtils.equals(selectedCity.category, "station")) {
            openStationDetails(selectedCity);
        }
    }

    /**
     * In add mode cards are added at once. Otherwise a city with an embassy gets a dialog whose
     * rows depend on whether it is Beijing, and any other city opens the Hong Kong or government
     * view directly.
     */
    private void showOrgOptions(View view) {
        if (addMode) {
            addCardsAndFinish();
        } else if (selectedCity.hasEmbassy()) {
            if (orgDialog == null) {
                orgDialog = new OrgDialog(getApplicationContext());
            }
            if (selectedCity.isBeijing()) {
                orgDialog.show(view, R.array.beijing_org_array, itemClickListener);
            } else {
                orgDialog.show(view, R.array.other_org_array, itemClickListener);
            }
        } else {
            if (selectedCity.isHongKong()) {
                openDetails(selectedCity.name, "hongkong");
            } else {
                openDetails(selectedCity.name, "gov");
            }
        }
    }

    /**
     * Collects only cards the app does not already hold: an embassy card when the city has one,
     * plus a Hong Kong card for Hong Kong or a government card otherwise. New cards are saved to
     * the store, appended to the app's in-memory list and announced by broadcast. The screen
     * closes whether or not anything was added.
     */
    private void addCardsAndFinish() {
        ArrayList cards = new ArrayList();
        if (selectedCity.hasEmbassy() && !containsCard(selectedCity.name, "embassy")) {
            cards.add(new PlaceEntry(selectedCity.name, "embassy"));
        }
        if (selectedCity.isHongKong()) {
            if (!containsCard(selectedCity.name, "hongkong")) {
                cards.add(new PlaceEntry(selectedCity.name, "hongkong"));
            }
        } else {
            if (!containsCard(selectedCity.name, "gov")) {
                cards.add(new PlaceEntry(selectedCity.name, "gov"));
            }
        }
        if (cards.size() > 0) {
            cardStore.addCards(cards);
            App.getInstance().getCards().addAll(cards);
            // notify that the card list changed
            sendBroadcast(new Intent("com.galrilor.airindex.action_card_list_change"));
        }
        finish();
    }

    /**
     * Linear scan of the app's in-memory cards; a card matches only when both its city name and
     * its source equal the arguments.
     */
    private boolean containsCard(String cityName, String type) {
        ArrayList<PlaceEntry> cards = App.getInstance().getCards();
        for (PlaceEntry card : cards) {
            if (TextUtils.equals(card.cityName, cityName) && TextUtils.equals(card.source, type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes addMode on, so a city picked in the province screen is added as cards there rather
     * than opened.
     */
    private void openProvince() {
        Intent intent = new Intent(getApplicationContext(), AIProvinceActivity.class);
        intent.putExtra("com.galrilor.airindex.provinceName", selectedCity.name);
        intent.putExtra("com.galrilor.airindex.add", addMode);
        startActivity(intent);
    }

    /**
     * The type reaches only the debug log; the detail screen gets the selected city's id together
     * with the given name.
     */
    private void openDetails(String cityName, String type) {
        Log2.logDebug(getLocalClassName(), String.format("%s,%s", cityName, type));
        FIPlaceDetailActivity.startWithId(this, selectedCity.id, cityName);
    }

    /**
     * Stations skip the dialog and open by their own id and name.
     */
    private void openStationDetails(City stationData) {
        FIPlaceDetailActivity.startWithId(this, stationData.id, stationData.name);
    }


    @Override
    protected void onDestroy() {
        if (addMode) unregisterReceiver(cardListReceiver);
        super.onDestroy();
    }
}
