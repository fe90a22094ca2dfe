/*
 * Extends AC6675Control with two filters: a pre filter on the index-0 keys and a second filter on
 * the index-1 keys. Both are created on the first getFilters call and refreshed from state on
 * every call.
 */
package app.philips.control;

import app.cloud.CloudDevice;
import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.FilterStatus;

import java.util.ArrayList;

/**
 * Purifier with a pre filter and a NanoProtect filter.
 */
public class BasicFilterPurifier extends AC6675Control {
    private FilterStatus preFilter5;
    private FilterStatus nanoFilter3;

    //! Filter list, created on first use
    private ArrayList<FilterStatus> filters5;

    public BasicFilterPurifier(CloudDevice device, AppContext loader) {
        super(device, loader);
    }

    private void createFilters() {

        // Fixed 360-hour capacity; the same number is passed again as the fallback in getFilters.
        preFilter5 = new FilterStatus(R.string.pre_filter, 360);

        nanoFilter3 = new FilterStatus(R.string.Philips_FilterNanoProtect);

        this.filters5 = new ArrayList<>();
        filters5.add(preFilter5);
        filters5.add(nanoFilter3);
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {
        if (filters5 == null) {
            createFilters();
        }

        int errorCode = getErrorCode();

        updateFilter0(preFilter5, 360, errorCode);
        String fltt1 = state.getString("fltt1");
        // The capacity derived from the "fltt1" type string is used only when "flttotal1" reports
        // less than 1.
        updateFilter1(nanoFilter3, DeviceDisplayHelper.getFilterLifeHours(fltt1), errorCode);

        // Without deviceInfo the help text is left unchanged.
        if (deviceInfo != null) {
            nanoFilter3.helpText = deviceInfo.getNanoProtectS3();
        }

        return filters5;
    }

    @Override
    public String getAlias() {
        return "AC8988";
    }
}
