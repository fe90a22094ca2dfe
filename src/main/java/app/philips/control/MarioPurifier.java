/*
 * Extends ComfortControl for a device that adds a humidity reading, a humidity advice card and a
 * wick filter. The constructor replaces the inherited readings with secondary, humidity and
 * primary, in that order. onDataUpdated refreshes all three readings and both cards in place, but
 * only for AirPort commands. It uses the port's "ddp" value to pick preferredReading and order
 * preferredReadings. getFilters creates four filters on first use and reads them from commPort on
 * every call.
 */
package app.philips.control;

import com.philips.cdp.dicommclient.networknode.NetworkNode;

import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import port.Command;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.AdviceCard;
import io.bravotia.philips.model.FilterStatus;
import io.bravotia.philips.model.PHAirReading;
import io.bravotia.philips.port.AirPort;

import java.util.ArrayList;

/**
 * Purifier with an additional humidity reading and a wick filter.
 */
public class MarioPurifier extends ComfortControl {

    /**
     * Refreshed only when the port reports "wicksts"; otherwise it keeps its last values.
     */
    private FilterStatus wickFilter;

    private FilterStatus preFilter;

    //! And we also have the active carbon filter
    private FilterStatus carbonFilter;

    //! Last, but not least, the HEPA filter
    private FilterStatus hepaFilter;

    //! We also create auxiliary collections once
    private ArrayList<FilterStatus> filters;

    //! Beside air quality the device also reports humidity
    protected final PHAirReading sensorReading;

    //! Existing AQ cards are augmented with humidity advice
    protected final AdviceCard sensorIndicator;

    public MarioPurifier(NetworkNode node, com.philips.cdp2.commlib.core.communication.CommunicationChannel port, AppContext loader) {
        super(node, port, loader);

        sensorReading = PHAirReading.createHumidityReading(loader.getAppResources());

        // Clears whatever the superclass registered, so the order is exactly secondary, humidity,
        // primary.
        this.readings.clear();
        readings.add(secondaryReading);
        readings.add(sensorReading);
        readings.add(primaryReading);

        // Created with value 0 and refilled by fillHumidityStatus on each air port update.
        sensorIndicator = DeviceDisplayHelper.fillHumidityAdvice(0, null, loader.getAppResources());
        comfortCards.add(sensorIndicator);
    }

    private void initFilters() {
        // The pre filter (360 hours) and wick filter (4800 hours) have fixed capacities. The
        // carbon and HEPA capacities are set later through update.
        preFilter = new FilterStatus(R.string.pre_filter, 360);
        wickFilter = new FilterStatus(R.string.Philips_WickFilter, 4800);

        carbonFilter = new FilterStatus(R.string.active_carbon_filter);

        hepaFilter = new FilterStatus(R.string.hepa_filter);

        // The returned order is pre, carbon, HEPA, wick.
        filters = new ArrayList<>();
        filters.add(preFilter);
        filters.add(carbonFilter);
        filters.add(hepaFilter);
        filters.add(wickFilter);
    }

    /**
     * Other command types leave readings and cards untouched.
     */
    @Override
    public void onDataUpdated(Command<?> command) {
        // Only air port updates refresh the readings
        if (command instanceof AirPort) {

            int aqi = getAirQualityIndex();
            primaryReading.value = DeviceDisplayHelper.formatValueOrDash(aqi);
            primaryReading.color = DeviceDisplayHelper.getAqiColor(aqi);
            primaryReading.levelTextRes = DeviceDisplayHelper.getAirQualityLabelRes(aqi);

            secondaryReading.value = DeviceDisplayHelper.formatValueOrDash(getPm25Level());
            secondaryReading.color = primaryReading.color;
            secondaryReading.levelTextRes = primaryReading.levelTextRes;

            // Humidity gets its own colour and unit label, unlike PM2.5, which copies the index's
            // colour.
            int iahb = getHumidity();
            sensorReading.value = DeviceDisplayHelper.formatValueOrDash(iahb);
            sensorReading.levelTextRes = DeviceDisplayHelper.getPercentUnitRes(iahb);
            sensorReading.color = DeviceDisplayHelper.getHumidityColor(iahb);

            this.preferredReadings.clear();
            final String ddp = airPort.getStringProperty("ddp");
            // "3" selects humidity and "1" selects PM2.5; any other value, including null, selects
            // the index. For example, ddp "1" gives preferredReading = secondary and
            // preferredReadings = [humidity, index].
            if ("3".equals(ddp)) {
                preferredReading = sensorReading;
                preferredReadings.add(secondaryReading);
                preferredReadings.add(primaryReading);
            } else if ("1".equals(ddp)) {
                preferredReading = secondaryReading;
                preferredReadings.add(sensorReading);
                preferredReadings.add(primaryReading);
            } else {
                preferredReading = primaryReading;
                preferredReadings.add(secondaryReading);
                preferredReadings.add(sensorReading);
            }


            // Both cards are refilled in place with the values computed above.
            DeviceDisplayHelper.fillPurifierAdvice(aqi, comfortCard, appContext.getAppResources());
            DeviceDisplayHelper.fillHumidityStatus(iahb,
                    sensorIndicator, appContext.getAppResources());
        }
    }

    @Override
    public int getPreferredMenuRes() {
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
    public PHAirReading getHumidityReading() {
        return sensorReading;
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {

        if (filters == null) {
            initFilters();
        }

        int errorCode = getErrorCode();

        int p = commPort.getIntProperty("fltsts0");
        // setRemaining changes only the status value, so the pre filter keeps its 360-hour
        // capacity.
        preFilter.setRemaining(p);
        DeviceDisplayHelper.applyFilterCleanStatus(errorCode, p, preFilter, appContext.getAppResources());

        // Skipped when the port lacks "wicksts", so devices without a wick leave the wick entry
        // unchanged.
        if (commPort.hasCommand("wicksts")) {
            p = commPort.getIntProperty("wicksts");
            wickFilter.setRemaining(p);
            DeviceDisplayHelper.applyFilterReplaceStatus(errorCode, p, wickFilter, appContext.getAppResources());
        }

        p = commPort.getIntProperty("fltsts2");

        // The capacity is recomputed from the "fltt2" type string on every call.
        carbonFilter.update(DeviceDisplayHelper.getFilterLifeHours(commPort.getStringProperty("fltt2")), p);

        DeviceDisplayHelper.applyFilterReplaceStatus(errorCode, p, carbonFilter, appContext.getAppResources());

        p = commPort.getIntProperty("fltsts1");
        hepaFilter.update(DeviceDisplayHelper.getFilterLifeHours(commPort.getStringProperty("fltt1")), p);

        DeviceDisplayHelper.applyFilterReplaceStatus(errorCode, p, hepaFilter, appContext.getAppResources());

        // Help texts are set only when deviceModel is present.
        if (deviceModel != null) {
            carbonFilter.helpText = deviceModel.getActivatedCarbon();
            hepaFilter.helpText = deviceModel.getHepa();
            wickFilter.helpText = deviceModel.getWick();
        }

        return filters;
    }

    @Override
    public int getModeTitleRes() {
        return R.string.Philips_ModeAuto;
    }

    @Override
    public boolean isDdpThreeMode() {
        // Reads the air port, the same source onDataUpdated uses to choose the reading.
        return "3".equals(airPort.getStringProperty("ddp"));
    }

    @Override
    public int getLayoutRes() {
        return R.layout.philips_ap_detail_control_mario;
    }

    @Override
    public String getProposition() {
        return "proposition=AirMario";
    }

    @Override
    public String getAlias() {
        return "AC3829";
    }
}
