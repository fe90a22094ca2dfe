/*
 * Builds and maintains the home screen's scrolling card list, which holds saved device cards
 * first, then air-quality place cards for cities and stations, and later any bulletin and advisory
 * cards that a background task adds. refreshCards rebuilds the shared cards list from the app's
 * city data and stored entries, hands it to CardAdapter, then starts a BulletinTask that works on
 * a snapshot and splices its cards back in at a computed index. Swipe-to-refresh and onCreate ask
 * the service for new data, and a broadcast receiver registered in onCreate listens for card,
 * location and device-name changes. While resumed, the fragment listens to appliance discovery,
 * subscribes appliances and renames device cards when port updates arrive. The same cards list is
 * read for share text, screenshot rendering and renaming, and mainActivity must be set in onAttach
 * before onCreate uses it.
 */
package com.galrilor.airindex.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.galrilor.airindex.App;
import com.galrilor.airindex.AICitySelectActivity;
import com.galrilor.airindex.AIMainActivity;
import com.galrilor.airindex.FIService;
import com.galrilor.airindex.R;
import android.os.AsyncTask;
import app.util2.BitmapUtils;
import com.galrilor.airindex.util.IndexTable;
import com.galrilor.airindex.util.LocationHelper;
import app.util2.Log2;
import app.util2.ViewUtils;
import com.galrilor.airindex.adapter.CardAdapter;
import com.galrilor.airindex.card.AdvisoryCard;
import com.galrilor.airindex.card.BulletinCard;
import com.galrilor.airindex.card.CardEntry;
import com.galrilor.airindex.card.CardItem2;
import com.galrilor.airindex.card.PlaceEntry;
import com.galrilor.airindex.bean.Bulletin;
import com.galrilor.airindex.model.CityData;
import com.galrilor.airindex.model.City;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.data.AppDataStore;
import app.db.Preferences;
import com.galrilor.airindex.bulletin.BulletinCache;
import com.galrilor.airindex.bulletin.BulletinItem;
import com.galrilor.airindex.bulletin.BulletinResult;
import com.galrilor.airindex.bulletin.DeviceRepository;
import io.bravotia.philips.port.AirPort;
import com.galrilor.airindex.appliance.Appliance;
import com.philips.cdp.dicommclient.discovery.DiscoveryEventListener;
import com.philips.cdp.dicommclient.discovery.DiscoveryManager;
import port.Command;
import com.philips.cdp.dicommclient.port.common.DevicePort;
import com.philips.cdp.dicommclient.port.common.DevicePortProperties;
import com.philips.cdp.dicommclient.port.common.PairingHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AIHomeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        DiscoveryEventListener {

    /**
     * One listener instance is shared by every subscribed appliance; it is created lazily on the
     * first subscription and dropped in onDestroy.
     */
    private PortUpdateListener portUpdateListener
     ;
    /**
     * Raw list mixing device cards (type 4), place cards (type 0) and cards inserted by
     * BulletinTask; positions in it are treated as adapter positions, and each change is followed
     * by a notify call on the adapter.
     */
    private ArrayList cards = new ArrayList();
    /**
     * Set while place cards are built, from the GPS-nearest station, the GPS city or the first
     * listed city; BulletinTask puts it at the top of its cards only when a bulletin is available,
     * and with no cities it keeps the value from an earlier refresh.
     */
    private AdvisoryCard advisoryCard;
    private App app;
    private BulletinTask bulletinTask;
    private CityData appState;
    private AppDataStore cardStore;
    private RecyclerView cardList;
    private CardAdapter cardAdapter;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private Preferences appSettings;
    private AIMainActivity mainActivity;
    /**
     * Created with the instance, registered on the activity in onCreate and unregistered in
     * onDestroy, so each fragment registers it exactly once.
     */
    private BroadcastReceiver cardReceiver = new CardChangeReceiver(AIHomeFragment.this);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be AIMainActivity; the reference is cached because
        // onCreate and most later methods call into the activity.
        mainActivity = (AIMainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle state) {
        // Set before super.onCreate so the fragment takes part in the options menu that
        // onCreateOptionsMenu fills.
        setHasOptionsMenu(true);
        super.onCreate(state);
        app = App.getInstance();
        appSettings = Preferences.getInstance();
        registerCardReceiver();
        // Only requests fresh data; the card list itself is built later by refreshCards.
        FIService.refreshLatest(app);
        mainActivity.setTitle(R.string.app_name);
        Log2.logDebug("Philips - AIHomeFragment", "onCreate()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.logDebug("Philips - AIHomeFragment", "onResume()");
        // Discovery runs only between onResume and onPause, so appliance subscriptions exist only
        // while the fragment is resumed.
        startDiscovery();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.logDebug("Philips - AIHomeFragment", "onPause()");
        // Expects onResume to have run first, because stopDiscovery uses the discoveryManager that
        // startDiscovery sets.
        stopDiscovery();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The swipe layout is the root view; the RecyclerView is found inside it.
        refreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.home_layout, container, false);
        refreshLayout.setOnRefreshListener(AIHomeFragment.this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        cardList = (RecyclerView) refreshLayout.findViewById(R.id.home_cityList_id);
        // Cards of different types have different heights, so the list size is not fixed.
        cardList.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        cardList.setLayoutManager(layoutManager);

        return refreshLayout;
    }

    private void registerCardReceiver() {
        IntentFilter filter = new IntentFilter();
        // A high priority places this receiver early when these actions are sent as ordered
        // broadcasts.
        filter.setPriority(999);
        filter.addAction("com.galrilor.airindex.action_card_list_change");
        filter.addAction("com.galrilor.airindex.gpsChange");
        filter.addAction("com.galrilor.airindex.DEVICE_NAME_CHANGE");
        mainActivity.registerReceiver(cardReceiver, filter);
    }

    @Override
    public void onRefresh() {
        // A swipe only asks the service for data; the spinner is turned off at the start of
        // refreshCards.
        FIService.refreshLatest(app);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.older_home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.homeMenu_search_id:
                // The search item opens city selection; every item, including this one, still
                // returns the superclass result.
                Intent intent = new Intent(mainActivity, AICitySelectActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns off the refresh spinner, rebuilds cards from current city data, creates or notifies
     * the adapter, then restarts the bulletin task. When there is no city data, only the spinner
     * is stopped and the list and task are left unchanged.
     */
    public void refreshCards() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        // onDestroy clears app, so it is fetched again here before the city data is read.
        if (app == null)
            app = App.getInstance();
        appState = app.getCityData();
        if (appState == null) return;

        rebuildCards();
        // The adapter is created on the first refresh that has city data; later refreshes reuse it
        // and only notify.
        if (cardAdapter == null) {
            cardAdapter = new CardAdapter(cards, AIHomeFragment.this);
            cardList.setAdapter(cardAdapter);
        } else {
            cardAdapter.notifyDataSetChanged();
        }

        // load bulletin
        cancelBulletinTask();
        bulletinTask = new BulletinTask();
        // A new task starts on every refresh, replacing any still running. It reads a copy of cards
        // in the background and inserts its own cards when done.
        bulletinTask.execute(new String[0]);
    }

    /**
     * Clearing first drops every card from the previous run, including inserted bulletin cards,
     * then appends devices followed by places, so device cards always come first.
     */
    private void rebuildCards() {
        cards.clear();
        ArrayList cities;
        ArrayList devices = loadDevices();
        if (devices != null && !devices.isEmpty()) {
            cards.addAll(devices);
            devices.clear();
        }

        // Besides returning place entries, loadCards may reorder them for GPS and set
        // advisoryCard.
        cities = loadCards();

        cards.addAll(cities);
        cities.clear();
    }

    /**
     * Loads stored place entries, falls back to the preset list on first launch, marks the app
     * initialized, and moves GPS cards to the front when GPS is enabled. If GPS is off or the
     * location matches no city, the advisory card is built from the first entry's city instead.
     */
    private ArrayList loadCards() {
        Preferences settings = Preferences.getInstance();
        // True only before the initialized flag is first set, so defaults can load at most on the
        // first run that finds no stored entries.
        boolean modified = !settings.isInitialized();
        ArrayList cities = loadStoredCards();
        // 是否是第一次启动
        if (modified && cities.isEmpty()) {
            cities = loadDefaultCards();
        }
        if (modified) {
            settings.setInitialized(true);
        }

        // 开启 GPS 定位功能，和 GPS 指示的城市存在
        boolean ok = settings.isGpsEnabled();
        // prioritizeLocation returns true only when the current place resolves to a known city.
        if (ok) {ok = prioritizeLocation(cities);}

        if (!ok && !cities.isEmpty()) {
            // 未使用 GPS 定位的城市时，使用首个城市生成 AdvisoryCard
            PlaceEntry entry = (PlaceEntry) cities.get(0);
            City city = appState.getCity(entry.cityName);
            advisoryCard = new AdvisoryCard(750);
            advisoryCard.update(null, city, "gov");
        }

        return cities;
    }

    // 保存在app中的cities
    private ArrayList loadStoredCards() {
        if (cardStore == null) {
            cardStore = AppDataStore.getInstance(app);
        }
        ArrayList storedCities = cardStore.getPlaceEntries();
        // 清空无效的PlaceEntry
        if (!storedCities.isEmpty()) {
            City city;
            City station;
            ArrayList cities = new ArrayList();
            for (PlaceEntry entry : (ArrayList<PlaceEntry>)storedCities) {
                city = appState.getCity(entry.cityName);
                if (city == null) { continue; }
                if (entry.isStation()) {
                    station = city.getStation(entry.stationName);
                    if (station == null) { continue; }
                    entry.setStation(station);
                } else {
                    entry.setCity(city);
                }
                cities.add(entry);
            }
            storedCities.clear();
            storedCities = cities;
        }
        return storedCities;
    }

    /**
     * Builds a gov card for each preset city name, plus an embassy card when the city has an
     * embassy that is not a US embassy, skips names without city data, and saves the result.
     * Example: presets [X, Y], where only X has such an embassy, give [X gov, X embassy, Y gov].
     * Relies on cardStore having been set by loadStoredCards, which loadCards calls first.
     */
    private ArrayList loadDefaultCards() {
        // 默认的城市卡片
        ArrayList cities = new ArrayList();
        City city;
        String[] presetCities = app.getResources().getStringArray(R.array.default_card_array);
        for (String name : presetCities) {
            city = appState.getCity(name);
            if (city == null) { continue; }
            cities.add(new PlaceEntry(city, "gov", false));
            if (city.hasEmbassy() && !city.isUsEmbassy()) {
                cities.add(new PlaceEntry(city, "embassy", false));
            }
        }
        cardStore.savePlaceEntries(cities);
        return cities;
    }

    //  ===== START ===== GPS place
    private boolean prioritizeLocation(ArrayList cities) {
        boolean result = false;
        PlaceBean locationInfo = app.getCurrentPlace();
        if (locationInfo != null) {
            City city = appState.getCity(locationInfo.name);
            if (city != null) {
                result = true;
                boolean inject;
                PlaceEntry entry;
                // GPS Card
                PlaceEntry base = new PlaceEntry(city, "gov", true);

                // GPS指示城市最近的站点卡
                entry = findNearestCard(city, locationInfo);
                if(entry != null) {
                    // Key format is city|1|station for embassy entries and city|2|station
                    // otherwise. Example: city A, source gov, station S gives "A|2|S".
                    app.nearestCardKey = String.format("%s|%s|%s",
                            entry.cityName, "embassy".equals(entry.source) ? 1 : 2, entry.stationName);
                    cities.remove(entry);
                    cities.add(0, entry);
                } else {
                    // With no enabled station, the advisory falls back to the GPS city's gov data.
                    advisoryCard = new AdvisoryCard(750);
                    advisoryCard.update(null, city, "gov");
                }

                // check embassy
                inject = city.hasEmbassy();
                if (inject && !city.isUsEmbassy()) {
                    PlaceEntry embassy = new PlaceEntry(city, "embassy", true);
                    cities.remove(embassy);
                    cities.add(0, embassy);
                }

                // The city-level key leaves the station part empty, e.g. "A|2|".
                app.locationCardKey = String.format("%s|2|", base.cityName);
                cities.remove(base);
                cities.add(0, base);
            }
        }
        return result;
    }

    /**
     * 查找城市中距离GPS最近的站点卡片
     */
    private PlaceEntry findNearestCard(City city, PlaceBean locationInfo) {
        PlaceEntry card = null;
        if(city == null || locationInfo == null) {
            return card;
        }

        ArrayList<City> stations = city.getStations();
        if(stations == null || stations.isEmpty()) {
            return card;
        }

        double userLat = locationInfo.latitude;
        double userLng = locationInfo.longitude;
        double min;
        double distance;
        // The minimum starts unset, so only an enabled station can become the result. With no
        // enabled station, no card is returned.
        City nearest = null;
        min = Double.MAX_VALUE;

        for(City station : stations) {
            if (station.isDisabled()) {continue;} // 排除被禁用的Station
            distance = LocationHelper.calculateDistance(userLat, userLng, station.latitude, station.longitude);
            if (min > distance) {
                min = distance;
                nearest = station;
            }
        }
        if (nearest == null) {
            return card;
        }
        card = new PlaceEntry();
        // The distance is stored divided by 1000, e.g. 2500 becomes 2.5.
        card.setStation(nearest, min / 1000.0d);

        // This replaces any advisory card set earlier in the same rebuild.
        advisoryCard = new AdvisoryCard(750);
        advisoryCard.update(nearest, city, null);

        return card;
    }
    //  ===== END ===== GPS place

    /**
     * 从本地app中搜索保存的所有设备
     */
    private ArrayList loadDevices() {
        if (cardStore == null) {
            cardStore = AppDataStore.getInstance(app);
        }

        ArrayList entries = cardStore.getCardEntries();
        if (entries != null && !entries.isEmpty()) {
            DeviceBean device;
            for (CardEntry entry : (ArrayList<CardEntry>) entries) {
                device = app.getDeviceById(entry.device.deviceId);
                if (device != null) {
                    entry.setDevice(device);
                }
            }
        }
        return entries;
    }

    // 获取分享的文本
    @Override
    public String getShareText() {
        // Before the first refresh with data there is no adapter, so the share text is empty.
        if (cardAdapter == null) return "";

        IndexTable indexTable = IndexTable.getInstance();
        StringBuilder sb = new StringBuilder(getString(R.string.air_index_text)).append(":");
        // land card
        CardItem2 item;
        int numberOfItems = cardAdapter.getItemCount();
        for (int ii = 0; ii < numberOfItems; ii++) {
            item = (CardItem2) cardAdapter.getItem(ii);
            // Only place cards (type 0) contribute. Each adds " title aqi level;" or, for embassy
            // sources, " title label aqi level;" after the "<air index text>:" prefix, e.g. " A 85
            // <level>;".
            if (item.cardType != 0) {
                continue;
            }

            PlaceEntry entry = (PlaceEntry) item;
            int aqi = entry.aqi;
            String title;
            // Station cards always use the station name; city cards use the English name only when
            // the app language is exactly "English".
            if (entry.isStation()) {
                title = entry.stationName;
            } else {
                if ("English".equals(app.getLanguage())) {
                    title = entry.cityNameEn;
                } else {
                    title = entry.cityName;
                }
            }

            if ("embassy".equals(entry.source)) {
                String embassy;
                if(entry.isUsEmbassy()) {
                    embassy = getString(R.string.us_embassy);
                } else {
                    embassy = getString(R.string.us_consulate);
                }
                // The level depends on the source as well as the AQI, so one AQI value can read
                // differently for gov and embassy cards.
                String level = indexTable.getIndexLevel(aqi, entry.source);

                sb.append(String.format(" %s %s %s %s;",
                        title, embassy, aqi, level));
            } else {
                String level = indexTable.getIndexLevel(aqi, entry.source);
                sb.append(String.format(" %s %s %s;",
                        title, aqi, level));
            }
        }

        return sb.toString();
    }

    /**
     * 专门为分享手机和平板卡片列表，制定加载图片方式
     */
    @Override
    public String saveScreenshot() {
        if (cardAdapter == null) return "";

        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        final boolean isTablet = ViewUtils.isTablet(getContext());
        int width;
        if (isTablet) {
            // Tablets use a fixed 960-pixel width; phones use the list's current on-screen width.
            width = 960;
        } else {
            width = cardList.getWidth();
        }
        // The height is estimated from card types and dimension resources, not measured from
        // rendered views.
        int height = computeScreenshotHeight();
        Bitmap screenShot = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(screenShot);
        canvas.drawColor(getResources().getColor(R.color.colorPrimary));
        mainActivity.toolbar.draw(canvas);
        // ViewHolder
        RecyclerView.ViewHolder landHolder = null;
        RecyclerView.ViewHolder stationHolder = null;
        RecyclerView.ViewHolder healthHolder = null;
        RecyclerView.ViewHolder advisoryHolder = null;
        RecyclerView.ViewHolder deviceHolder = null;
        // start draw
        int top = mainActivity.toolbar.getHeight();
        int dip_8 = getDimensionPixelSize(R.dimen.dip_8);
        int viewType;
        final int numberOfCards = cards.size();
        for (int ii = 0; ii < numberOfCards; ii++) {
            viewType = cardAdapter.getItemViewType(ii);
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case 0:
                    if (landHolder == null) {
                        landHolder = cardAdapter.createViewHolder(cardList, viewType);
                    }
                    holder = landHolder;
                    break;
                case 1:
                    if (stationHolder == null) {
                        stationHolder = cardAdapter.createViewHolder(cardList, viewType);
                    }
                    holder = stationHolder;
                    break;
                case 2:
                    // Types 2 and 3 get an extra dip_8 gap above them.
                    top += dip_8;
                    if (healthHolder == null) {
                        healthHolder = cardAdapter.createViewHolder(cardList, viewType);
                    }
                    holder = healthHolder;
                    break;
                case 3:
                    top += dip_8;
                    if (advisoryHolder == null) {
                        advisoryHolder = cardAdapter.createViewHolder(cardList, viewType);
                    }
                    holder = advisoryHolder;
                    break;
                case 4:
                    if (deviceHolder == null) {
                        deviceHolder = cardAdapter.createViewHolder(cardList, viewType);
                    }
                    holder = deviceHolder;
                    break;
                // Card types outside 0 to 4 are neither drawn nor given space.
                default: holder = null; break;
            }
            if (holder != null) {
                cardAdapter.onBindViewHolder(holder, ii);
                Bitmap bitmap = BitmapUtils.renderViewToBitmap(holder.itemView, width, 0);

                canvas.drawBitmap(bitmap, 0, top, paint);
                // top advances by the rendered height of the holder's view, so the next card
                // starts directly below it.
                top += holder.itemView.getHeight();
            }
        }

        paint.setColor(Color.BLACK);
        Bitmap foot = BitmapUtils.getShareBanner();
        // The footer is anchored to the bottom of the precomputed height, independent of where the
        // last card ended.
        height -= foot.getHeight();
        // When the banner is narrower than the image, a black strip first fills its full row.
        if (foot.getWidth() < width) {
            canvas.drawRect(0, height, width, height + foot.getHeight(), paint);
        }
        canvas.drawBitmap(foot, 0, height, paint);
        String imagePath = BitmapUtils.saveBitmapToCache(screenShot, String.format("%s.png", System.currentTimeMillis()));

        // Both bitmaps are recycled only after the PNG has been written and its path obtained.
        foot.recycle();
        screenShot.recycle();

        return imagePath;
    }

    /**
     * Sums a height per card. A place card that starts a run for a new city adds station, land and
     * margin heights; later place cards of the same city add only the station height. Example:
     * with land 100, centre 200 and margin 10, cards [A, A, B] add 410 + 300 + 410 = 1120. Types 1
     * and 4 add one extra land height in total, and the base includes one philips card height plus
     * the footer height.
     */
    private int computeScreenshotHeight() {
        // get dimen
        int dip_1 = getDimensionPixelSize(R.dimen.health_hint_size);
        int dip_2 = getDimensionPixelSize(R.dimen.dip_60);
        int include_height = getDimensionPixelSize(R.dimen.philips_card_height);
        int land_height = getDimensionPixelSize(R.dimen.card_top_height);
        int station_height = getDimensionPixelSize(R.dimen.card_center_height) + land_height;
        int margin_ver = getDimensionPixelSize(R.dimen.cardMarginsTop);
        int first_land_height = station_height + land_height + margin_ver;

        int height = include_height;
        String last = null;
        boolean hasRemains = false;
        CardItem2 item;
        for (Object obj : cards) {
            item = (CardItem2)obj;
            if (item.cardType == 0) {
                PlaceEntry place = (PlaceEntry) item;
                // TextUtils.equals accepts null, so the first place card compares against a null
                // last and counts as a new city.
                if (TextUtils.equals(last, place.cityName)) {
                    height += station_height;
                } else {
                    height += first_land_height;
                }
                last = place.cityName;
            } else if (item.cardType == 1) {
                height += station_height;
                hasRemains = true;
            } else if (item.cardType == 4) {
                height += include_height;
                hasRemains = true;
            } else if (item.cardType == 2) {
                height += dip_1;
            } else if (item.cardType == 3) {
                height += dip_2;
            }
        }
        if (hasRemains) {
            height += land_height;
        }

        // 加上分享图片底部的高度
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding reads the footer's size without allocating its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.share_footer, options);
        return height + options.outHeight;
    }

    @Override
    public String getPageName() {
        return "AIHomeFragment";
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        if (!isHidden) {
            // When shown again, the activity chrome is restored for the home page: FAB margin by
            // device size, title, ads, and no tabs.
            mainActivity.setFabBottomMargin(!ViewUtils.isTablet(app) ? R.dimen.fab_normal_bottom : R.dimen.fab_large_bottom);
            mainActivity.setTitle(R.string.app_name);
            mainActivity.showAds();
            mainActivity.hideTabs();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the bulletin task first so its callback won't work on cleared state, then
        // unregisters the receiver and releases the adapter before the fields are nulled.
        cancelBulletinTask();
        mainActivity.unregisterReceiver(cardReceiver);
        if (cardAdapter != null) {
            cardAdapter.release();
        }
        if(cards != null) {
            cards.clear();
        }
        refreshLayout.setOnRefreshListener(null);
        cardList.setAdapter(null);
        cardAdapter = null;
        cardList = null;
        refreshLayout = null;
        mainActivity = null;
        appSettings = null;
        cardStore = null;
        appState = null;
        app = null;
        cards = null;
        portUpdateListener = null;
        discoveryManager = null;
        super.onDestroy();
    }

    /**
     * Cancels only a task that is still running and not already cancelled; a finished task is left
     * alone because showBulletin clears the field itself.
     */
    private void cancelBulletinTask() {
        if (bulletinTask != null && !bulletinTask.isCancelled()
                && bulletinTask.getStatus() != AsyncTask.Status.FINISHED) {
            bulletinTask.cancel(true);
            bulletinTask = null;
        }
    }

    //===================== START Philips =====================
    DiscoveryManager discoveryManager;
    /**
     * Gets the manager lazily, registers for list changes, starts discovery, then subscribes
     * appliances the manager already holds right away instead of waiting for a list-change
     * callback.
     */
    private void startDiscovery() {
        if (discoveryManager == null) {
            discoveryManager = DiscoveryManager.getInstance();
        }
        discoveryManager.addDiscoveryEventListener(this);
        discoveryManager.start();

        List<Appliance> addedAppliances = discoveryManager.getAddedAppliances();
        for (Appliance appliance : addedAppliances) {
            subscribeAppliance(appliance);
        }
    }

    /**
     * Unsubscribes and disconnects every discovered appliance before removing this listener and
     * stopping discovery.
     */
    private void stopDiscovery() {
        ArrayList<Appliance> allAppliances = discoveryManager.getAllDiscoveredAppliances();
        for (Appliance appliance : allAppliances) {
            appliance.unsubscribe();
            appliance.disconnect();
        }
        discoveryManager.removeDiscoverEventListener(this);
        discoveryManager.stop();
    }

    @Override
    public void onDiscoveredAppliancesListChanged() {
        ArrayList<Appliance> allAppliances = discoveryManager.getAllDiscoveredAppliances();
        Log2.logDebug("Philips - AIHomeFragment",
                String.format("onDiscoveredAppliancesListChanged(list size = %s)", allAppliances.size()));
        for (Appliance appliance : allAppliances) {
            subscribeAppliance(appliance);
        }
    }

    /**
     * 设备是否保存在本地存储中
     */
    public boolean isApplianceStored(String applianceId) {
        if (cardStore == null) {
            cardStore = AppDataStore.getInstance(getContext());
        }
        return !TextUtils.isEmpty(applianceId) && cardStore.hasAppliance(applianceId);
    }

    /**
     * 订阅 Purifier, 或者
     * 已保存的非Purifier设备等待上线
     */
    final void subscribeAppliance(Appliance appliance) {
        Log2.logDebug("Philips - AIHomeFragment", String.format("subscribePhilipsPurifier(%s)", appliance.toString()));

        // 订阅Philips设备
        if (appliance.isPurifier()) {
            if(portUpdateListener == null) { portUpdateListener = new PortUpdateListener(); }
            appliance.setListener(portUpdateListener);
            appliance.subscribe();
        }
        // 本地已存储的设备：订阅并开始配对
        else if (isApplianceStored(appliance.getId())) {
            if(portUpdateListener == null) { portUpdateListener = new PortUpdateListener(); }
            appliance.setListener(portUpdateListener);
            appliance.subscribe();
            startPairing(appliance);
        }
    }

    // 更新device卡片名称
    private void updateDeviceName(final String applianceId, final String name) {
        if (cardAdapter == null || applianceId == null) { return; }
        // The card index is used as the adapter position, so this assumes cards and the adapter's
        // items line up one to one.
        int position = -1;
        CardItem2 entry;
        for (Object item : cards) {
            entry = (CardItem2) item;
            position++;
            if (entry.cardType == 4) {
                CardEntry deviceEntry = (CardEntry) entry;
                if (applianceId.equals(deviceEntry.applianceId)) {
                    deviceEntry.name = name;
                    RecyclerView.ViewHolder holder = cardList.findViewHolderForAdapterPosition(position);
                    if (holder != null && holder.getItemViewType() == 4) {
                        Log2.logDebug("Philips - AIHomeFragment", String.format("notifyPhilipsChanged(%s)", position));
                        cardAdapter.notifyItemChanged(position);
                    }
                    return;
                }
            }
        }
    }

    // 与设备配对
    public void startPairing(Appliance appliance) {
        // The pairing handler reports back through a listener that holds this fragment.
        new PairingHandler(new HomePairingListener(this), appliance).startPairing();
    }

    /**
     * Handles two port kinds. AirPort updates copy the appliance's name onto its card. DevicePort
     * updates with a new name rename the appliance, write it to the discovery database and the
     * card store, then update the card. An unchanged name returns before any write.
     */
    private class PortUpdateListener implements Appliance.ApplianceListener {

        @Override
        public void onPortUpdate2(Appliance appliance, Command dicommPort) {
            final Object properties = dicommPort.getPortProperties();
            // Updates without properties are ignored for both port kinds.
            if (properties == null) { return; }
            String deviceName;
            if (dicommPort instanceof AirPort) {
                deviceName = appliance.getName();
                updateDeviceName(appliance.getId(), deviceName);
            } else if (dicommPort instanceof DevicePort){

                // Assumes DevicePort properties are DevicePortProperties.
                deviceName = ((DevicePortProperties)properties).getName();
                Log2.logDebug("Philips - AIHomeFragment", String.format("DevicePort-onPortUpdate(%s , %s)", deviceName, appliance.getName()));
                if (TextUtils.equals(deviceName, appliance.getName())) { return; }

                // 更新相关信息
                appliance.setName(deviceName);
                discoveryManager.updateApplianceInDatabase(appliance);
                if(cardStore == null) { cardStore = AppDataStore.getInstance(app); }
                cardStore.updateApplianceName(deviceName, appliance.getId());
                updateDeviceName(appliance.getId(), deviceName);
            }
        }
    }
    //===================== END Philips =====================

    private class PriorityComparator implements Comparator {

        @Override
        public int compare(Object a, Object b) {
            return comparePriority((AdvisoryCard) a, (AdvisoryCard)b);
        }

        public int comparePriority(AdvisoryCard x, AdvisoryCard y) {
            return y.priority - x.priority;
        }
    }

    /**
     * onPreExecute runs on the UI thread and captures the store, a snapshot of cards and the
     * device class. doInBackground builds the result and counts skipCount from the snapshot, and
     * onPostExecute inserts the result's cards into the live list at that index.
     */
    private class BulletinTask extends AsyncTask {

        /**
         * The number of leading snapshot cards the inserted cards go after; it is written in the
         * background and read in showBulletin.
         */
        int skipCount = 0;
        private DeviceRepository bulletinStore;
        private ArrayList snapshot;
        private boolean phone;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBulletin((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBulletin((BulletinResult) result);
        }

        @Override
        protected void onPreExecute() {
            bulletinStore = DeviceRepository.getInstance(App.getInstance());
            // A copy, so the background loop is not affected by UI-thread changes to cards.
            snapshot = new ArrayList(AIHomeFragment.this.cards);
            phone = !ViewUtils.isTablet(AIHomeFragment.this.app);
        }

        protected BulletinResult loadBulletin(String... params) {
            BulletinResult result = bulletinStore.buildResult(snapshot, phone);
            // Cancellation is checked between steps; a partial result returned here is discarded
            // by showBulletin.
            if (isCancelled()) {return result;}
            ArrayList cards = result.getCards();
            // 统计首个城市之前及其所属的卡片数量
            boolean first = true;
            String cityNameEn = null;
            String cityName = null;
            // Counts cards until the first place card whose English and local names both differ
            // from the first place card's. Example: [device, A gov, A embassy, B gov] stops at B
            // with skipCount 3, so bulletin cards follow A's group. Without a stop, skipCount
            // equals the snapshot size.
            for (Object object : snapshot) {
                CardItem2 item = (CardItem2) object;
                if (item.cardType == 0) {
                    PlaceEntry entry = (PlaceEntry) item;
                    if (first) {
                        cityNameEn = entry.cityNameEn;
                        cityName = entry.cityName;
                        first = false;
                    }
                    if (!entry.cityNameEn.equals(cityNameEn) && !entry.cityName.equals(cityName)) {
                        break;
                    }
                }
                skipCount++;
            }
            Log2.logDebug("AIHomeFragment", String.format("BulletinTask(%s , %s)", cityNameEn, skipCount));

            BulletinItem bulletinItem = null;
            // The bulletin is looked up by the first place card's English name; with no place card
            // nothing is looked up and no cards are added.
            if (!TextUtils.isEmpty(cityNameEn)) {
                bulletinItem = bulletinStore.findBulletinItem(cityNameEn);
            }

            if (isCancelled()) { return result; }

            BulletinCard bulletinCard = new BulletinCard();
            // Cards are added only for an available bulletin item. The bulletin card is appended,
            // then advisory, title and text cards are each inserted at index 0, giving [text,
            // title, advisory, ..., bulletin] before sorting.
            if (bulletinItem != null && bulletinItem.isAvailable()) {
                bulletinCard.primary = bulletinItem.getLatest();
                ArrayList<Bulletin> bulletins = bulletinItem.getBulletins();
                if (bulletins != null && !bulletins.isEmpty()) {
                    bulletinCard.secondary = bulletins.get(0);
                    // When the newest bulletin is dated today it becomes primary and the next one
                    // becomes secondary. This path reads index 1, so it runs only when there are
                    // at least two bulletins.
                    long date = ViewUtils.parseDate(bulletinCard.secondary.date, 2).getTime();
                    if (DateUtils.isToday(date) && bulletins.size() > 1) {
                        bulletinCard.primary = bulletinCard.secondary;
                        bulletinCard.secondary = bulletins.get(1);
                    }
                }

                ArrayList liveAlerts = bulletinItem.getAlerts();
                String liveTitle = IndexTable.getSummaryTitle(AIHomeFragment.this.getContext(), liveAlerts);
                String liveText = IndexTable.getSummaryText(AIHomeFragment.this.getContext(), liveAlerts);
                cards.add(bulletinCard);
                if(AIHomeFragment.this.advisoryCard != null) {
                    cards.add(0, AIHomeFragment.this.advisoryCard);
                }
                // An empty summary title or text adds no card for that part.
                if (!TextUtils.isEmpty(liveTitle)) {
                    AdvisoryCard titleCard = new AdvisoryCard(750);
                    titleCard.setTitle(liveTitle);
                    cards.add(0, titleCard);
                }
                if (!TextUtils.isEmpty(liveText)) {
                    AdvisoryCard textCard = new AdvisoryCard(750);
                    textCard.setMessage(liveText);
                    cards.add(0, textCard);
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread. The field is cleared first so cancelBulletinTask sees no running
         * task. Collections.sort is stable, so cards of equal priority keep the insertion order
         * from loadBulletin.
         */
        protected void showBulletin(BulletinResult result) {
            bulletinTask = null;
            if (isCancelled()) { return; }
            if (result != null && result.isValid()) {
                ArrayList cards = result.getCards();
                // sort Alert
                Collections.sort(cards, new PriorityComparator());
                // skipCount was counted on the snapshot but indexes the live list here.
                AIHomeFragment.this.cards.addAll(skipCount, cards);
                // The last-bulletin key is saved only while cardStore is set; onDestroy clears it.
                if (AIHomeFragment.this.cardStore != null) {
                    AIHomeFragment.this.cardStore.updateLastBulletin(result.getDeviceKey());
                    BulletinCache.getInstance(AIHomeFragment.this.getContext()).save(result.getDeviceKey());
                }
            }
            // The adapter is notified even when nothing was inserted, for example after an invalid
            // result.
            if (AIHomeFragment.this.cardAdapter != null) {
                AIHomeFragment.this.cardAdapter.notifyDataSetChanged();
            }
        }
    }
}
