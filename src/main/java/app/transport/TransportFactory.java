package app.transport;

/**
 * Represents a transport factory.
 */
public interface TransportFactory {

    /**
     * Gets a class representing given type {@link T} to send it to the target server.
     *
     * @param name            Target name for the transport
     * @param payloadType     Type of the payload.
     * @param payloadEncoding Payload Content-Type
     * @param transformer     A transformer to convert payload object of type {@link T} to byte array.
     * @param <T>             Payload type.
     * @return A transport configured according to given parameters.
     */
    <T> Transport<T> create(
            String name,
            Class<T> payloadType,
            Encoding payloadEncoding,
            Transformer<T, byte[]> transformer);
}
