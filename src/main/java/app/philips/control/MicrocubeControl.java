/*
 * Adds a TVOC reading and two filter entries to the comfort purifier, and refreshes all readings
 * when the air port reports. onDataUpdated derives the primary value from the air quality index,
 * the secondary from PM2.5 and a third from TVOC. It then picks the preferred reading from "rddp"
 * and rebuilds the list of the other two. The ddp and UI-level methods read "rddp" and "uil" from
 * the port, and filter data is read from the comm port in getFilters.
 */
package app.philips.control;

import android.content.res.Resources;

import com.philips.cdp.dicommclient.networknode.NetworkNode;

import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.FilterStatus;
import io.bravotia.philips.model.PHAirReading;
import io.bravotia.philips.port.AirPort;
import port.Command;

import java.util.ArrayList;
import java.util.HashMap;

public class MicrocubeControl extends ComfortControl {
    private final PHAirReading tvocReading;
    private FilterStatus preFilter;
    private FilterStatus nanoProtectFilter;
    private ArrayList<FilterStatus> filters;

    public MicrocubeControl(NetworkNode networkNode, com.philips.cdp2.commlib.core.communication.CommunicationChannel port, AppContext appContext) {
        super(networkNode, port, appContext);
        // Appended after the inherited readings, so TVOC sits last in that list.
        tvocReading = PHAirReading.createTvocReading(appContext.getAppResources());
        readings.add(tvocReading);
    }

    private void createFilters() {
        preFilter = new FilterStatus(R.string.pre_filter, 15 * 24);
        nanoProtectFilter = new FilterStatus(R.string.Philips_FilterNanoProtect);
        filters = new ArrayList<>();
        filters.add(preFilter);
        filters.add(nanoProtectFilter);
    }

    @Override
    public void onDataUpdated(Command<?> command) {
        if (command instanceof AirPort) {
            int airQualityIndex = getAqiIndex();
            primaryReading.value = DeviceDisplayHelper.formatValueOrDash(airQualityIndex);
            primaryReading.color = DeviceDisplayHelper.getAqiColor(airQualityIndex);
            primaryReading.levelTextRes = DeviceDisplayHelper.getAirQualityLabelRes(airQualityIndex);

            int pm25Level = getPm25Level();
            secondaryReading.value = DeviceDisplayHelper.formatValueOrDash(pm25Level);
            // PM2.5 takes the index's color and label rather than its own, so both readings always
            // show the same band.
            secondaryReading.color = primaryReading.color;
            secondaryReading.levelTextRes = primaryReading.levelTextRes;

            int tvocLevel = getTvocLevel();
            tvocReading.value = DeviceDisplayHelper.formatLevelOrDash(tvocLevel);
            tvocReading.levelTextRes = DeviceDisplayHelper.getAirLevelLabelRes(tvocLevel);
            tvocReading.color = DeviceDisplayHelper.getVocLevelColor(tvocLevel);

            // Cleared before refilling so that repeated updates do not pile up entries.
            preferredReadings.clear();
            String rddp = airPort.getStringProperty("rddp");
            // "2" prefers TVOC, "1" prefers PM2.5, and any other value, null included, prefers the
            // index. With "1", for example, the list holds the index, then TVOC.
            if ("2".equals(rddp)) {
                preferredReading = tvocReading;
                preferredReadings.add(primaryReading);
                preferredReadings.add(secondaryReading);
            } else if ("1".equals(rddp)) {
                preferredReading = secondaryReading;
                preferredReadings.add(primaryReading);
                preferredReadings.add(tvocReading);
            } else {
                preferredReading = primaryReading;
                preferredReadings.add(secondaryReading);
                preferredReadings.add(tvocReading);
            }

            Resources res = appContext.getAppResources();

            // The comfort card follows the air quality index only, not PM2.5 or TVOC.
            DeviceDisplayHelper.fillPurifierAdvice(airQualityIndex, comfortCard, res);
        }
    }

    @Override
    public int getModeTitleRes() {
        return R.string.Philips_ModePollution;
    }

    @Override
    public boolean isDdpTwo() {
        return "2".equals(airPort.getStringProperty("rddp"));
    }

    @Override
    public boolean isDdpOne() {
        return "1".equals(airPort.getStringProperty("rddp"));
    }

    @Override
    public boolean isDdpLevelZero() {
        return "0".equals(airPort.getStringProperty("rddp"));
    }

    @Override
    public String getProposition() {
        return "proposition=AirLoki";
    }

    @Override
    public int getPreferredMenuRes() {
        return R.menu.menu_philips_microcube_preferred;
    }

    @Override
    public void setUiLevel(String level) {
        HashMap<String, Object> statusMap = new HashMap<>();
        // "aqil" is 1 for any level other than "0", and "uil" carries the level itself; e.g. "2"
        // sends aqil 1 and uil "2", both in one put.
        statusMap.put("aqil", !"0".equals(level) ? 1 : 0);
        statusMap.put("uil", level);
        airPort.putProperties(statusMap);
    }

    @Override
    public int getModeMenuRes() {
        return R.menu.menu_philips_formaldehyde_mode;
    }

    @Override
    public String getUiLevel() {
        return airPort.getStringProperty("uil");
    }

    @Override
    public int getSpeedMenuRes() {
        return R.menu.menu_philips_loki_speed;
    }

    @Override
    public PHAirReading getPrimaryReading2() {
        return tvocReading;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.philips_ap_detail_control_pc;
    }

    @Override
    public String getModelId() {
        return "AC6675";
    }

    @Override
    public String getFanSpeedLabel() {
        Resources res = appContext.getAppResources();
        // Outside mode "M" the label is always auto, whatever speed the port reports.
        if (!"M".equals(getModeCode()))
            return res.getString(R.string.PA_Auto);

        String speed = getFanSpeedMode();
        if (speed == null) return null;

        if ("s".equals(speed)) {
            return res.getString(R.string.Philips_SpeedSleep);
        } else if ("t".equals(speed)) {
            return res.getString(R.string.PA_Turbo);
        } else if ("1".equals(speed)) {
            return res.getString(R.string.fan_speed_1);
        } else if ("2".equals(speed)) {
            return res.getString(R.string.fan_speed_2);
        } else if ("3".equals(speed)) {
            return res.getString(R.string.fan_speed_3);
        }

        return speed;
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {
        if (filters == null) createFilters();

        int err = getErrorCode();
        // The error code is read once for both entries. Pre-filter health comes from "fltsts0",
        // and the nano filter pairs usage hours from "fltt1" with health from "fltsts1".
        int f0Health = commPort.getIntProperty("fltsts0");
        preFilter.setRemaining(f0Health);
        DeviceDisplayHelper.applyFilterCleanStatus(err, f0Health, preFilter, appContext.getAppResources());

        int f2Health = commPort.getIntProperty("fltsts1");
        int f2UsageHours = DeviceDisplayHelper.getFilterLifeHours(commPort.getStringProperty("fltt1"));
        nanoProtectFilter.update(f2UsageHours, f2Health);
        DeviceDisplayHelper.applyFilterReplaceStatus(err, f2Health, nanoProtectFilter, appContext.getAppResources());

        // Help text is set only once a device model is loaded.
        if (deviceModel != null) {
            nanoProtectFilter.helpText = deviceModel.getNanoProtectS3();
        }

        return filters;
    }
}
