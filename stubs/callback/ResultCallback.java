package callback;

/**
 * Stand-in for the purifier cloud controller's result callback: a result code (0 is success) and
 * the answer's text.
 */
public interface ResultCallback {
    void onResult(int code, String result);
}
