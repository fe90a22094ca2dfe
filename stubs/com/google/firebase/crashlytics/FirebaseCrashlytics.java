package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (a crash-reporting service, not rebuilt here): it only keeps whether
 * collection is on.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
