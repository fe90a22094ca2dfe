/*
 * Map interface whose builder() returns a mutable Map, Builder, from which build() produces an
 * ImmutableMap again.
 */
package immutable.collections;

import java.util.Map;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.markers.KMutableMap;

import org.jetbrains.annotations.NotNull;

public interface ImmutableMap<K, V> extends Map, KMappedMarker {

    @NotNull
    Builder<K, V> builder();

    interface Builder<K, V> extends Map<K, V>, KMutableMap {
        @NotNull
        ImmutableMap<K, V> build();
    }

}
