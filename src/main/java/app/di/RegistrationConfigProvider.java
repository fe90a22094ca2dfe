package app.di;

import javax.inject.Provider;

/**
 * Provides the registration configuration through the module's provideRegistrationConfig, whose
 * result goes to util.Checks.checkNotNull.
 */
public final class RegistrationConfigProvider implements Provider<com.philips.cdp.registration.configuration.RegistrationConfig> {
  private final RegistrationConfigModule module;

  public RegistrationConfigProvider(RegistrationConfigModule module) {
    this.module = module;
  }

  @Override
  public com.philips.cdp.registration.configuration.RegistrationConfig get() {
    // Calls the module each time and caches nothing here, and the module builds a new
    // RegistrationConfig on every call. Reuse therefore depends on the component's singleton
    // scope.
    return provideNonNull(module);
  }

  public static RegistrationConfigProvider create(RegistrationConfigModule module) {
    return new RegistrationConfigProvider(module);
  }

  public static com.philips.cdp.registration.configuration.RegistrationConfig provideNonNull(RegistrationConfigModule instance) {
    return util.Checks.checkNotNull(instance.provideRegistrationConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
