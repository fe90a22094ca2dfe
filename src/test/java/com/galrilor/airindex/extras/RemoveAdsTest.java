package com.galrilor.airindex.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIRemoveADActivity;
import com.galrilor.airindex.activity.FIUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.api.BravoTiaApiClient;
import backend.BackendServer;

/** The remove-ads screen against the stand-in backend, whose payments answer unpaid. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(new File("stubs/backend/data.json"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static String text(FIRemoveADActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePriceAndAsksForAnAccountBeforePaying() throws Exception {
        FIRemoveADActivity activity = Robolectric.buildActivity(FIRemoveADActivity.class).setup().get();
        Waits.until(() -> !text(activity, R.id.remove_ads_price_id).isEmpty());
        assertEquals("18.00", text(activity, R.id.remove_ads_price_id));
        assertEquals(activity.getString(R.string.remove_ads_status_ads), text(activity, R.id.remove_ads_status_id));

        activity.findViewById(R.id.remove_ads_pay_id).performClick();
        assertEquals(FIUserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void payingTakesNoPaymentAndAdsStay() throws Exception {
        App app = App.getInstance();
        app.setIndexConfig(BravoTiaApiClient.getInstance(app).emailLogin("reader@example.com", "clean-air"));
        FIRemoveADActivity activity = Robolectric.buildActivity(FIRemoveADActivity.class).setup().get();
        Waits.until(() -> !text(activity, R.id.remove_ads_price_id).isEmpty());

        activity.findViewById(R.id.remove_ads_pay_id).performClick();
        Waits.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.network_connection_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isNotifyEnabled());
    }

    @Test
    public void restoreNeedsAValidCode() throws Exception {
        FIRemoveADActivity activity = Robolectric.buildActivity(FIRemoveADActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.remove_ads_code_id);
        activity.findViewById(R.id.remove_ads_redeem_id).performClick();
        assertEquals(activity.getString(R.string.remove_ads_code_hint), code.getError().toString());

        code.setText("NOT-A-CODE");
        activity.findViewById(R.id.remove_ads_redeem_id).performClick();
        Waits.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This code is not valid.", ShadowToast.getTextOfLatestToast());
        assertFalse(App.getInstance().isNotifyEnabled());
    }
}
