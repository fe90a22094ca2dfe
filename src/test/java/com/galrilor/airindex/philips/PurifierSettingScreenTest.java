package com.galrilor.airindex.philips;

import static com.galrilor.airindex.philips.PurifierLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsSettingActivity;
import com.philips.cdp.dicommclient.appliance.DICommAppliance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import purifier.StandInPurifier;

/** The settings screen of a purifier on the local network, as its control screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class PurifierSettingScreenTest {
    private StandInPurifier purifier;

    @After
    public void tearDown() {
        if (purifier != null) purifier.stop();
    }

    @Test
    public void newNameTypedOnTheSettingsScreenRenamesThePurifier() throws Exception {
        purifier = PurifierLink.start();
        DICommAppliance found = PurifierLink.discover();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhilipsSettingActivity.class)
                .putExtra("id", found.getNetworkNode().getCppId()).putExtra("type", 0);
        PhilipsSettingActivity activity = Robolectric.buildActivity(PhilipsSettingActivity.class, intent).setup().get();
        EditText name = activity.findViewById(R.id.philipsSetting_name_id);
        assertEquals("Living room", name.getText().toString());

        name.setText("Bedroom");
        shadowOf(activity).clickMenuItem(R.id.menu_done_id);

        waitFor(activity::isFinishing);
        // The screen closes as it sends the name: the purifier takes it a moment later.
        waitFor(() -> "Bedroom".equals(purifier.port(1, "device").optString("name")));
        // The device manager keeps the purifier for the whole run: give it its name back.
        appliance.Device device = (appliance.Device) found;
        device.setName("Living room");
        waitFor(() -> "Living room".equals(device.getName()));
    }
}
