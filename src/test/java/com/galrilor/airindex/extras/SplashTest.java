package com.galrilor.airindex.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galrilor.airindex.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

/** The splash screen: the splash ad lies over the window until the ad service dismisses it. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashAdShowsOverTheWindowUntilDismissed() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ArrayList<View> ads = new ArrayList<>();
        decor.findViewsWithText(ads, "Ad", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, ads.size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ads.get(0).getParent() == null);
    }
}
