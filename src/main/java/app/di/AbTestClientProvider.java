/*
 * Supplies the A/B testing client as a javax.inject.Provider. Both get() and the static
 * provideNonNull call the module's provideAbTesting and pass the result to
 * util.Checks.checkNotNull. get() keeps no cache, so each call reaches the module again.
 */
package app.di;

import com.philips.platform.appinfra.abtestclient.ABTestClientInterface;

import javax.inject.Provider;

public final class AbTestClientProvider implements Provider<ABTestClientInterface> {
  private final AppInfraModule module;

  public AbTestClientProvider(AppInfraModule module) {
    this.module = module;
  }

  @Override
  public ABTestClientInterface get() {
    return provideNonNull(module);
  }

  public static AbTestClientProvider create(AppInfraModule module) {
    return new AbTestClientProvider(module);
  }

  public static ABTestClientInterface provideNonNull(AppInfraModule instance) {
    return util.Checks.checkNotNull(instance.provideAbTesting(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
