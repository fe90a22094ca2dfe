package com.galrilor.airindex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galrilor.airindex.App;
import com.galrilor.airindex.MainActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.TrampolineActivity;
import com.galrilor.airindex.activity.FIAboutActivity;
import com.galrilor.airindex.activity.FIWebActivity;
import com.galrilor.airindex.bean.BannerItem;
import com.galrilor.airindex.bean.DeviceBean;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.adapter.DashboardAdapter;
import app.appliance.DeviceRegistry;
import app.db.AirDatabase;
import app.fragments.AqiMapFragment;
import app.fragments.HomeFragment2;
import app.fragments.NewsFragment;
import app.fragments.RankFragment;
import backend.BackendServer;

/** The launcher: the home pane, the drawer's panes and deep links, on the stand-in backend's data. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(new File("stubs/backend/data.json"));
        // Location granted, so the home pane comes first (else the permission pane).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherShowsTheHomePaneWithTheBackendsPlaces() throws Exception {
        MainActivity activity = launch(launcherIntent());

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("AIHomeFragment") instanceof HomeFragment2);
        ViewGroup list = activity.findViewById(R.id.home_recyclerView_id);
        ViewGroup beijing = (ViewGroup) find(list, "Beijing").getParent();
        find(beijing, "152");
        find(list, "Shanghai");
    }

    @Test
    public void aStoredMonitorsRowShowsItsReading() throws Exception {
        AirDatabase database = AirDatabase.getInstance(app);
        DeviceBean egg = new DeviceBean();
        egg.deviceId = "egg-1003";
        egg.accessKey = "key-1003";
        egg.name = "Stairs Laser Egg";
        egg.brandKey = "origins";
        egg.type = 1;
        database.saveDevice(egg);
        DeviceRegistry.getInstance(app).getDetail(egg); // as the add does
        try {
            ViewGroup list = launch(launcherIntent()).findViewById(R.id.home_recyclerView_id);
            ViewGroup row = (ViewGroup) find(list, "Stairs Laser Egg").getParent();
            find(row, "42");
            find(row, "Good");
        } finally {
            database.deleteDevice("egg-1003");
        }
    }

    @Test
    public void drawerSwitchesPanesAndOpensScreens() throws Exception {
        MainActivity activity = launch(launcherIntent());
        FragmentManager fragments = activity.getSupportFragmentManager();
        NavigationView drawer = activity.findViewById(R.id.main_navigation_id);

        drawer.getMenu().performIdentifierAction(R.id.drawer_menu_rank_id, 0);
        assertTrue(fragments.findFragmentByTag("AIRankFragment") instanceof RankFragment);
        ViewGroup rank = activity.findViewById(R.id.rank_recyclerView_id);
        // Best first by default.
        find((ViewGroup) firstRow(rank), "London");

        // The map pane opens at the last known location and shows the stations around it.
        Location beijing = new Location("gps");
        beijing.setLatitude(39.93);
        beijing.setLongitude(116.38);
        App.getInstance().setLastLocation(beijing);
        drawer.getMenu().performIdentifierAction(R.id.drawer_menu_map_id, 0);
        assertTrue(fragments.findFragmentByTag("AQIMap") instanceof AqiMapFragment);
        find(activity.findViewById(R.id.map_id), "Dongcheng", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(null, fragments.findFragmentByTag("AIRankFragment"));
        assertEquals(activity.getString(R.string.Map_Title), activity.getTitle().toString());

        // Back leads home from any other pane.
        activity.onBackPressed();
        assertTrue(fragments.findFragmentByTag("AIHomeFragment").isVisible());
        assertEquals(null, fragments.findFragmentByTag("AQIMap"));

        // The configuration's Solutions address shows the Solutions item, which opens its pane.
        until(() -> drawer.getMenu().findItem(R.id.drawer_menu_solution_id).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.drawer_menu_solution_id, 0);
        assertTrue(fragments.findFragmentByTag(NewsFragment.Companion.getTag()) instanceof NewsFragment);
        // Its feed loads before the test ends, so no answer of it reaches the next test.
        until(() -> ((ViewGroup) activity.findViewById(R.id.news_list_id)).getChildCount() > 0);

        drawer.getMenu().performIdentifierAction(R.id.drawer_menu_about_id, 0);
        assertEquals(FIAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trampolineOpensADeepLinkInTheMainScreen() throws Exception {
        String link = "vendorapp://app/rank?order=worst";
        // No main screen yet: the link starts the app, which hands it to DeepLinkHandler.
        Robolectric.buildActivity(TrampolineActivity.class, new Intent(app, TrampolineActivity.class).putExtra("URL", link)).setup();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());

        MainActivity activity = launch(start);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("AIRankFragment") instanceof RankFragment);
        find((ViewGroup) firstRow(activity.findViewById(R.id.rank_recyclerView_id)), "Dongcheng");

        // With the main screen alive the link opens in the web screen.
        Robolectric.buildActivity(TrampolineActivity.class, new Intent(app, TrampolineActivity.class).putExtra("URL", link)).setup();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(FIWebActivity.class.getName(), web.getComponent().getClassName());
    }

    @Test
    public void aMapLinkWithoutItsCentreLeavesTheHomePane() throws Exception {
        MainActivity activity = launch(launcherIntent().setData(Uri.parse("vendorapp://app/map")));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("AIHomeFragment").isVisible());
    }

    @Test
    public void recreatingTheMainScreenLeavesNoOtherPaneOverHome() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        NavigationView drawer = controller.get().findViewById(R.id.main_navigation_id);
        drawer.getMenu().performIdentifierAction(R.id.drawer_menu_rank_id, 0);

        FragmentManager fragments = controller.recreate().get().getSupportFragmentManager();
        assertTrue(fragments.findFragmentByTag("AIHomeFragment").isVisible());
        assertEquals(null, fragments.findFragmentByTag("AIRankFragment"));
    }

    @Test
    public void promotionCardsStandOnceAndAHiddenOneIsGoneAfterTheNextLoad() throws Exception {
        MainActivity activity = launch(launcherIntent());
        HomeFragment2 home = (HomeFragment2) activity.getSupportFragmentManager().findFragmentByTag("AIHomeFragment");
        RecyclerView list = activity.findViewById(R.id.home_recyclerView_id);
        find(list, "Shanghai");

        // The cards come with the first load's config; the next load (a pull to refresh) places them.
        pullToRefresh(home);
        View faq = find(list, "Read the FAQ");
        assertEquals(1, cards(list, "faq5"));
        assertEquals(1, cards(list, "lab5"));

        // "Not interested": the next load leaves the card out.
        ((View) faq.getParent()).findViewById(R.id.dashboard_promote_hide_id).performClick();
        pullToRefresh(home);
        until(() -> cards(list, "faq5") == 0);
        assertEquals(1, cards(list, "lab5"));
    }

    private static void pullToRefresh(HomeFragment2 home) throws InterruptedException {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) home.getView();
        layout.setRefreshing(true);
        home.onRefresh();
        until(() -> !layout.isRefreshing());
    }

    private static int cards(RecyclerView list, String campaign) {
        DashboardAdapter adapter = (DashboardAdapter) list.getAdapter();
        int count = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof BannerItem && campaign.equals(((BannerItem) adapter.getItem(i)).campaignId)) count++;
        }
        return count;
    }

    private static View firstRow(ViewGroup list) throws InterruptedException {
        until(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private static View find(ViewGroup root, String text) throws InterruptedException {
        return find(root, text, View.FIND_VIEWS_WITH_TEXT);
    }

    private static View find(ViewGroup root, String text, int flags) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        until(() -> {
            root.findViewsWithText(found, text, flags);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
