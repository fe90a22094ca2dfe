/*
 * The plainest BaseAppliance. It does nothing extra on state updates and reports itself
 * unavailable, unusable offline and without an alias.
 */
package appliance;

import app.cloud.CloudDevice;
import app.philips.devicedisplay.AppContext;

public class SimpleAppliance extends BaseAppliance {

    public SimpleAppliance(CloudDevice info, AppContext loader) {
        super(info, loader);
    }

    @Override
    protected void onStateUpdated() {
    }

    @Override
    public boolean isAvailableOffline() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public String getAlias() {
        return null;
    }
}
