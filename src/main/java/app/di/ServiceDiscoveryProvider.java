/*
 * Static create returns the module's service discovery interface directly, after
 * util.Checks.checkNotNull, instead of building a Provider instance.
 */
package app.di;

import com.philips.platform.appinfra.servicediscovery.ServiceDiscoveryInterface;

import javax.inject.Provider;

public abstract class ServiceDiscoveryProvider implements Provider {

  public static ServiceDiscoveryInterface create(AppInfraModule module) {
    return util.Checks.checkNotNull(module.provideServiceDiscovery(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
