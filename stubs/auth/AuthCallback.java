package auth;

/**
 * Stand-in for the purifier cloud controller's sign-on callback.
 */
public interface AuthCallback {
    void onSignOn(boolean success);
}
