package com.galrilor.airindex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIPrivacyActivity;
import com.galrilor.airindex.activity.FIWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    @Test
    public void consentSwitchIsStoredAndPolicyOpensInTheAppLanguage() throws Exception {
        Activity host = Starts.host();
        FIPrivacyActivity.Companion.start(host);
        Activity privacy = Starts.next(host, FIPrivacyActivity.class).get();
        SwitchCompat consent = privacy.findViewById(R.id.privacy_analytics_switch_id);
        boolean agreed = !consent.isChecked();
        consent.setChecked(agreed);
        assertEquals(agreed, App.getInstance().isDataAgreed());
        assertEquals(agreed, Starts.secondStart().isDataAgreed());

        // the advertising id answer shows the ads section
        Starts.idleUntil(() -> privacy.findViewById(R.id.privacy_ads_header_id).getVisibility() == View.VISIBLE);

        privacy.findViewById(R.id.privacy_policy_id).performClick();
        Intent page = shadowOf(privacy).getNextStartedActivity();
        assertEquals(FIWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://vendor.example/app/" + App.getInstance().getLanguageTag() + "/privacy_policy.html",
                page.getStringExtra("url"));
        assertTrue(page.getBooleanExtra("force_dark", false));
    }
}
