package com.galrilor.airindex.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIInterstitialAdActivity;
import com.galrilor.airindex.bean.FIInterstitialAd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The campaign ad screen, opened with the ad of the app configuration's "splash" entry. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    @Test
    public void showsTheAdWithItsButtonsAndOpensItsAddress() throws Exception {
        FIInterstitialAd ad = new FIInterstitialAd(new JSONObject("{\"campaign_id\":\"c-7\",\"image\":\"\","
                + "\"default_action\":{\"type\":\"url\",\"address\":\"https://campaign.example/c-7\"},"
                + "\"buttons\":[{\"type\":\"url\",\"address\":\"https://campaign.example/more\"}]}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FIInterstitialAdActivity.class).putExtra("object", ad);
        FIInterstitialAdActivity activity = Robolectric.buildActivity(FIInterstitialAdActivity.class, intent).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashAD_btn1_id).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.splashAD_btn2_id).getVisibility());

        activity.findViewById(R.id.splashAD_img_id).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://campaign.example/c-7", opened.getDataString());
        assertTrue(activity.isFinishing());
    }
}
