/*
 * Extends AbstractPurifier with a third, TVOC reading and three filters whose titles depend on the
 * model suffix and a Hong Kong locale. The displayed reading is chosen from "rddp" instead of
 * "ddp", and onStateUpdated always leaves two entries in activeReadings. The fan speed is sent on
 * its own as "om", and manual mode means any speed other than "a". The filters are created on the
 * first getFilters call; names and help texts are reapplied on every call.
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

/**
 * Purifier with an additional TVOC reading and three filters.
 */
public class MicrocubePurifier extends AbstractPurifier {

    private FilterStatus preFilter;

    //! HEPA or nanoprotect filter, as the case may be
    private FilterStatus hepaFilter;

    //! And we also have the active carbon filter
    private FilterStatus carbonFilter;

    //! We also create auxiliary collections once
    private ArrayList<FilterStatus> filters;
    /**
     * Read once in the constructor; a locale change after construction is not picked up.
     */
    private boolean hongKong;

    /**
     * Added to readingList as its third entry, after primary and secondary.
     */
    private final PHAirReading reading;

    public MicrocubePurifier(CloudDevice device, AppContext loader) {
        super(device, loader);
        reading = PHAirReading.createTvocReading(loader.getAppResources());
        readingList.add(reading);

        // Hong Kong locale gets its own NanoProtect filter title
        hongKong = "HK".equals(loader.getLocale().getCountry());
    }

    private void initFilters() {
        preFilter = new FilterStatus(R.string.pre_filter, 360);

        hepaFilter = new FilterStatus(R.string.hepa_filter);

        carbonFilter = new FilterStatus(R.string.active_carbon_filter);

        filters = new ArrayList<>();
        filters.add(preFilter);
        filters.add(carbonFilter);
        filters.add(hepaFilter);
    }

    @Override
    public boolean isDdpLevelZero() {
        // Reads "rddp", the key onStateUpdated uses here.
        return "0".equals(state.getString("rddp"));
    }

    @Override
    public int getPreferredMenuRes() {
        return R.menu.menu_philips_microcube_preferred;
    }

    @Override
    public void setOscillationMode(String s) {
        // Sends only "om"; unlike the base class, it does not also switch to mode "M".
        sendStringCommand("om", s);
    }

    @Override
    public int getModeMenuRes() {

        String model = getModelId();
        if (model != null) {
            // Models ending in "/00", "/50" or "/31" get the pollution menu. All others, including
            // a null model, get the allergen menu.
            if (model.endsWith("/00") ||
                    model.endsWith("/50") ||
                    model.endsWith("/31")) {
                return R.menu.menu_philips_o2_pollution_mode;
            }
        }

        return R.menu.menu_philips_o2_allergen_mode;
    }

    @Override
    public int getSpeedMenuRes() {
        return R.menu.menu_philips_o2_speed;
    }

    @Override
    public boolean isManualMode() {
        // Every speed other than "a" counts as manual, including a missing speed.
        return !"a".equals(getFanSpeedMode());
    }

    @Override
    public int getAutoModeRes() {
        return R.string.Philips_ModeGeneralO2;
    }

    @Override
    public PHAirReading getPrimaryReading() {
        return reading;
    }

    /**
     * Unlike the base class, this does not check the mode. Because there is no "3" case, a value
     * of "3" is returned raw.
     */
    @Override
    public String getFanSpeedLabel() {

        String value = getFanSpeedMode();
        if (value == null) {
            return null;
        }

        Resources resources = loader.getAppResources();
        if ("s".equals(value)) {
            return resources.getString(R.string.Philips_SpeedSleep);
        } else if ("t".equals(value)) {
            return resources.getString(R.string.PA_Turbo);
        } else if ("1".equals(value)) {
            return resources.getString(R.string.fan_speed_1);
        } else if ("2".equals(value)) {
            return resources.getString(R.string.fan_speed_2);
        }

        return "a".equals(value) ?
                resources.getString(R.string.PA_Auto) : value;
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {

        if (filters == null) {
            initFilters();
        }

        int errorCode = getErrorCode();

        // The pre filter uses the index-0 keys, HEPA uses index 1 with capacity from "fltt1", and
        // carbon uses index 2 with capacity from "fltt2".
        updateFilter0(preFilter, 360, errorCode);
        String fltt1 = state.getString("fltt1");
        updateFilter1(hepaFilter, DeviceDisplayHelper.getFilterLifeHours(fltt1), errorCode);
        String fltt2 = state.getString("fltt2");
        updateFilter2(carbonFilter, DeviceDisplayHelper.getFilterLifeHours(fltt2), errorCode);

        // modelId is read without a null check here, so it must be set before getFilters is
        // called. For example, "/30" with a Hong Kong locale gives the O2HK title. Only the final
        // branch resets the carbon name.
        if (modelId.endsWith("/00")) {
            hepaFilter.name = R.string.Philips_FilterNanoProtect;
        } else if (modelId.endsWith("/30") ||
                modelId.endsWith("/31")) {
            hepaFilter.name = hongKong ?
                    R.string.Philips_FilterNanoProtect_O2HK :
                    R.string.Philips_FilterNanoProtect;
        } else {
            hepaFilter.name = R.string.hepa_filter;
            carbonFilter.name = R.string.active_carbon_filter;
        }

        if (deviceInfo != null) {
            // Models ending in "/00" take the S3 help text; all others take the HEPA text.
            if (modelId.endsWith("/00")) {
                hepaFilter.helpText = deviceInfo.getNanoProtectS3();
            } else {
                hepaFilter.helpText = deviceInfo.getHepa();
            }
            carbonFilter.helpText = deviceInfo.getActivatedCarbon();
        }

        return filters;
    }

    @Override
    public void onStateUpdated() {

        int aqi = getAirQualityIndex();
        primaryReading.value = DeviceDisplayHelper.formatValueOrDash(aqi);
        primaryReading.color = DeviceDisplayHelper.getAqiColor(aqi);
        primaryReading.levelTextRes = DeviceDisplayHelper.getAirQualityLabelRes(aqi);

        secondaryReading.value = DeviceDisplayHelper.formatValueOrDash(getPm25Level());
        secondaryReading.color = primaryReading.color;
        secondaryReading.levelTextRes = primaryReading.levelTextRes;

        // TVOC is formatted as a level rather than a number and has its own colour and label.
        int woman = getTvocLevel();
        reading.value = DeviceDisplayHelper.formatLevelOrDash(woman);
        reading.levelTextRes = DeviceDisplayHelper.getAirLevelLabelRes(woman);
        reading.color = DeviceDisplayHelper.getVocLevelColor(woman);

        this.activeReadings.clear();
        final String ddp = state.getString("rddp");
        // "2" selects TVOC and "1" selects PM2.5; anything else selects the index. For example,
        // rddp "2" gives activeReadings = [index, PM2.5].
        if ("2".equals(ddp)) {
            selectedReading = reading;
            activeReadings.add(primaryReading);
            activeReadings.add(secondaryReading);
        } else if ("1".equals(ddp)) {
            selectedReading = secondaryReading;
            activeReadings.add(primaryReading);
            activeReadings.add(reading);
        } else {
            selectedReading = primaryReading;
            activeReadings.add(secondaryReading);
            activeReadings.add(reading);
        }

        DeviceDisplayHelper.fillPurifierAdvice(aqi, indicator, loader.getAppResources());
    }

    @Override
    public int getModeTitleRes() {
        // A fixed title with no model check, unlike the base class.
        return R.string.Philips_ModePollution;
    }

    @Override
    public int getFilterCount() {
        // Always the gas string, so the "F" mode label does not vary by model here.
        return R.string.Philips_ModeGas;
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
        //! And appliance detail page also looks a bit different
        return R.layout.philips_ap_detail_control_pc;
    }

    @Override
    public String getAlias() {
        return "AC4558";
    }
}
