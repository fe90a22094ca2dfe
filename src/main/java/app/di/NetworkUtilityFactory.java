/*
 * Provider that yields a NetworkModule's NetworkUtility: get delegates to the static
 * provideNetworkUtility, which calls the module's method and returns what yc.b_2.c gives back for
 * that result and a message about null returns.
 */
package app.di;

import com.philips.cdp.registration.ui.utils.NetworkUtility;

import javax.inject.Provider;

public final class NetworkUtilityFactory implements Provider<NetworkUtility> {
    private final NetworkModule networkModule;

    public NetworkUtilityFactory(NetworkModule networkModule) {
        this.networkModule = networkModule;
    }

    @Override
    public NetworkUtility get() {
        return provideNetworkUtility(networkModule);
    }

    public static NetworkUtilityFactory create(NetworkModule networkModule) {
        return new NetworkUtilityFactory(networkModule);
    }

    public static NetworkUtility provideNetworkUtility(NetworkModule instance) {
        return yc.b_2.c(instance.provideNetworkUtility(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
