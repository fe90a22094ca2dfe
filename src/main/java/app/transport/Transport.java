package app.transport;

/**
 * Transport is responsible for sending the data to the target server.
 *
 * @param <T> The payload type.
 * @see TransportFactory
 */
public interface Transport<T> {

    /**
     * Sends the data without any callback.
     *
     * @param payload payload to be send.
     */
    void send(com.google.android.datatransport.b_2<T> payload);

    /**
     * Sends the data and reports the result to the given callback.
     *
     * @param payload  payload to be send.
     * @param callback callback to be called when the task is completed.
     */
    void sendWithCallback(com.google.android.datatransport.b_2<T> payload, CompletionCallback callback);
}
