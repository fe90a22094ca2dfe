/*
 * Dagger module holding an Android Context that supplies registration objects. The app-infra and
 * helper come from getInstance calls under @Singleton, while DependencyProvider and User have no
 * scope and are built with new on each call, User from the stored context.
 */
package app.di;

import android.content.Context;

import appinfra.RegistrationAppInfra;

import com.philips.cdp.registration.User;
import com.philips.cdp.registration.settings.RegistrationHelper;

import dagger.Provides;

import dependencies.DefaultDependencyProvider;
import dependencies.DependencyProvider;

import javax.inject.Singleton;

@dagger.Module
public class RegistrationModule {
    private final Context context;

    public RegistrationModule(Context context) {
        this.context = context;
    }

    @Provides
    @Singleton
    public RegistrationAppInfra provideAppInfra() {
        return RegistrationAppInfra.getInstance();
    }

    @Provides
    @Singleton
    public RegistrationHelper provideRegistrationHelper() {
        return RegistrationHelper.getInstance();
    }

    @Provides
    public DependencyProvider provideDependencyProvider() {
        return new DefaultDependencyProvider();
    }

    @Provides
    public User provideUser() {
        return new User(context);
    }
}
