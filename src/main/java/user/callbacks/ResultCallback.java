/*
 * Receives a success signal or a failure with a USR Error.
 */
package user.callbacks;

import com.philips.platform.pif.DataInterface.USR.enums.Error;

public interface ResultCallback {
    void onSuccess();

    void onFailure(Error error);
}
