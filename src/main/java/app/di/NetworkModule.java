/*
 * Dagger module that keeps the Android Context passed to its constructor and builds a new
 * NetworkUtility from it each time provideNetworkUtility is called.
 */
package app.di;

import android.content.Context;

import com.philips.cdp.registration.ui.utils.NetworkUtility;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class NetworkModule {
    private final Context context;

    public NetworkModule(Context context) {
        this.context = context;
    }

    @Provides
    @Singleton
    public NetworkUtility provideNetworkUtility() {
        return new NetworkUtility(context);
    }
}
