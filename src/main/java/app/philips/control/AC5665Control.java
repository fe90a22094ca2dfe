/*
 * Reuses the AC6675 control's readings, state handling and menus. It replaces the filter list with
 * its own pre-filter and NanoProtect pair, forwards oscillation commands, and picks the mode title
 * by market variant.
 */
package app.philips.control;

import app.cloud.CloudDevice;
import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.FilterStatus;

import java.util.ArrayList;

public class AC5665Control extends AC6675Control {

    private ArrayList<FilterStatus> filters4;
    private FilterStatus preFilter4, nanoFilter2;

    public AC5665Control(CloudDevice device, AppContext context) {
        super(device, context);
    }

    /**
     * This method is private, so it does not replace the parent's createFilters. It fills only
     * filters4, which is the list this class's getFilters returns.
     */
    private void createFilters() {
        preFilter4 = new FilterStatus(R.string.pre_filter, 360);
        nanoFilter2 = new FilterStatus(R.string.Philips_FilterNanoProtect);
        filters4 = new ArrayList<>();
        filters4.add(preFilter4);
        filters4.add(nanoFilter2);
    }

    @Override
    public void setOscillationMode(final String s) {
        // Sends the given value unchanged under the key om.
        sendStringCommand("om", s);
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {
        if (filters4 == null) {
            createFilters();
        }

        int errorCode = getErrorCode();
        updateFilter0(preFilter4, 360, errorCode);

        String fl1 = state.getString("fltt1");
        // fltt1 drives the NanoProtect entry here. Its help text comes from getHepa, whereas the
        // parent uses getNanoProtectS3.
        updateFilter1(nanoFilter2, DeviceDisplayHelper.getFilterLifeHours(fl1), errorCode);

        if (deviceInfo != null) {
            nanoFilter2.helpText = deviceInfo.getHepa();
        }

        return filters4;
    }

    @Override
    public int getModeTitleRes() {
        // Market variants show the pollution mode title and all other models show the general one.
        if (DeviceDisplayHelper.isMarketVariant(getModelId())) {
            return R.string.Philips_ModePollution;
        } else {
            return R.string.Philips_ModeGeneral;
        }
    }

    @Override
    public String getAlias() {
        return "AC5665";
    }
}
