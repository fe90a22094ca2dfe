package app.crypto;

/**
 * Hands out the keys that the API client signs its requests with. The app's keys are not part of
 * the source: a key is the text the caller gives, unchanged.
 */
public class KeyManager {
    private static KeyManager instance;

    public static synchronized KeyManager getInstance() {
        if (instance == null) {
            instance = new KeyManager();
        }
        return instance;
    }

    public String getKey(String key) {
        return key;
    }
}
