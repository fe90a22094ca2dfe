/*
 * Provider that returns the same fixed object on every get(). instance() rejects null through
 * Preconditions.checkNotNull.
 */
package di;

public final class InstanceFactory<T> implements Provider<T> {
  private final T instance;

  private static final InstanceFactory<Object> NULL_INSTANCE_FACTORY =
      new InstanceFactory<>(null);

  public static <T> Provider<T> instance(T instance) {
    return new InstanceFactory<T>(Preconditions.checkNotNull(instance, "instance cannot be null"));
  }

  private InstanceFactory(T instance) {
    this.instance = instance;
  }

  @Override
  public T get() {
    return instance;
  }
}
