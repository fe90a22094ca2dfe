package app.context;

import android.content.Context;

import app.db2.NetworkNodeStore;

/**
 * Stand-in for the purifier SDK's runtime configuration: the application context the SDK works in
 * and, when the app gives one, the store of the network nodes it keeps (else the SDK's own).
 */
public class AppContextHolder {
    private final Context context;
    private final NetworkNodeStore delegate;

    public AppContextHolder(Context context, NetworkNodeStore delegate) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.delegate = delegate;
    }

    public Context getContext() {
        return context;
    }

    public NetworkNodeStore getDelegate() {
        return delegate;
    }
}
