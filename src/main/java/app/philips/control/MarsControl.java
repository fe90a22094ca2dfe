/*
 * Adapts a family of purifiers whose behaviour depends on three inputs: the model ID, the software
 * version prefix and the Wi-Fi version. The private checks isMarte and isMarsV3 use these to
 * choose menus, layout, icons and whether manual mode applies. Filters are a pre-filter and a
 * NanoProtect entry, and the pre-filter's value comes from getMaxFanSpeed. applyPersonalization
 * turns the indices in a PersonalizeBean into a single uaset code. onStateUpdated fills the AQI,
 * PM2.5 and TVOC readings and uses rddp for selection.
 */
package app.philips.control;

import android.content.res.Resources;

import app.cloud.CloudDevice;
import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.FilterStatus;
import io.bravotia.philips.model.PHAirReading;
import io.bravotia.philips.model.PersonalizeBean;

import java.util.ArrayList;

public class MarsControl extends AbstractPurifier {

    private final PHAirReading airReading;
    /**
     * Zero means not yet computed, so a null version or a parsed value of 0 causes the version to
     * be parsed again on the next call.
     */
    private int cachedModelNumber = 0;

    private ArrayList<FilterStatus> filters;
    private FilterStatus preFilter, nanoFilter;

    public MarsControl(CloudDevice device, AppContext context) {
        super(device, context);
        Resources resources = context.getAppResources();
        airReading = PHAirReading.createTvocReading(resources);
        readingList.add(airReading);
    }

    private int getCachedModelNumber() {
        if (cachedModelNumber == 0) {
            String version = getSwVersion();
            if (version != null) {
                // Drops the first two characters and parses the rest. For example, "Ms4310" gives
                // 4310. If the remainder is not a whole number, parseInt throws
                // NumberFormatException.
                cachedModelNumber = Integer.parseInt(version.substring(2));
            }
        }
        return cachedModelNumber;
    }

    private int getMaxFanSpeed() {
        String modelId = getModelId();
        // The four IDs listed first get 720 regardless of version.
        if ("AC3851/54".equals(modelId) || "AC4231/14".equals(modelId) ||
                "AC3051/54".equals(modelId) || "AC3021/14".equals(modelId)) {
            return 720;
        } else if ("AC3851/50".equals(modelId) || "AC4231/10".equals(modelId) ||
                "AC3051/50".equals(modelId) || "AC3021/10".equals(modelId)) {
            int modelNumber = getCachedModelNumber();
            if (modelNumber >= 3304 && modelNumber < 4000) {
                return 720;
            } else if (modelNumber >= 4305) {
                return 720;
            }
        }
        return 360;
    }

    private void createFilters() {
        // Unlike the other controls, the pre-filter here is built without 360, because getFilters
        // supplies the value from getMaxFanSpeed.
        preFilter = new FilterStatus(R.string.pre_filter);
        nanoFilter = new FilterStatus(R.string.Philips_FilterNanoS3);
        filters = new ArrayList<>();
        filters.add(preFilter);
        filters.add(nanoFilter);
    }

    @Override
    public String getAlias() {
        // If the live software version is null, the device info version is used. If both are null,
        // or the version starts with "Ms3", the alias is Mars3000; any other prefix gives
        // Mars4000.
        String sw = getSwVersion();
        if (sw == null) {
            sw = info.swVersion;
        }

        if (sw != null && !sw.startsWith("Ms3")) {
            return "Mars4000";
        }

        return "Mars3000";
    }

    @Override
    public boolean isDdpLevelZero() {
        return "0".equals(state.getString("rddp"));
    }

    @Override
    public int getMenuRes() {
        return R.menu.menu_philips_microcube_preferred;
    }

    @Override
    public void applyPersonalization(final PersonalizeBean bean) {
        // A stays as the result when neither branch below assigns P or F.
        final String unknown = "A";
        final String pa = "P";
        final String forced = "F";
        String av = unknown;

        final ArrayList<Integer> readingIndices = bean.readingIndices;
        boolean isMario = DeviceDisplayHelper.hasSlashZeroSuffix(getModelId());

        // When hasSlashZeroSuffix is true: any of indices 1, 2, 4, 5, 6 or 9 gives F; otherwise 0
        // or 3 gives P; otherwise A. For example, [0, 5] gives F.
        if (isMario) {
            if (readingIndices.contains(1) || readingIndices.contains(2)
                    || readingIndices.contains(4) || readingIndices.contains(5)
                    || readingIndices.contains(6) || readingIndices.contains(9)) {
                av = forced;
            } else if (readingIndices.contains(0) || readingIndices.contains(3)) {
                av = pa;
            }
        } else if (!readingIndices.contains(7) && !readingIndices.contains(8)) {
            if (readingIndices.contains(0) || readingIndices.contains(3)) {
                av = pa;
            } else {
                av = forced;
            }
        }

        // dateIndex 0 together with selection 1 forces "F" whatever was chosen above.
        if (bean.dateIndex == 0 && readingIndices.contains(1)) {
            av = forced;
        }

        if (forced.equals(av) && 1 == bean.roomIndex || 4 == bean.roomIndex) {
            av = pa;
        }
        sendStringCommand("uaset", av);
    }

    @Override
    public void setAqiLevel(final String s) {
        if ("1".equals(s)) {
            // "1" sends uil "1" with aqil 100. Any other value, including null, sends uil "0" with
            // aqil 0.
            sendMixedCommand("uil", "1", "aqil", 100);
        } else {
            sendMixedCommand("uil", "0", "aqil", 0);
        }
    }

    @Override
    public String getModeLabel() {
        // Modes other than "M" use the inherited label. In "M", only speeds "1" and "2" get their
        // own labels and every other speed falls back to the inherited mode label.
        String mode = getModeCodeValue();
        if (!"M".equals(mode)) {
            return getModeLabel(mode);
        }

        Resources resources = loader.getAppResources();
        String speed = getFanSpeedMode();
        if ("1".equals(speed)) {
            return resources.getString(R.string.fan_speed_1);
        } else if ("2".equals(speed)) {
            return resources.getString(R.string.fan_speed_2);
        }
        return getModeLabel(mode);
    }

    @Override
    public int getSensorCount() {
        return R.menu.menu_philips_marte_night_mode;
    }

    @Override
    public int getModeMenuRes() {
        // Marte is checked first. Its version prefixes Ms34 and Ms44 do not overlap with the Ms33
        // and Ms43 prefixes of V3, so at most one of the two checks matches.
        if (isMarte()) {
            return R.menu.menu_philips_marte_mode;
        } else if (isMarsV3()) {
            return R.menu.menu_philips_mars_mode_v3;
        }
        return R.menu.menu_philips_mars_mode;
    }

    @Override
    public String getUiLevel() {
        return state.getString("uil");
    }

    @Override
    public boolean isSupportedMode(final String s) {
        // Only Marte devices support the S and AS modes; for every other device this returns
        // false.
        return isMarte() && ("S".equals(s) || "AS".equals(s));
    }

    @Override
    public boolean isManualMode() {
        // Manual mode is reported as off for V3 and Marte devices. Only the others defer to the
        // parent class.
        if (isMarsV3() || isMarte()) {
            return false;
        }
        return super.isManualMode();
    }

    @Override
    public int getIconRes() {
        String mode = getModeCodeValue();
        if ("S".equals(mode)) {
            // S shows a night icon on Marte and a sleep icon elsewhere. In mode M, an unknown
            // speed falls through to the auto icon, which is also the result for any unlisted
            // mode.
            return isMarte() ? R.drawable.philipsnightmode : R.drawable.philipsfansleep;
        } else if ("AS".equals(mode)) {
            return R.drawable.philipsnightmode;
        } else if ("T".equals(mode)) {
            return R.drawable.philipsfanturbo;
        } else if ("AG".equals(mode)) {
            return R.drawable.philipsautomars;
        } else if ("M".equals(mode)) {
            String speed = getFanSpeedMode();
            if ("1".equals(speed)) {
                return R.drawable.philipsfanspeed1;
            } else if ("2".equals(speed)) {
                return R.drawable.philipsfanspeed2;
            }
        }
        return R.drawable.philipsauto;
    }

    @Override
    public PHAirReading getPrimaryReading() {
        return airReading;
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {
        if (filters == null) {
            createFilters();
        }

        int errorCode = getErrorCode();
        // The pre-filter's value depends on the model ID and software version: 720 or 360, as
        // worked out in getMaxFanSpeed.
        int maxFanSpeed = getMaxFanSpeed();
        updateFilter0(preFilter, maxFanSpeed, errorCode);

        String fl1 = state.getString("fltt1");
        updateFilter1(nanoFilter, DeviceDisplayHelper.getFilterLifeHours(fl1), errorCode);

        // The label is chosen anew on each call, so a changed model ID is reflected the next time
        // the filters are read.
        if (DeviceDisplayHelper.hasSlashZeroSuffix(getModelId())) {
            nanoFilter.name = R.string.Philips_FilterNanoProS3;
        } else {
            nanoFilter.name = R.string.Philips_FilterNanoS3;
        }

        if (deviceInfo != null) {
            nanoFilter.helpText = deviceInfo.getHepa();
        }

        return filters;
    }

    @Override
    public void onStateUpdated() {
        int aqi = getAqiIndex();
        primaryReading.value = DeviceDisplayHelper.formatValueOrDash(aqi);
        primaryReading.color = DeviceDisplayHelper.getAqiColor(aqi);
        primaryReading.levelTextRes = DeviceDisplayHelper.getAirQualityLabelRes(aqi);

        // The PM2.5 reading copies the AQI colour and label just set, so it must follow the AQI
        // assignment.
        secondaryReading.value = DeviceDisplayHelper.formatValueOrDash(getPm25Level());
        secondaryReading.color = primaryReading.color;
        secondaryReading.levelTextRes = primaryReading.levelTextRes;

        int tvoc = getTvocLevel();
        airReading.value = DeviceDisplayHelper.formatLevelOrDash(tvoc);
        airReading.levelTextRes = DeviceDisplayHelper.getAirLevelTextRes(tvoc);
        airReading.color = DeviceDisplayHelper.getVocLevelColor(tvoc);

        // The list is cleared first so that it holds only the two readings that are not selected.
        activeReadings.clear();
        String ddp = state.getString("rddp");
        // rddp "2" selects TVOC and "1" selects PM2.5. Any other value, null included, selects
        // AQI.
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
    public int getFanSpeedCount() {
        return R.menu.menu_philips_marte_day_mode;
    }

    @Override
    public boolean isDdpOne() {
        return "1".equals(state.getString("rddp"));
    }

    @Override
    public int getLayoutRes() {
        // Only Marte devices get the marte layout; V3 and the rest share the mars layout.
        if (isMarte()) {
            return R.layout.philips_ap_detail_control_marte;
        } else {
            return R.layout.philips_ap_detail_control_mars;
        }
    }

    @Override
    public boolean isPurifying() {
        return true;
    }

    private boolean isMarte() {
        // A model ID for which hasSlashZeroSuffix is true is never Marte, whatever its software
        // version.
        if (DeviceDisplayHelper.hasSlashZeroSuffix(getModelId())) {
            return false;
        }

        String sw = getSwVersion();
        if (sw == null) {
            return false;
        }

        // True only for software versions starting with Ms34 or Ms44.
        return sw.startsWith("Ms34") || sw.startsWith("Ms44");
    }

    private boolean isMarsV3() {
        if (DeviceDisplayHelper.hasSlashZeroSuffix(getModelId())) {
            return false;
        }

        // A missing Wi-Fi version rules out V3. The parsed Wi-Fi version must reach 62, and
        // Float.parseFloat throws NumberFormatException if parseWifiVersion returns text that is
        // not a number.
        String wifi = getRawWifiVersion();
        if (wifi == null) {
            return false;
        } else {
            wifi = parseWifiVersion(wifi);
            if (Float.parseFloat(wifi) < 62) {
                return false;
            }
        }

        String sw = getSwVersion();
        if (sw == null) {
            return false;
        }

        // All three conditions must hold: no slash-zero suffix, a Wi-Fi version of at least 62,
        // and a software prefix of Ms33 or Ms43.
        return sw.startsWith("Ms33") || sw.startsWith("Ms43");
    }
}
