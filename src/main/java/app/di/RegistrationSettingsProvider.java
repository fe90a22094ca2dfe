package app.di;

import javax.inject.Provider;

/**
 * Provides the registration settings through the module's provideRegistrationSettings, whose
 * result goes to util.Checks.checkNotNull.
 */
public final class RegistrationSettingsProvider implements Provider<com.philips.cdp.registration.configuration.RegistrationSettings> {
  private final RegistrationConfigModule module;

  public RegistrationSettingsProvider(RegistrationConfigModule module) {
    this.module = module;
  }

  @Override
  public com.philips.cdp.registration.configuration.RegistrationSettings get() {
    // This provider holds no cache, and the module constructs a new RegistrationSettings on each
    // call. A single shared instance therefore depends on the component's @Singleton scope.
    return provideNonNull(module);
  }

  public static RegistrationSettingsProvider create(RegistrationConfigModule module) {
    return new RegistrationSettingsProvider(module);
  }

  public static com.philips.cdp.registration.configuration.RegistrationSettings provideNonNull(RegistrationConfigModule instance) {
    return util.Checks.checkNotNull(instance.provideRegistrationSettings(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
