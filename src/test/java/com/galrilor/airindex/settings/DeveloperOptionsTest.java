package com.galrilor.airindex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import app.db.Preferences;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIDeveloperActivity;
import com.galrilor.airindex.bean.NameCodeBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsTest {

    private static ListView open(Activity developer, int button, int list) {
        developer.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return developer.findViewById(list);
    }

    @Test
    public void backendAndRegionChosenAreSavedAndReadBackOnTheNextStart() throws Exception {
        Activity host = Starts.host();
        FIDeveloperActivity.Companion.start(host);
        Activity developer = Starts.next(host, FIDeveloperActivity.class).get();

        ListView backends = open(developer, R.id.developer_env_button, R.id.developer_env_list);
        shadowOf(backends).performItemClick(1); // CN Production
        App next = Starts.secondStart();
        assertEquals("Production", next.getBackendUrl());
        assertEquals("CN", next.getRegionCode());
        developer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        ListView regions = open(developer, R.id.developer_region_button, R.id.developer_region_list);
        int uk = -1;
        for (int i = 0; i < regions.getCount(); i++) {
            if ("United Kingdom".equals(((NameCodeBean) regions.getItemAtPosition(i)).name)) uk = i;
        }
        shadowOf(regions).performItemClick(uk);
        assertEquals("UK", Preferences.getInstance().getRegion());
        assertEquals("UK", Starts.secondStart().getDeviceUuid());

        // leaving the screen after a change offers the restart
        developer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        developer.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
