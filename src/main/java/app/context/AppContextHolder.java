/*
 * Bundles a non-null Android Context with an optional NetworkNodeStore so both can be passed as
 * one object. The store is final and may be null, and each getter returns the stored reference.
 */
package app.context;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.db2.NetworkNodeStore;

public class AppContextHolder {
    @NonNull private Context context;
    @Nullable private final NetworkNodeStore delegate;

    public AppContextHolder(@NonNull Context context, @Nullable NetworkNodeStore delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    public @NonNull Context getContext() {
        return context;
    }

    public @Nullable NetworkNodeStore getDelegate() {
        return delegate;
    }
}
