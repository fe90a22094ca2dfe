package immutable.collections;

import java.util.Collection;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
* 集合接口定义
*/
public interface ImmutableCollection<E> extends Collection<E>, KMappedMarker {
}
