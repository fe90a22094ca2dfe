/*
 * Lists named items and looks one up by a non-null key.
 */
package platform;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ItemProvider {
   @NotNull
   List<NamedItem> getItems();

   @NotNull
   NamedItem findItem(@NotNull String key);
}
