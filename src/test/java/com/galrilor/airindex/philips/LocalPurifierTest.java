package com.galrilor.airindex.philips;

import static com.galrilor.airindex.philips.PurifierLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.philips.cdp.dicommclient.appliance.DICommAppliance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.discovery.ApplianceDiscoveryListener;
import app.philips.control.DiComfortControl;
import appliance2.DeviceManager;
import purifier.StandInPurifier;

@RunWith(RobolectricTestRunner.class)
public class LocalPurifierTest {
    private StandInPurifier purifier;
    private final List<DICommAppliance> found = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        purifier = PurifierLink.start();
    }

    @After
    public void tearDown() {
        purifier.stop();
    }

    private DiComfortControl discover() throws InterruptedException {
        DeviceManager manager = PhilipsServiceManager.getInstance().initHandler(RuntimeEnvironment.getApplication());
        manager.setListener(new ApplianceDiscoveryListener() {
            @Override
            public void onDeviceFound(DICommAppliance device) {
                found.add(device);
            }

            @Override
            public void onDeviceLost(DICommAppliance device) {
            }

            @Override
            public void onDeviceUpdated(DICommAppliance device) {
            }
        });
        // As the appliance list starts it: this call starts the discovery.
        manager.stopService();
        waitFor(() -> !found.isEmpty());
        DiComfortControl control = (DiComfortControl) found.get(0);
        control.subscribe();
        waitFor(control::isAvailable);
        return control;
    }

    @Test
    public void discoveredPurifierTakesPowerModeAndFanSpeed() throws Exception {
        DiComfortControl control = discover();
        assertEquals("Living room", control.getName());
        assertTrue(control.isPowerOn());

        control.setPower("0");
        control.setReserved("A");
        control.setOscillationMode("2");
        waitFor(() -> "2".equals(control.getFanSpeedMode()));

        assertFalse(control.isPowerOn());
        assertEquals("A", control.getModeCodeValue());
        assertEquals("0", purifier.port(1, "air").getString("pwr"));
        assertEquals("A", purifier.port(1, "air").getString("mode"));
    }
}
