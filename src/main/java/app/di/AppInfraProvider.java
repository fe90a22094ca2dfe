/*
 * Provides the infra.AppInfraWrapper built by the module. get() delegates to provideNonNull, which
 * calls provideAppInfraBase and passes the result to util.Checks.checkNotNull. get() keeps no
 * cache of its own.
 */
package app.di;

import javax.inject.Provider;

public final class AppInfraProvider implements Provider<infra.AppInfraWrapper> {
  private final AppInfraModule module;

  public AppInfraProvider(AppInfraModule module) {
    this.module = module;
  }

  @Override
  public infra.AppInfraWrapper get() {
    return provideNonNull(module);
  }

  public static AppInfraProvider create(AppInfraModule module) {
    return new AppInfraProvider(module);
  }

  public static infra.AppInfraWrapper provideNonNull(AppInfraModule instance) {
    return util.Checks.checkNotNull(instance.provideAppInfraBase(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
