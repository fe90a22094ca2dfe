/*
 * Set type joining java.util.Set with ImmutableCollection, adding no members.
 */
package immutable.collections;

import java.util.Set;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface ImmutableSet<E> extends Set<E>, ImmutableCollection<E>, KMappedMarker {
}
