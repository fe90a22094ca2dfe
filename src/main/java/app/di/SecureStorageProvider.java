/*
 * Provides secure storage from the module. get() delegates to provideNonNull, which calls
 * provideSecureStorage and passes the result to util.Checks.checkNotNull. get() keeps no cache, so
 * every call asks the module again.
 */
package app.di;

import com.philips.platform.appinfra.securestorage.SecureStorageInterface;

import javax.inject.Provider;

public final class SecureStorageProvider implements Provider<SecureStorageInterface> {
  private final AppInfraModule module;

  public SecureStorageProvider(AppInfraModule module) {
    this.module = module;
  }

  @Override
  public SecureStorageInterface get() {
    return provideNonNull(module);
  }

  public static SecureStorageProvider create(AppInfraModule module) {
    return new SecureStorageProvider(module);
  }

  public static SecureStorageInterface provideNonNull(AppInfraModule instance) {
    return util.Checks.checkNotNull(instance.provideSecureStorage(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
