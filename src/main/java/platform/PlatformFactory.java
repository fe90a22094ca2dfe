package platform;

import android.os.Build;

import org.jetbrains.annotations.NotNull;

public final class PlatformFactory {
   // In case the app continue to run on lower version.
   // We'll use two different provider classes
   @NotNull
   public static final ItemProvider create() {
      // API 24 and up gets ItemProviderApi24, and older devices fall back to LegacyItemProvider.
      return (Build.VERSION.SDK_INT >= 24) ? new ItemProviderApi24() : new LegacyItemProvider();
   }
}
