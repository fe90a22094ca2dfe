package immutable.collections;

import java.util.Collection;

/**
* 集合接口定义
*/
public interface ImmutableCollection<E> extends Collection<E>, ce.a_2 {
}
