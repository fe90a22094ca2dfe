package com.galrilor.airindex.philips;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.AccountBean;
import com.philips.cdp.dicommclient.appliance.DICommAppliance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.cloud.ApplianceManager;
import app.cloud.CloudCallback;
import app.cloud.CloudDevice;
import app.cloud.CloudSession;
import app.db.AirDatabase;
import app.discovery.ApplianceDiscoveryListener;
import appliance2.DeviceManager;
import io.bravotia.philips.model.PhilipsUser;
import purifier.StandInPurifier;

/** Test helpers: the stand-in purifier of the tests and waiting for its answers. */
public final class PurifierLink {
    private PurifierLink() {
    }

    public static StandInPurifier start() throws Exception {
        return StandInPurifier.start(new File("stubs/purifier/data.json"));
    }

    /**
     * The purifier services and the app's database live as long as the process: the services
     * start afresh and the device is forgotten, so that a purifier another test paired is new.
     */
    public static void forget(String deviceId) {
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PhilipsServiceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ApplianceManager.class, "instance", null);
        AirDatabase.getInstance(RuntimeEnvironment.getApplication()).deleteDevice(deviceId);
    }

    /**
     * As the purifier account's sign-in leaves the app (its account in App.secondaryConfig), then the
     * device cloud's login for that user. The services start afresh: they hold the App of the test that made them.
     */
    public static CloudSession signIn(String userId) throws InterruptedException {
        ReflectionHelpers.setStaticField(PhilipsServiceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudSession.class, "instance", null);
        AccountBean account = new AccountBean();
        account.userId = userId;
        App.getInstance().setSecondaryConfig(account);
        CloudSession session = PhilipsServiceManager.getInstance().getCloudSession(RuntimeEnvironment.getApplication());
        List<PhilipsUser> users = new ArrayList<>();
        session.login(new CloudCallback<PhilipsUser>() {
            @Override
            public void onSuccess(PhilipsUser user) {
                users.add(user);
            }
        });
        waitFor(() -> !users.isEmpty());
        return session;
    }

    /** As the appliance list does: starts the discovery and waits for the purifier to be found. */
    public static DICommAppliance discover() throws InterruptedException {
        List<DICommAppliance> found = new ArrayList<>();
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
        // This call starts the discovery.
        manager.stopService();
        waitFor(() -> !found.isEmpty());
        return found.get(0);
    }

    /** As the purifier list does: the device cloud's devices of the signed-in user, once they came. */
    public static ArrayList<CloudDevice> cloudDevices(CloudSession session) throws InterruptedException {
        ArrayList<CloudDevice> devices = new ArrayList<>();
        boolean[] answered = {false};
        session.listDevices(new CloudCallback<ArrayList<CloudDevice>>() {
            @Override
            public void onSuccess(ArrayList<CloudDevice> list) {
                devices.addAll(list);
                answered[0] = true;
            }
        });
        waitFor(() -> answered[0]);
        return devices;
    }

    /** Taps the home's row of the named purifier once it shows; answers the screen that the tap starts. */
    public static Intent tapHomeRow(Activity home, String name) throws InterruptedException {
        ViewGroup list = home.findViewById(R.id.home_recyclerView_id);
        ArrayList<View> rows = new ArrayList<>();
        waitFor(() -> {
            list.findViewsWithText(rows, name, View.FIND_VIEWS_WITH_TEXT);
            return !rows.isEmpty();
        });
        ((View) rows.get(0).getParent()).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds (the machine may be busy). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
