/*
 * Keeps its own lazily built list of pre, carbon and HEPA filter entries and refreshes it from the
 * reported state on each getFilters call. Both life codes, "fltt1" and "fltt2", go through the
 * shared life-hours lookup with no special case. Help text comes from the nano-protect fields when
 * device info is present.
 */
package app.philips.control;

import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.FilterStatus;

import app.cloud.CloudDevice;
import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;

import java.util.ArrayList;

public class FilterControl extends AC6675Control {
    private ArrayList<FilterStatus> filters3;
    private FilterStatus preFilter3;
    private FilterStatus activeCarbonFilter;
    private FilterStatus hepaFilter;

    public FilterControl(CloudDevice cloudDevice, AppContext loader) {
        super(cloudDevice, loader);
    }

    /**
     * Runs once; later calls reuse these entries, so help text, once set, stays until it is
     * overwritten.
     */
    private void createFilters() {
        preFilter3 = new FilterStatus(R.string.pre_filter, 15 * 24);
        hepaFilter = new FilterStatus(R.string.hepa_filter);
        activeCarbonFilter = new FilterStatus(R.string.active_carbon_filter);

        filters3 = new ArrayList<>();
        filters3.add(preFilter3);
        filters3.add(activeCarbonFilter);
        filters3.add(hepaFilter);
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {
        if (filters3 == null) createFilters();

        int err = getErrorCode();

        // Filter 0
        updateFilter0(preFilter3, 15 * 24, err);

        // Filter 1
        String filter1HealthStr = state.getString("fltt1");
        int filter1Health = DeviceDisplayHelper.getFilterLifeHours(filter1HealthStr);
        // "fltt1" feeds the HEPA entry and "fltt2" the carbon entry, while the list holds carbon
        // before HEPA.
        updateFilter1(hepaFilter, filter1Health, err);

        // Filter 2
        String filter2HealthStr = state.getString("fltt2");
        int filter2Health = DeviceDisplayHelper.getFilterLifeHours(filter2HealthStr);
        updateFilter2(activeCarbonFilter, filter2Health, err);

        if (deviceInfo != null) {
            activeCarbonFilter.helpText = this.deviceInfo.getNanoProtectActiveCarbon();
            hepaFilter.helpText = this.deviceInfo.getNanoProtectProS3();
        }
        return filters3;
    }

    @Override
    public String getModelId() {
        return "AC6679";
    }
}
