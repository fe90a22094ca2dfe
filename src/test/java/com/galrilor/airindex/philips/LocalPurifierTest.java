package com.galrilor.airindex.philips;

import static com.galrilor.airindex.philips.PurifierLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.philips.cdp.dicommclient.appliance.DICommAppliance;
import com.philips.cdp.dicommclient.networknode.NetworkNode;

import io.bravotia.philips.model.FilterStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.context.AppContextHolder;
import app.db2.NetworkNodeStore;
import app.db2.NetworkNodeStores;
import app.db2.SqliteNetworkNodeStore;
import app.discovery.ApplianceDiscoveryListener;
import app.philips.devicedisplay.AppLog;
import app.philips.control.ApplianceControl;
import app.philips.devicedisplay.DeviceHandlerFactory;
import appliance2.DeviceContextHolder;
import app.philips.control.DiComfortControl;
import appliance2.DeviceManager;
import nodeinfo.NodeInfoMapper;
import nodestatus.NodeStatusProvider;
import purifier.StandInPurifier;

@RunWith(RobolectricTestRunner.class)
public class LocalPurifierTest {
    private StandInPurifier purifier;
    private final List<DICommAppliance> found = new ArrayList<>();
    private final List<DICommAppliance> lost = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        purifier = PurifierLink.start();
    }

    @After
    public void tearDown() {
        if (purifier != null) purifier.stop();
    }

    /** The control for a purifier of this model at this machine's address, joined as DeviceManager joins it. */
    private static ApplianceControl localControl(String model) {
        DeviceContextHolder holder = new DeviceContextHolder(RuntimeEnvironment.getApplication());
        DeviceHandlerFactory factory = new DeviceHandlerFactory(new NodeInfoMapper(holder),
                new NodeStatusProvider(holder, null), new PHComponentImpl());
        NetworkNode node = new NetworkNode();
        node.setCppId("1c5f2b00a1b2c3d4");
        node.setIpAddress("127.0.0.1");
        node.setModelId(model);
        return (ApplianceControl) factory.createNode(node);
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
                lost.add(device);
            }

            @Override
            public void onDeviceUpdated(DICommAppliance device) {
            }
        });
        // As the appliance list starts it: this call starts the discovery.
        manager.stopService();
        waitFor(() -> !found.isEmpty());
        DiComfortControl control = (DiComfortControl) found.get(0);
        // The manager keeps its appliances for the whole run: read the purifier afresh.
        control.unsubscribe();
        control.subscribe();
        waitFor(control::isPowerOn);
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
        // The three writes are answered one by one: wait until the last state of each has come back.
        waitFor(() -> "2".equals(control.getFanSpeedMode()) && !control.isPowerOn()
                && "A".equals(control.getModeCodeValue()));

        assertFalse(control.isPowerOn());
        assertEquals("A", control.getModeCodeValue());
        assertEquals("0", purifier.port(1, "air").getString("pwr"));
        assertEquals("A", purifier.port(1, "air").getString("mode"));
    }

    @Test
    public void filtersAndReadingsComeFromThePorts() throws Exception {
        DiComfortControl control = discover();
        waitFor(() -> control.getFilters().get(2).lifetime > 0);

        ArrayList<FilterStatus> filters = control.getFilters();
        assertEquals(56, filters.get(0).progress);
        assertEquals(50, filters.get(1).progress);
        assertEquals(75, filters.get(2).progress);
        assertEquals("75% left", filters.get(2).text);
        assertEquals("3", control.getPrimaryReading().value);
        assertEquals("12", control.getSecondaryReading().value);
        assertEquals(control.getSecondaryReading(), control.getPreferredReading());
    }

    @Test
    public void purifierThatStopsAnsweringIsLost() throws Exception {
        DiComfortControl control = discover();
        purifier.stop();
        purifier = null;

        control.setPower("1");
        waitFor(() -> !control.isConnected());
        // The next discovery no longer finds it.
        PhilipsServiceManager.getInstance().initHandler(RuntimeEnvironment.getApplication()).stopService();
        waitFor(() -> lost.contains(control));
    }

    @Test
    public void everyLocalModelTakesPowerModeAndFanSpeed() throws Exception {
        String[] models = {"AC4373", "AC2889/10", "AC1214/10", "AC3259/10", "AC3829/10", "AC5660/10",
                "AC6675/10", "AC6608/10", "AC8685/10", "AC2729/10"};
        for (String model : models) {
            ApplianceControl control = localControl(model);
            control.setPower("0");
            control.setReserved("A");
            control.setOscillationMode("2");
            waitFor(() -> "2".equals(control.getFanSpeedMode()));
            assertFalse(model, control.isPowerOn());
            assertEquals(model, "A", control.getModeCodeValue());
            control.setPower("1");
            control.setOscillationMode("1");
            waitFor(() -> "1".equals(control.getFanSpeedMode()));
            assertTrue(model, control.isPowerOn());
        }
    }

    /** The filters' lifetimes come from the type codes the purifier reports (A3 and C7: 4800 hours). */
    @Test
    public void filterLifetimesComeFromTheirTypeCodes() throws Exception {
        for (String model : new String[] {"AC6608/10", "AC6675"}) {
            ApplianceControl control = localControl(model);
            control.subscribe();
            waitFor(() -> control.getFilters().get(0).progress > 0);
            for (FilterStatus filter : control.getFilters().subList(1, control.getFilters().size())) {
                assertEquals(model, 4800, filter.lifetime);
            }
        }
    }

    /** Debug switched on after the purifier's ports were made: a write still goes out. */
    @Test
    public void writeAfterDebugIsSwitchedOnReachesThePurifier() throws Exception {
        boolean debugEnabled = AppLog.isDebugEnabled();
        AppLog.configure(AppLog.isDebug(), false);
        try {
            ApplianceControl control = localControl("AC2889/10");
            AppLog.configure(AppLog.isDebug(), true);

            control.setPower("0");
            waitFor(() -> "0".equals(purifier.port(1, "air").optString("pwr")));
        } finally {
            AppLog.configure(AppLog.isDebug(), debugEnabled);
        }
    }

    /** A known purifier seen again with its key takes that key. */
    @Test
    public void nodeSeenAgainKeepsItsNewKey() {
        NetworkNode known = new NetworkNode();
        known.setCppId("1c5f2b00a1b2c3d4");
        NetworkNode seen = new NetworkNode();
        seen.setCppId("1c5f2b00a1b2c3d4");
        seen.setEncryptionKey("173B7E0A9A54CB3E96A70237F6974940");

        known.updateFrom(seen);
        assertEquals("173B7E0A9A54CB3E96A70237F6974940", known.getEncryptionKey());
    }

    /** A node the new store does not take keeps the old database for the next start. */
    @Test
    public void legacyNodesKeptWhenTheNewStoreFailsToSaveThem() {
        ContentValues row = new ContentValues();
        row.put("_id", 1);
        row.put("cppid", "1c5f2b00a1b2c3d4");
        row.put("last_paired", -1L);
        new SqliteNetworkNodeStore(RuntimeEnvironment.getApplication()).insert(row);
        NetworkNodeStore full = new NetworkNodeStore() {
            @Override public void close() {}
            @Override public long insert(ContentValues rowData) { return -1; }
            @Override public int deleteByCppId(String cppID) { return 0; }
            @Override public Cursor query(String selection, String[] selectionArgs) { return null; }
        };

        NetworkNodeStores.createRepository(new AppContextHolder(RuntimeEnvironment.getApplication(), full));
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("network_node.db").exists());
    }
}
