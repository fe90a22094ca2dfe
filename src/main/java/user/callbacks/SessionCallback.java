/*
 * Reports a session refresh result, or a forced logout.
 */
package user.callbacks;

import com.philips.platform.pif.DataInterface.USR.enums.Error;

public interface SessionCallback {
    void refreshSessionSuccess();

    void refreshSessionFailed(Error error);

    void forcedLogout();
}
