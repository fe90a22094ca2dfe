/*
 * Adapts one purifier model to the shared purifier display. It adds a TVOC reading next to the
 * inherited AQI and PM2.5 readings and turns the state values fltt1 and fltt2 into lifetimes for a
 * three-entry filter list. onStateUpdated refreshes all three readings and uses rddp to choose the
 * selected one. getFilters builds its list on first use and rewrites the same FilterStatus objects
 * on every later call.
 */
package app.philips.control;

import android.content.res.Resources;

import app.cloud.CloudDevice;
import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.FilterStatus;
import io.bravotia.philips.model.PHAirReading;

import java.util.ArrayList;

public class AC5660Control extends AbstractPurifier {

    /**
     * Built once in the constructor and also appended to readingList, so the values written in
     * onStateUpdated appear wherever the inherited list is shown.
     */
    private final PHAirReading airReading;
    private ArrayList<FilterStatus> filters;
    private FilterStatus preFilter, carbonFilter, hepaFilter;

    public AC5660Control(CloudDevice device, AppContext context) {
        super(device, context);
        Resources resources = context.getAppResources();
        airReading = PHAirReading.createTvocReading(resources);
        readingList.add(airReading);
    }

    private int parseFilterLife(String life) {
        return DeviceDisplayHelper.getFilterLifeHours(life);
    }

    private void createFilters() {
        preFilter = new FilterStatus(R.string.pre_filter, 360);
        carbonFilter = new FilterStatus(R.string.active_carbon_filter);
        hepaFilter = new FilterStatus(R.string.hepa_filter);
        filters = new ArrayList<>();
        filters.add(preFilter);
        filters.add(carbonFilter);
        filters.add(hepaFilter);
    }

    @Override
    public String getAlias() {
        return "AC5660";
    }

    @Override
    public boolean isDdpLevelZero() {
        // Putting the literal first makes this return false, instead of throwing, if getString
        // returns null.
        return "0".equals(state.getString("rddp"));
    }

    @Override
    public int getMenuRes() {
        return R.menu.menu_philips_microcube_preferred;
    }

    @Override
    public int getModeMenuRes() {
        if (DeviceDisplayHelper.isMarketVariant(getModelId())) {
            return R.menu.menu_philips_defualt_pollution_mode;
        } else {
            return R.menu.menu_philips_defualt_allergen_mode;
        }
    }

    @Override
    public PHAirReading getPrimaryReading() {
        return airReading;
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {
        // The filters are created on the first call and reused afterwards, so names and help text
        // set below carry over between calls.
        if (filters == null) {
            createFilters();
        }

        int errorCode = getErrorCode();
        updateFilter0(preFilter, 360, errorCode);

        String fl1 = state.getString("fltt1");
        // fltt1 feeds the HEPA entry and fltt2 the carbon entry, while the list order stays pre,
        // carbon, HEPA.
        updateFilter1(hepaFilter, DeviceDisplayHelper.getFilterLifeHours(fl1), errorCode);

        String fl2 = state.getString("fltt2");
        updateFilter2(carbonFilter, parseFilterLife(fl2), errorCode);

        // A model ID ending in /00 or /30, such as AC5660/00, relabels only the HEPA entry. Any
        // other ID sets both the HEPA and carbon labels back to their defaults.
        if (modelId.endsWith("/00") || modelId.endsWith("/30")) {
            hepaFilter.name = R.string.Philips_FilterNanoProtect;
        } else {
            hepaFilter.name = R.string.hepa_filter;
            carbonFilter.name = R.string.active_carbon_filter;
        }

        // Help text is left as it is until deviceInfo is available.
        if (deviceInfo != null) {
            carbonFilter.helpText = deviceInfo.getActivatedCarbon();
            hepaFilter.helpText = deviceInfo.getHepa();
        }

        return filters;
    }

    @Override
    public void onStateUpdated() {
        int aqi = getAqiIndex();
        primaryReading.value = DeviceDisplayHelper.formatValueOrDash(aqi);
        primaryReading.color = DeviceDisplayHelper.getAqiColor(aqi);
        primaryReading.levelTextRes = DeviceDisplayHelper.getAirQualityLabelRes(aqi);

        // The PM2.5 reading gets its own number but copies the AQI colour and label, so in this
        // method both end up showing the same level.
        secondaryReading.value = DeviceDisplayHelper.formatValueOrDash(getPm25Level());
        secondaryReading.color = primaryReading.color;
        secondaryReading.levelTextRes = primaryReading.levelTextRes;

        int tvocLevel = getTvocLevel();
        airReading.value = DeviceDisplayHelper.formatLevelOrDash(tvocLevel);
        airReading.levelTextRes = DeviceDisplayHelper.getAirLevelTextRes(tvocLevel);
        airReading.color = DeviceDisplayHelper.getVocLevelColor(tvocLevel);

        // The list is emptied first so that it ends up holding exactly the two readings that are
        // not selected.
        activeReadings.clear();
        String ddp = state.getString("rddp");
        // rddp "2" selects TVOC and "1" selects PM2.5. Any other value, including "0" or null,
        // selects AQI. For example, rddp "1" leaves AQI and TVOC as the active pair.
        if ("2".equals(ddp)) {
            selectedReading = airReading;
            activeReadings.add(primaryReading);
            activeReadings.add(secondaryReading);
        } else if ("1".equals(ddp)) {
            selectedReading = secondaryReading;
            activeReadings.add(primaryReading);
            activeReadings.add(airReading);
        } else {
            selectedReading = primaryReading;
            activeReadings.add(secondaryReading);
            activeReadings.add(airReading);
        }

        Resources resources = loader.getAppResources();
        DeviceDisplayHelper.fillPurifierAdvice(aqi, indicator, resources);
    }


    @Override
    public boolean isDdpTwo() {
        return "2".equals(state.getString("rddp"));
    }

    @Override
    public boolean isDdpOne() {
        return "1".equals(state.getString("rddp"));
    }

    @Override
    public int getLayoutRes() {
        return R.layout.philips_ap_detail_control_microcube;
    }

}
