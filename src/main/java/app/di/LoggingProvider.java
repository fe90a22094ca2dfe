/*
 * Provides the logging interface from the module. get() delegates to provideNonNull, which calls
 * provideLogging and passes the result to util.Checks.checkNotNull. get() caches nothing, so each
 * call reaches the module again.
 */
package app.di;

import com.philips.platform.appinfra.logging.LoggingInterface;

import javax.inject.Provider;

public final class LoggingProvider implements Provider<LoggingInterface> {
  private final AppInfraModule module;

  public LoggingProvider(AppInfraModule module) {
    this.module = module;
  }

  @Override
  public LoggingInterface get() {
    return provideNonNull(module);
  }

  public static LoggingProvider create(AppInfraModule module) {
    return new LoggingProvider(module);
  }

  public static LoggingInterface provideNonNull(AppInfraModule instance) {
    return util.Checks.checkNotNull(instance.provideLogging(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
