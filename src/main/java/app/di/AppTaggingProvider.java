/*
 * Provides the tagging instance that the module builds for the "usr" component. get() goes through
 * provideNonNull, which calls provideAppTagging and passes the result to util.Checks.checkNotNull.
 * get() does no caching itself.
 */
package app.di;

import com.philips.platform.appinfra.tagging.AppTaggingInterface;

import javax.inject.Provider;

public final class AppTaggingProvider implements Provider<AppTaggingInterface> {
  private final AppInfraModule module;

  public AppTaggingProvider(AppInfraModule module) {
    this.module = module;
  }

  @Override
  public AppTaggingInterface get() {
    return provideNonNull(module);
  }

  public static AppTaggingProvider create(AppInfraModule module) {
    return new AppTaggingProvider(module);
  }

  public static AppTaggingInterface provideNonNull(AppInfraModule instance) {
    return util.Checks.checkNotNull(instance.provideAppTagging(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
