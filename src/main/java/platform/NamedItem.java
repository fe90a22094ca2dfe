/*
 * Contract for items that expose a non-null name string.
 */
package platform;

import org.jetbrains.annotations.NotNull;

public interface NamedItem {
   @NotNull
   String getName();
}
