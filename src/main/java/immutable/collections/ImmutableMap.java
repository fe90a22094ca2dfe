package immutable.collections;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Map is extended without type arguments, so the inherited Map methods are not bound to K and V.
 */
public interface ImmutableMap<K, V> extends Map, ce.a_2 {

    @NotNull
    Builder<K, V> builder();

    interface Builder<K, V> extends Map<K, V>, ce.d_2 {
        @NotNull
        ImmutableMap<K, V> build();
    }

}
