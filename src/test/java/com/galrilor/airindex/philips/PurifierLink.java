package com.galrilor.airindex.philips;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import purifier.StandInPurifier;

/** Test helpers: the stand-in purifier of the tests and waiting for its answers. */
public final class PurifierLink {
    private PurifierLink() {
    }

    public static StandInPurifier start() throws Exception {
        return StandInPurifier.start(new File("stubs/purifier/data.json"));
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
