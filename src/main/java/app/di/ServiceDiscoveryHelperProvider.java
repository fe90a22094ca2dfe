/*
 * Static create returns a service discovery wrapper from the module, checked by
 * util.Checks.checkNotNull, rather than a Provider.
 */
package app.di;

import javax.inject.Provider;

public abstract class ServiceDiscoveryHelperProvider implements Provider {

  public static infra.ServiceDiscoveryWrapper create(AppInfraModule module) {
    return util.Checks.checkNotNull(module.provideServiceDiscoveryHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
