package com.galrilor.airindex.philips;

import static com.galrilor.airindex.philips.PurifierLink.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.galrilor.airindex.R;
import com.philips.cdp.dicommclient.appliance.DICommAppliance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.fragments.RenameDeviceFragment;
import purifier.StandInPurifier;

@RunWith(RobolectricTestRunner.class)
public class RenamePurifierTest {
    /** The naming step's host: it is told the chosen name. */
    public static class Host extends AppCompatActivity implements RenameDeviceFragment.RenameCallback {
        final List<String> names = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onRenamed(String name) {
            names.add(name);
        }
    }

    private StandInPurifier purifier;

    @After
    public void tearDown() {
        if (purifier != null) purifier.stop();
    }

    @Test
    public void chosenNameIsWrittenToThePurifier() throws Exception {
        purifier = PurifierLink.start();
        DICommAppliance found = PurifierLink.discover();

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        RenameDeviceFragment fragment = new RenameDeviceFragment();
        fragment.setDevice((appliance.Device) found);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        RadioGroup group = host.findViewById(R.id.philips_pair_step4_radio_group);
        group.check(group.getChildAt(1).getId());
        host.findViewById(R.id.philips_pair_step4_next_btn).performClick();

        // The name waits for the device port when it hasn't been read yet; either way it lands.
        waitFor(() -> !host.names.isEmpty());
        assertEquals("Bedroom", host.names.get(0));
        waitFor(() -> "Bedroom".equals(purifier.port(1, "device").optString("name")));
        // The device manager keeps the purifier for the whole run: give it its name back.
        appliance.Device device = (appliance.Device) found;
        device.setName("Living room");
        waitFor(() -> "Living room".equals(device.getName()));
    }
}
