package com.galrilor.airindex.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIWebActivity;
import com.galrilor.airindex.bean.NewsItem;
import com.google.gson.Gson;
import com.obmevia.zmtfeeds.dao.ActionsDao;
import com.obmevia.zmtfeeds.dao.BaseDAO;
import com.obmevia.zmtfeeds.model.ZMTDataListItemInfo;
import com.obmevia.zmtfeeds.model.ZMTFeedsModelImpl;
import com.obmevia.zmtfeeds.model.ZMTItemBean;
import com.obmevia.zmtfeeds.model.ZMTNetResponseListener;
import com.obmevia.zmtfeeds.service.ZMTService;
import com.obmevia.zmtfeeds.util.DbUtil;

import app.ads.NewsFeedLoader;
import app.fragments.NewsFragment;
import backend.BackendServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The news pane, its loader and the feed SDK's stored ads, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(new File("stubs/backend/data.json"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds (the feed answers on other threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> titles(List<NewsItem> items) {
        List<String> titles = new ArrayList<>();
        for (NewsItem item : items) titles.add(item.title);
        return titles;
    }

    @Test
    public void newsPaneListsTheFeedAndOpensAnItem() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, NewsFragment.Companion.newInstance(), NewsFragment.Companion.getTag())
                .commitNow();
        RecyclerView list = host.findViewById(R.id.news_list_id);
        await(() -> list.getAdapter().getItemCount() >= 3);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        View first = list.getChildAt(0);
        assertEquals("Winter smog season: how to read the index",
                ((TextView) first.findViewById(R.id.news_item_title)).getText().toString());
        first.performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(FIWebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://feeds.backend.example/news/n1.html", opened.getStringExtra("url"));
    }

    @Test
    public void loaderMergesBothSourcesNewestFirstAndDropsBlockedItems() throws Exception {
        AtomicReference<List<NewsItem>> shown = new AtomicReference<>();
        NewsFeedLoader loader = new NewsFeedLoader(RuntimeEnvironment.getApplication(), new NewsFeedLoader.NewsCallback() {
            @Override
            public void replaceNews(ArrayList<NewsItem> list, boolean status, boolean hasMore) {
                shown.set(new ArrayList<>(list));
            }

            @Override
            public void appendNews(ArrayList<NewsItem> list, boolean status, boolean hasMore) {
            }
        });
        // channels and block rules first; then a refresh reads both sources of the channel
        loader.loadChannels();
        await(() -> shown.get() != null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        shown.set(null);
        loader.refresh();
        await(() -> shown.get() != null);

        // "Why indoor air needs fresh air too" is blocked by id; the ad has no time and goes last
        assertEquals(Arrays.asList(
                "Winter smog season: how to read the index",
                "Clean air zones expand in the city",
                "Pollen counts stay low this week",
                "Choosing a filter for your purifier",
                "Filters for every purifier"), titles(shown.get()));
    }

    @Test
    public void refreshWithoutNetworkShowsTheMessageAndKeepsTheList() {
        AtomicReference<Boolean> status = new AtomicReference<>();
        NewsFeedLoader loader = new NewsFeedLoader(RuntimeEnvironment.getApplication(), new NewsFeedLoader.NewsCallback() {
            @Override
            public void replaceNews(ArrayList<NewsItem> list, boolean valid, boolean hasMore) {
                status.set(valid);
            }

            @Override
            public void appendNews(ArrayList<NewsItem> list, boolean valid, boolean hasMore) {
            }
        });
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        loader.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, status.get());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_connection_fail),
                ShadowToast.getTextOfLatestToast());
    }

    /** Loads a page of the feed SDK's entries the way its list screen does; the shown ad is stored. */
    private static ArrayList<ZMTDataListItemInfo> loadEntries(Context context) throws InterruptedException {
        AtomicReference<ArrayList<ZMTDataListItemInfo>> items = new AtomicReference<>();
        new ZMTFeedsModelImpl().netDataList(context, false, 10, 1, new ArrayList<>(Arrays.asList("air")),
                new ZMTNetResponseListener<ArrayList<ZMTDataListItemInfo>>() {
                    @Override
                    public void onSuccess(ArrayList<ZMTDataListItemInfo> data) {
                        items.set(data);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                    }
                });
        await(() -> items.get() != null);
        return items.get();
    }

    private static Cursor shownAds(Context context) {
        return context.getContentResolver().query(BaseDAO.getUri(context), null, "action = ?", new String[]{"1"}, null);
    }

    @Test
    public void providerAnswersQueriesOnTheStoredAds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<ZMTDataListItemInfo> items = loadEntries(context);
        assertEquals(3, items.size());

        // the shown ad is stored, waiting for its win notices
        try (Cursor cursor = shownAds(context)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("k1:about:blank", cursor.getString(cursor.getColumnIndex("itemId")));
            assertEquals(items.get(0).getRequestId(), cursor.getString(cursor.getColumnIndex("requestId")));
            assertEquals(-1, cursor.getInt(cursor.getColumnIndex("logStatus")));
        }
    }

    @Test
    public void logServiceSendsTheStoredAdAndMarksItAccepted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        loadEntries(context);

        // the ad has no win notices left to wait for: it may be sent, and the backend accepts it
        ServiceController<ZMTService> service = Robolectric.buildService(ZMTService.class).create().startCommand(0, 1);
        await(() -> {
            try (Cursor cursor = shownAds(context)) {
                return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("logStatus")) == 999
                        && cursor.getInt(cursor.getColumnIndex("isLocked")) == 0;
            }
        });
        service.destroy();
    }

    @Test
    public void entriesWithoutAChannelReportAFailure() {
        AtomicReference<Integer> failed = new AtomicReference<>();
        new ZMTFeedsModelImpl().netDataList(RuntimeEnvironment.getApplication(), false, 10, 1, new ArrayList<>(),
                new ZMTNetResponseListener<ArrayList<ZMTDataListItemInfo>>() {
                    @Override
                    public void onSuccess(ArrayList<ZMTDataListItemInfo> data) {
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        failed.set(code);
                    }
                });
        assertEquals(Integer.valueOf(-1), failed.get());
    }

    @Test
    public void shownAdWithoutWinNoticesIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        ZMTItemBean ad = new Gson().fromJson("{\"searchKey\":\"k9\",\"clickUrl\":\"about:blank\"}", ZMTItemBean.class);
        new DbUtil().insertShowAd(context, "r9", ad);
        try (Cursor cursor = shownAds(context)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("k9:about:blank", cursor.getString(cursor.getColumnIndex("itemId")));
        }
    }

    @Test
    public void actionsGiveANewLocalId() {
        assertTrue(new ActionsDao(RuntimeEnvironment.getApplication()).getNewLocalId().startsWith("local_"));
    }
}
