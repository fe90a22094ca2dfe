package app.transport;

/**
 * Transformer is responsible for transforming a given object in to bytes(byte array) to be
 * transported.
 *
 * @param <T> A generic type for represents the input payload.
 * @param <U> A generic type for the transformed payload.
 */
public interface Transformer<T, U> {
    /**
     * Transform the input object to an intermediate format.
     *
     * @param input The object to be transformed
     * @return The transformed value
     */
    U apply(T input);
}
