/*
 * Dagger module that exposes the services of one AppInfraInterface, given to the constructor, as
 * injectable bindings. Most methods return the matching getter of that instance, two wrap it in
 * infra helper types, and the tagging binding derives an instance for a single component. Dagger
 * scopes the bindings marked @Singleton to the component. The unmarked time, REST, service
 * discovery and helper bindings are resolved again on each request.
 */
package app.di;

import com.philips.cdp.registration.settings.RegistrationHelper;
import com.philips.platform.appinfra.AppInfraInterface;
import com.philips.platform.appinfra.abtestclient.ABTestClientInterface;
import com.philips.platform.appinfra.logging.CloudLoggingInterface;
import com.philips.platform.appinfra.logging.LoggingInterface;
import com.philips.platform.appinfra.rest.RestInterface;
import com.philips.platform.appinfra.securestorage.SecureStorageInterface;
import com.philips.platform.appinfra.servicediscovery.ServiceDiscoveryInterface;
import com.philips.platform.appinfra.tagging.AppTaggingInterface;
import com.philips.platform.appinfra.timesync.TimeInterface;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class AppInfraModule {

    /**
     * Source of every binding below, set once by the constructor.
     */
    private final AppInfraInterface appInfra;

    public AppInfraModule(AppInfraInterface appInfra) {
        this.appInfra = appInfra;
    }

    @Provides
    @Singleton
    public infra.AppInfraWrapper provideAppInfraBase() {
        return new infra.AppInfraWrapper(appInfra);
    }

    @Provides
    public TimeInterface provideTime() {
        return appInfra.getTime();
    }

    @Provides
    @Singleton
    public ABTestClientInterface provideAbTesting() {
        return appInfra.getAbTesting();
    }

    @Provides
    @Singleton
    public AppTaggingInterface provideAppTagging() {
        // Creates a tagging instance for the component "usr", stamped with the registration API
        // version, instead of returning the app-wide tagging object. The @Singleton scope keeps
        // one such instance per component.
        return appInfra.getTagging().createInstanceForComponent("usr", RegistrationHelper.getRegistrationApiVersion());
    }

    @Provides
    @Singleton
    public LoggingInterface provideLogging() {
        return appInfra.getLogging();
    }

    @Provides
    public RestInterface provideRestClient() {
        return appInfra.getRestClient();
    }

    @Provides
    @Singleton
    public SecureStorageInterface provideSecureStorage() {
        return appInfra.getSecureStorage();
    }

    @Provides
    public ServiceDiscoveryInterface provideServiceDiscovery() {
        return appInfra.getServiceDiscovery();
    }

    @Provides
    public infra.ServiceDiscoveryWrapper provideServiceDiscoveryHelper() {
        // The binding has no scope, so each request builds a new wrapper around the current
        // service discovery object.
        return new infra.ServiceDiscoveryWrapper(appInfra.getServiceDiscovery());
    }

    @Provides
    @Singleton
    public CloudLoggingInterface provideCloudLogging() {
        return appInfra.getCloudLogging();
    }
}
