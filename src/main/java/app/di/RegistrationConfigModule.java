/*
 * Dagger module that builds the registration configuration and settings objects with their
 * no-argument constructors. The @Singleton scope lets the component keep one of each instead of
 * building a new one per injection.
 */
package app.di;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class RegistrationConfigModule {

    @Provides
    @Singleton
    public com.philips.cdp.registration.configuration.RegistrationConfig provideRegistrationConfig() {
        return new com.philips.cdp.registration.configuration.RegistrationConfig();
    }

    @Provides
    @Singleton
    public com.philips.cdp.registration.configuration.RegistrationSettings provideRegistrationSettings() {
        return new com.philips.cdp.registration.configuration.RegistrationSettings();
    }
}
