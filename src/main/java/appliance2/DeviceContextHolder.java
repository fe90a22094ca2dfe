/*
 * An AppContextHolder built from a Context alone, with a null NetworkNodeStore.
 */
package appliance2;

import android.content.Context;

import app.context.AppContextHolder;

public class DeviceContextHolder extends AppContextHolder {
    public DeviceContextHolder(Context context) {
        super(context, null);
    }
}
