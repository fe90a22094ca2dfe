package resource;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

/**
 * A {@link Resource} that wraps a given (non-null) object.
 */
public class SimpleResource<T> implements Resource<T> {

  protected final T value;

  public SimpleResource(T data) {
    value = Preconditions.checkNotNull(data);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public Class<T> getResourceClass() {
    // This is the runtime class of the wrapped value, which may be a subclass of T.
    return (Class<T>) value.getClass();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final T get() {
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recycle() {
    // Do nothing.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int getSize() {
    // Reports a fixed size of 1 whatever the value holds.
    return 1;
  }
}
