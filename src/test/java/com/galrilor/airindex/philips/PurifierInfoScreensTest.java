package com.galrilor.airindex.philips;

import static com.galrilor.airindex.philips.PurifierLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsAQIExplainActivity;
import com.galrilor.airindex.activity.PhilipsControlActivity;
import com.galrilor.airindex.activity.PhilipsDeviceInfoActivity;
import com.galrilor.airindex.activity.PhilipsSettingActivity;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.fragment.PhilipsControlHintFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.db.AirDatabase;
import purifier.StandInPurifier;

/** The purifier's smaller screens: the air quality guide, the device information, the connection hint. */
@RunWith(RobolectricTestRunner.class)
public class PurifierInfoScreensTest {

    @Test
    public void airQualityGuideOpensTheIndoorColoursAndGoesBack() {
        // As the control screen's explain button starts it: no extras.
        PhilipsAQIExplainActivity activity = Robolectric.buildActivity(PhilipsAQIExplainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.air_quality_explained), activity.getTitle().toString());

        activity.findViewById(R.id.lbl_indoor_colors_explained).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.indoor_colors_explained), activity.getTitle().toString());
        ExpandableListView colours = activity.findViewById(R.id.colors_list);
        assertEquals(4, colours.getExpandableListAdapter().getGroupCount());

        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.air_quality_explained), activity.getTitle().toString());
    }

    @Test
    public void infoRowOfTheSettingsScreenShowsThePurifiersAddressForCopying() throws Exception {
        StandInPurifier purifier = PurifierLink.start();
        try {
            PhilipsControlTest.knowPurifier();
            Application app = RuntimeEnvironment.getApplication();
            PhilipsSettingActivity settings = Robolectric.buildActivity(PhilipsSettingActivity.class,
                    new Intent(app, PhilipsSettingActivity.class)
                            .putExtra("id", PhilipsControlTest.DEVICE).putExtra("type", 0)).setup().get();
            settings.findViewById(R.id.philipsSetting_info_id).performClick();
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(PhilipsDeviceInfoActivity.class.getName(), intent.getComponent().getClassName());

            PhilipsDeviceInfoActivity info = Robolectric.buildActivity(PhilipsDeviceInfoActivity.class, intent).setup().get();
            assertEquals("1c:5f:2b:a1:b2:c3",
                    ((TextView) info.findViewById(R.id.philips_pair_mac_address)).getText().toString());
            assertEquals("1.0.7",
                    ((TextView) info.findViewById(R.id.philips_pair_device_version)).getText().toString());
            info.findViewById(R.id.philips_pair_mac_copy_btn).performClick();
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("1c:5f:2b:a1:b2:c3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        } finally {
            purifier.stop();
        }
    }

    @Test
    public void controlScreenOfAPurifierNotOnTheNetworkShowsTheConnectionHint() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceBean bean = new DeviceBean();
        bean.deviceId = "0a0b0c0d0e0f1011";
        bean.type = 2;
        bean.name = "Bedroom";
        bean.brandKey = "philips";
        bean.displayBrandModel = "Air purifier";
        AirDatabase.getInstance(app).addDevice(bean);
        // As the device list opens a purifier it knows (stored with its brand name).
        PhilipsControlActivity.start(app, bean.deviceId);
        PhilipsControlActivity activity = Robolectric.buildActivity(PhilipsControlActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.philips_control_container_id)
                instanceof PhilipsControlHintFragment);
        String hint = ((TextView) activity.findViewById(R.id.philips_detail_connect_id)).getText().toString();
        assertTrue(hint, hint.startsWith("Air purifier is not connected"));
    }
}
