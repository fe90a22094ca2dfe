/*
 * Builds the three filter-status entries for a cloud-connected purifier from its reported state,
 * and picks its mode menu. getFilters creates the entries on its first call. On every call it
 * reads the error code once and passes each entry, with its life value, to the inherited update
 * steps. The same list instance is returned each time, so callers see its entries change in place.
 */
package app.philips.control;

import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.FilterStatus;

import app.cloud.CloudDevice;
import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;

import java.util.ArrayList;

public class AllergenControl extends AbstractPurifier {
    private ArrayList<FilterStatus> filters;
    private FilterStatus preFilter;
    private FilterStatus activeCarbonFilter;
    private FilterStatus hepaFilter;

    public AllergenControl(CloudDevice cloudDevice, AppContext loader) {
        super(cloudDevice, loader);
    }

    /**
     * Maps "C7" straight to 2400; any other code goes through the shared life-hours lookup. Only
     * the carbon filter's "fltt2" code passes through here.
     */
    private int parseAqi(String aqi) {
        if ("C7".equals(aqi)) return 2400;
        else return DeviceDisplayHelper.getFilterLifeHours(aqi);
    }

    private void createFilters() {
        preFilter = new FilterStatus(R.string.pre_filter, 15 * 24);
        activeCarbonFilter = new FilterStatus(R.string.active_carbon_filter);
        hepaFilter = new FilterStatus(R.string.hepa_filter);
        // The list order is pre, carbon, HEPA, so the carbon entry sits at position 1 even though
        // it is fed from "fltt2" and updated last.
        filters = new ArrayList<>();
        filters.add(preFilter);
        filters.add(activeCarbonFilter);
        filters.add(hepaFilter);

    }

    @Override
    public int getModeMenuRes() {
        // Picks the pollution menu when the alias marks a market variant, and the allergen menu
        // otherwise.
        return DeviceDisplayHelper.isMarketVariant(getAlias()) ?
                R.menu.menu_philips_defualt_pollution_mode : R.menu.menu_philips_defualt_allergen_mode;
    }

     @Override
    public ArrayList<FilterStatus> getFilters() {
        if (filters == null) createFilters();
        int err = getErrorCode();

        // Filter 0
        updateFilter0(preFilter, 15 * 24, err);

        // Filter 1
        String filter1HealthStr = state.getString("fltt1");
        int filter1Health = DeviceDisplayHelper.getFilterLifeHours(filter1HealthStr);
        updateFilter1(hepaFilter, filter1Health, err);

        // Filter 2
        String filter2HealthStr = state.getString("fltt2");
        int filter2Health = parseAqi(filter2HealthStr);
        updateFilter2(activeCarbonFilter, filter2Health, err);

        // Help text is copied only once device info has loaded; until then the entries keep
        // whatever help text they already had.
        if (deviceInfo != null) {
            activeCarbonFilter.helpText = this.deviceInfo.getActivatedCarbon();
            hepaFilter.helpText = this.deviceInfo.getHepa();
        }

        return filters;
    }

    @Override
    public String getModelId() {
        return "AC2889";
    }
}
