/*
 * Static create returns the module's REST client itself, passed through util.Checks.checkNotNull,
 * rather than a Provider instance.
 */
package app.di;

import com.philips.platform.appinfra.rest.RestInterface;

import javax.inject.Provider;

public abstract class RestClientProvider implements Provider {

  public static RestInterface create(AppInfraModule module) {
    return util.Checks.checkNotNull(module.provideRestClient(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
