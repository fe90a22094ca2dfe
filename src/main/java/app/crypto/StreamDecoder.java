package app.crypto;

import java.io.InputStream;

/**
 * Opens the app's protected raw resources. What protects them is not part of the source: a stream is
 * handed on as it is.
 */
public class StreamDecoder {
    private static StreamDecoder instance;

    public static synchronized StreamDecoder getInstance() {
        if (instance == null) {
            instance = new StreamDecoder();
        }
        return instance;
    }

    public InputStream decode(InputStream in) {
        return in;
    }
}
