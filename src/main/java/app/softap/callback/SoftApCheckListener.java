package app.softap.callback;

/**
 * Told whether the appliance's setup access point answered the version check; data is the
 * appliance's answer.
 */
public interface SoftApCheckListener {
    void onCheckResult(boolean result, String data);

    void onCheckError(Exception e);
}
