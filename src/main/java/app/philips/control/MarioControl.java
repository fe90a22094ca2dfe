/*
 * Adapts a purifier model that also reports humidity. It puts a humidity reading into the shared
 * reading list and adds an advice card to filterList, and both are refreshed whenever state
 * changes. getFilters keeps four filter entries: three are fed by fltt1, fltt2 and a fixed 360,
 * and the wick entry is fed by the integer wicksts. onStateUpdated uses ddp, not rddp, to decide
 * which of AQI, PM2.5 and humidity is selected.
 */
package app.philips.control;

import android.content.res.Resources;

import app.cloud.CloudDevice;
import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.AdviceCard;
import io.bravotia.philips.model.FilterStatus;
import io.bravotia.philips.model.PHAirReading;

import java.util.ArrayList;

public class MarioControl extends AbstractPurifier {
    /**
     * Created with humidity 0 and no existing card, then added to filterList. onStateUpdated
     * rewrites it through fillHumidityStatus, so the list entry stays the same object.
     */
    protected final AdviceCard auxiliaryState;
    protected final PHAirReading airReading;
    private ArrayList<FilterStatus> filters;
    private FilterStatus preFilter, carbonFilter, hepaFilter, wickFilter;

    public MarioControl(CloudDevice device, AppContext context) {
        super(device, context);
        Resources resources = context.getAppResources();
        airReading = PHAirReading.createHumidityReading(resources);

        // The inherited list is cleared and rebuilt so that the order is PM2.5, humidity, AQI.
        readingList.clear();
        readingList.add(secondaryReading);
        readingList.add(airReading);
        readingList.add(primaryReading);

        auxiliaryState = DeviceDisplayHelper.fillHumidityAdvice(0, null, resources);
        filterList.add(auxiliaryState);
    }

    private void createFilters() {
        preFilter = new FilterStatus(R.string.pre_filter, 360);
        // The wick entry is built with 4800, while the pre-filter uses 360.
        wickFilter = new FilterStatus(R.string.Philips_WickFilter, 4800);
        carbonFilter = new FilterStatus(R.string.active_carbon_filter);
        hepaFilter = new FilterStatus(R.string.hepa_filter);

        filters = new ArrayList<>();
        filters.add(preFilter);
        filters.add(carbonFilter);
        filters.add(hepaFilter);
        filters.add(wickFilter);
    }

    @Override
    public int getMenuRes() {
        return R.menu.menu_philips_mario_preferred;
    }

    @Override
    public int getModeMenuRes() {
        return R.menu.menu_philips_mario_mode;
    }

    @Override
    public int getSpeedMenuRes() {
        return R.menu.menu_philips_simba_speed;
    }

    @Override
    public PHAirReading getSecondaryReading() {
        return airReading;
    }


    @Override
    public ArrayList<FilterStatus> getFilters() {
        // The four filter objects are created on the first call and reused afterwards.
        if (filters == null) {
            createFilters();
        }

        int errorCode = getErrorCode();
        updateFilter0(preFilter, 360, errorCode);

        String fl1 = state.getString("fltt1");
        // fltt1 feeds the HEPA entry and fltt2 the carbon entry.
        updateFilter1(hepaFilter, DeviceDisplayHelper.getFilterLifeHours(fl1), errorCode);

        String fl2 = state.getString("fltt2");
        updateFilter2(carbonFilter, DeviceDisplayHelper.getFilterLifeHours(fl2), errorCode);

        // wicksts is read as an int and used for both the remaining value and the replace status,
        // together with the shared error code.
        int wickStatus = state.getInt("wicksts");
        wickFilter.setRemaining(wickStatus);
        DeviceDisplayHelper.applyFilterReplaceStatus(errorCode, wickStatus, wickFilter, loader.getAppResources());

        // Help text for the three cartridge entries is filled only once deviceInfo exists.
        if (deviceInfo != null) {
            carbonFilter.helpText = deviceInfo.getActivatedCarbon();
            hepaFilter.helpText = deviceInfo.getHepa();
            wickFilter.helpText = deviceInfo.getWick();
        }

        return filters;
    }

    @Override
    public void onStateUpdated() {
        int aqi = getAqiIndex();
        primaryReading.value = DeviceDisplayHelper.formatValueOrDash(aqi);
        primaryReading.color = DeviceDisplayHelper.getAqiColor(aqi);
        primaryReading.levelTextRes = DeviceDisplayHelper.getAirQualityLabelRes(aqi);

        // PM2.5 shows its own number with the AQI colour and label, so it must be written after
        // the AQI reading.
        secondaryReading.value = DeviceDisplayHelper.formatValueOrDash(getPm25Level());
        secondaryReading.color = primaryReading.color;
        secondaryReading.levelTextRes = primaryReading.levelTextRes;

        // The humidity value goes through the same dash formatting as AQI, with a percent unit
        // label and a humidity colour.
        int humidity = getHumidity();
        airReading.value = DeviceDisplayHelper.formatValueOrDash(humidity);
        airReading.levelTextRes = DeviceDisplayHelper.getPercentUnitRes(humidity);
        airReading.color = DeviceDisplayHelper.getHumidityColor(humidity);

        activeReadings.clear();
        // This model reads ddp. "3" selects humidity and "1" selects PM2.5; anything else,
        // including null, selects AQI. For example, ddp "3" leaves PM2.5 and AQI active.
        String ddp = state.getString("ddp");
        if ("3".equals(ddp)) {
            selectedReading = airReading;
            activeReadings.add(secondaryReading);
            activeReadings.add(primaryReading);
        } else if ("1".equals(ddp)) {
            selectedReading = secondaryReading;
            activeReadings.add(airReading);
            activeReadings.add(primaryReading);
        } else {
            selectedReading = primaryReading;
            activeReadings.add(secondaryReading);
            activeReadings.add(airReading);
        }

        Resources resources = loader.getAppResources();
        DeviceDisplayHelper.fillPurifierAdvice(aqi, indicator, resources);
        // The humidity advice card is refreshed in place, after the AQI advice.
        DeviceDisplayHelper.fillHumidityStatus(humidity, auxiliaryState, resources);
    }

    @Override
    public int getModeTitleRes() {
        return R.string.Philips_ModeAuto;
    }

    @Override
    public boolean isDdpThreeMode() {
        // Reads ddp, matching the key used in onStateUpdated.
        return "3".equals(state.getString("ddp"));
    }

    @Override
    public String getAlias() {
        return "AC3829";
    }

    @Override
    public int getLayoutRes() {
        return R.layout.philips_ap_detail_control_mario;
    }

}
