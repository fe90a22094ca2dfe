/*
 * Adapts a purifier model to the shared purifier display and serves as the base of AC5665Control.
 * It adds a TVOC reading and a pre-filter plus NanoProtect filter list. onStateUpdated fills the
 * AQI, PM2.5 and TVOC readings from state and uses rddp to decide which one is selected.
 * getFanSpeedLabel and setAqiLevel translate between device codes and labels or commands.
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

public class AC6675Control extends AbstractPurifier {

    /**
     * Created in the constructor and added to readingList, so the values written in onStateUpdated
     * are visible through the inherited list.
     */
    private final PHAirReading airReading;
    private ArrayList<FilterStatus> filters;
    private FilterStatus preFilter, nanoFilter;

    public AC6675Control(CloudDevice device, AppContext context) {
        super(device, context);
        Resources resources = context.getAppResources();
        airReading = PHAirReading.createTvocReading(resources);
        readingList.add(airReading);
    }

    private void createFilters() {
        preFilter = new FilterStatus(R.string.pre_filter, 360);
        nanoFilter = new FilterStatus(R.string.Philips_FilterNanoProtect);
        filters = new ArrayList<>();
        filters.add(preFilter);
        filters.add(nanoFilter);
    }

    @Override
    public boolean isDdpLevelZero() {
        // The literal comes first, so a null rddp gives false instead of an exception.
        return "0".equals(state.getString("rddp"));
    }

    @Override
    public int getMenuRes() {
        return R.menu.menu_philips_microcube_preferred;
    }

    @Override
    public void setAqiLevel(final String s) {
        // The same value is written under both uil and aqil in a single command, so the two keys
        // are set together.
        sendStringPairCommand("uil", s, "aqil", s);
    }

    @Override
    public int getModeMenuRes() {
        return R.menu.menu_philips_formaldehyde_mode;
    }

    @Override
    public String getUiLevel() {
        return state.getString("uil");
    }

    @Override
    public int getSpeedMenuRes() {
        return R.menu.menu_philips_loki_speed;
    }

    @Override
    public PHAirReading getPrimaryReading() {
        return airReading;
    }

    @Override
    public String getFanSpeedLabel() {
        Resources resources = loader.getAppResources();
        // Any mode other than "M", including a null mode, is labelled Auto before the fan speed is
        // even read.
        if (!"M".equals(getModeCodeValue())) {
            return resources.getString(R.string.PA_Auto);
        }

        String modeCode = getFanSpeedMode();
        // In manual mode a missing fan speed gives null, so callers must handle that result.
        if (modeCode == null) {
            return null;
        }

        // The codes s, t, 1, 2 and 3 map to labels. For example, mode "M" with speed "2" yields
        // the fan_speed_2 string.
        if ("s".equals(modeCode)) {
            return resources.getString(R.string.Philips_SpeedSleep);
        }
        if ("t".equals(modeCode)) {
            return resources.getString(R.string.PA_Turbo);
        }
        if ("1".equals(modeCode)) {
            return resources.getString(R.string.fan_speed_1);
        }
        if ("2".equals(modeCode)) {
            return resources.getString(R.string.fan_speed_2);
        }
        if ("3".equals(modeCode)) {
            return resources.getString(R.string.fan_speed_3);
        }

        // An unrecognised code is returned as it is, so an unexpected speed still shows as its raw
        // code.
        return modeCode;
    }

    @Override
    public String getAlias() {
        return "AC6675";
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {
        // The filter objects are created once and then updated in place on each call.
        if (filters == null) {
            createFilters();
        }

        int errorCode = getErrorCode();
        // The pre-filter is always updated with the fixed value 360, the same value it was
        // constructed with.
        updateFilter0(preFilter, 360, errorCode);

        String fl1 = state.getString("fltt1");
        updateFilter1(nanoFilter, DeviceDisplayHelper.getFilterLifeHours(fl1), errorCode);

        if (deviceInfo != null) {
            // Help text is set only once deviceInfo is present; otherwise the earlier text stays.
            nanoFilter.helpText = deviceInfo.getNanoProtectS3();
        }

        return filters;
    }

    @Override
    public void onStateUpdated() {
        int aqi = getAqiIndex();
        primaryReading.value = DeviceDisplayHelper.formatValueOrDash(aqi);
        primaryReading.color = DeviceDisplayHelper.getAqiColor(aqi);
        primaryReading.levelTextRes = DeviceDisplayHelper.getAirQualityLabelRes(aqi);

        // PM2.5 keeps its own value but copies the AQI colour and label set just above, so that
        // assignment order matters.
        secondaryReading.value = DeviceDisplayHelper.formatValueOrDash(getPm25Level());
        secondaryReading.color = primaryReading.color;
        secondaryReading.levelTextRes = primaryReading.levelTextRes;

        int tvocLevel = getTvocLevel();
        airReading.value = DeviceDisplayHelper.formatLevelOrDash(tvocLevel);
        airReading.levelTextRes = DeviceDisplayHelper.getAirLevelLabelRes(tvocLevel);
        airReading.color = DeviceDisplayHelper.getVocLevelColor(tvocLevel);

        // The list is cleared first so that it holds only the two readings that are not selected.
        activeReadings.clear();
        String ddp = state.getString("rddp");
        // rddp "2" selects TVOC and "1" selects PM2.5. Any other value, null included, selects
        // AQI. For example, rddp "2" leaves AQI and PM2.5 active.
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
        // Advice is derived from the AQI value alone.
        DeviceDisplayHelper.fillPurifierAdvice(aqi, indicator, resources);
    }

    @Override
    public int getModeTitleRes() {
        return R.string.Philips_ModePollution;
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
        return R.layout.philips_ap_detail_control_pc;
    }

}
