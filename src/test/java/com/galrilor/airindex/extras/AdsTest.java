package com.galrilor.airindex.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrilor.airindex.bean.BannerBean;
import com.galrilor.airindex.bean.PmpAd;
import com.galrilor.airindex.widget.AdWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import ads.AdManager;

/** The home page's ad place ("admob" ads in the app configuration), filled by the ad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void adPlaceShowsTheBannerUntilTheManagerIsDestroyed() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout adPlace = new FrameLayout(activity);
        adPlace.setVisibility(View.GONE);
        activity.setContentView(adPlace);

        AdManager manager = AdManager.getInstance(activity);
        manager.showAdmob(adPlace);
        assertEquals(View.VISIBLE, adPlace.getVisibility());
        View banner = adPlace.getChildAt(0);
        assertTrue(banner instanceof com.google.android.gms.ads.AdView);
        assertEquals("Ad", ((TextView) ((FrameLayout) banner).getChildAt(0)).getText().toString());

        manager.destroy();
        assertEquals(0, adPlace.getChildCount());
    }

    @Test
    public void bannerLoadsStopOnceTheManagerIsDestroyed() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout adPlace = new FrameLayout(activity);
        activity.setContentView(adPlace);

        AdManager manager = AdManager.getInstance(activity);
        manager.showBlueFocus(adPlace, null);
        // The load's answer (here a failed one) schedules the next load 15 s on.
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        Waits.until(() -> loaded.getCount() == 0);
        assertFalse(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

        manager.destroy();
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void anHtmlAdIsLoadedWhole() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String html = "<p style=\"color:#e53935\">50% off</p><a href=\"#terms\">Terms</a>";
        PmpAd ad = new PmpAd(new JSONObject().put("bid", new JSONObject().put("crid", "c-9")
                .put("adm", new JSONObject().put("h5_content", html))));

        AdWebView view = new AdWebView(activity);
        view.setAd(ad);
        // as text, not as a percent-encoded data address cut at its first '#'
        assertEquals(html, shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aCustomBannerTappedBeforeItsImageArrivesOpensNothing() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout adPlace = new FrameLayout(activity);
        activity.setContentView(adPlace);
        ArrayList<BannerBean> banners = new ArrayList<>();
        banners.add(new BannerBean(new JSONObject("{\"banner_address\":\"https://campaign.example/c-7.png\","
                + "\"campaign_id\":\"c-7\",\"duration\":5,\"action\":{\"type\":\"url\",\"address\":\"https://campaign.example/c-7\"}}")));

        AdManager manager = AdManager.getInstance(activity);
        manager.showCustom(adPlace, banners);
        adPlace.getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        manager.destroy();
    }
}
