/*
 * Receives the outcome of an HSDP login: success, or an error code and message.
 */
package user.callbacks;

public interface LoginCallback {
    void onHSDPLoginSuccess();

    void onHSDPLoginFailure(int errorCode, String errorMessage);
}
