/*
 * Holds one ItemProvider, built by PlatformFactory at class initialization, and returns it on
 * every call.
 */
package platform;

import org.jetbrains.annotations.NotNull;

public final class ProviderHolder {

   @NotNull
   private static final ItemProvider provider = PlatformFactory.create();

   @NotNull
   public static final ItemProvider getProvider() {
      return provider;
   }
}
