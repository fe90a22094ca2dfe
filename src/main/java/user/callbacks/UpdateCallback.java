/*
 * Receives an update success, or a failure with a USR Error.
 */
package user.callbacks;

import com.philips.platform.pif.DataInterface.USR.enums.Error;

public interface UpdateCallback {
    void onUpdateSuccess();

    void onUpdateFailedWithError(Error error);
}
