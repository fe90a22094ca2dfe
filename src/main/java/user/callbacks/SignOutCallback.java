/*
 * Receives a sign-out success, or a failure with a USR Error.
 */
package user.callbacks;

import com.philips.platform.pif.DataInterface.USR.enums.Error;

public interface SignOutCallback {
    void onSignOutSuccess();

    void onSignOutFailure(Error error);
}
