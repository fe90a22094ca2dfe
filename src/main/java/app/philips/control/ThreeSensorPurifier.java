/*
 * Extends MarioControl and refreshes three readings from state on each onStateUpdated: index,
 * PM2.5 and humidity (airReading). It uses "rddp" to choose selectedReading and the order of the
 * two active readings. It also refills the index advice card and the humidity state card. The
 * isDdp checks read the same "rddp" key, so they match the chosen reading.
 */
package app.philips.control;

import app.cloud.CloudDevice;
import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.model.PHAirReading;

/**
 * Purifier with primary, secondary and humidity readings; the displayed
 * reading is chosen by the "rddp" setting.
 */
public class ThreeSensorPurifier extends MarioControl {

    public ThreeSensorPurifier(CloudDevice cloudDevice, AppContext loader) {
        super(cloudDevice, loader);
    }

    @Override
    public void onStateUpdated() {
        int aqi = getAirQualityIndex();
        primaryReading.value = DeviceDisplayHelper.formatValueOrDash(aqi);
        primaryReading.color = DeviceDisplayHelper.getAqiColor(aqi);
        primaryReading.levelTextRes = DeviceDisplayHelper.getAirQualityLabelRes(aqi);

        secondaryReading.value = DeviceDisplayHelper.formatValueOrDash(getPm25Level());
        // PM2.5 copies the index's colour and label; humidity below gets its own.
        secondaryReading.color = primaryReading.color;
        secondaryReading.levelTextRes = primaryReading.levelTextRes;

        int iahb = getHumidity();
        airReading.value = DeviceDisplayHelper.formatValueOrDash(iahb);
        airReading.levelTextRes = DeviceDisplayHelper.getPercentUnitRes(iahb);
        airReading.color = DeviceDisplayHelper.getHumidityColor(iahb);

        activeReadings.clear();
        String ddp = state.getString("rddp");
        // "3" selects humidity and "1" selects PM2.5; any other value, including null, selects the
        // index. For example, rddp "3" gives activeReadings = [PM2.5, index].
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

        DeviceDisplayHelper.fillPurifierAdvice(aqi, indicator, loader.getAppResources());
        // auxiliaryState is refilled with the same humidity value shown in airReading.
        DeviceDisplayHelper.fillHumidityStatus(iahb, auxiliaryState, loader.getAppResources());
    }

    @Override
    public boolean isDdpThreeMode() {
        return "3".equals(state.getString("rddp"));
    }

    @Override
    public boolean isDdpOne() {
        return "1".equals(state.getString("rddp"));
    }

    @Override
    public boolean isDdpLevelZero() {
        return "0".equals(state.getString("rddp"));
    }

    @Override
    public String getAlias() {
        return "AC2729";
    }
}
