/*
 * Static create returns the module's time interface, checked by util.Checks.checkNotNull, rather
 * than a Provider instance.
 */
package app.di;

import com.philips.platform.appinfra.timesync.TimeInterface;

import javax.inject.Provider;

public abstract class TimeProvider implements Provider {

  public static TimeInterface create(AppInfraModule module) {
    return util.Checks.checkNotNull(module.provideTime(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
