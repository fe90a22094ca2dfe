/*
 * Provides the cloud logging interface taken from the module. get() delegates to provideNonNull,
 * which calls provideCloudLogging and passes the result to util.Checks.checkNotNull. get() holds
 * no cached value, so each call reaches the module.
 */
package app.di;

import com.philips.platform.appinfra.logging.CloudLoggingInterface;

import javax.inject.Provider;

public final class CloudLoggingProvider implements Provider<CloudLoggingInterface> {
  private final AppInfraModule module;

  public CloudLoggingProvider(AppInfraModule module) {
    this.module = module;
  }

  @Override
  public CloudLoggingInterface get() {
    return provideNonNull(module);
  }

  public static CloudLoggingProvider create(AppInfraModule module) {
    return new CloudLoggingProvider(module);
  }

  public static CloudLoggingInterface provideNonNull(AppInfraModule instance) {
    return util.Checks.checkNotNull(instance.provideCloudLogging(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
