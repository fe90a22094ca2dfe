/*
 * Default session callback that ignores results and logs failure messages for subclasses to
 * override.
 */
package app.cloud;

import app.philips.devicedisplay.AppLog;

public class CloudCallback<Result> implements CloudSession.Callback2<Result> {

    @Override
    public void onSuccess(Result result) {

    }

    @Override
    public void onFailure(String message) {
        AppLog.d("BeldeRixCloud", message);
    }
}
