/*
 * Three static accessors, each returning the result of one delegated static call, typed as
 * ImmutableMap or as r.e_2 and r.g_2; the class holds no state.
 */
package immutable.collections;

import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableList.j_2;

import org.jetbrains.annotations.NotNull;

public final class ImmutableCollectionsKt {

    @NotNull
    public static final <K, V> ImmutableMap<K, V> emptyImmutableMap() {
        return s.d_2.c.a();
    }

    @NotNull
    public static final <E> r.e_2<E> emptyImmutableList() {
        return j_2.b();
    }

    @NotNull
    public static final <E> r.g_2<E> emptyImmutableSet() {
        return t.b_2.e.a();
    }
}
