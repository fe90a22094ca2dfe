package com.galrilor.airindex.philips;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.db.AirDatabase;
import appliance2.DeviceManager;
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
        AirDatabase.getInstance(RuntimeEnvironment.getApplication()).deleteDevice(deviceId);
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
