/*
 * Adapts a purifier model that shows only the inherited AQI and PM2.5 readings, with no extra
 * sensor reading. It keeps a pre-filter and a NanoProtect filter entry fed from state, and picks
 * the filter label from the model ID. applyPersonalization reduces a PersonalizeBean to A or P and
 * sends it as uaset. onStateUpdated fills both readings and uses rddp to decide which one is
 * selected.
 */
package app.philips.control;

import android.content.res.Resources;

import app.cloud.CloudDevice;
import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.FilterStatus;
import io.bravotia.philips.model.PersonalizeBean;

import java.util.ArrayList;

public class MarsLeControl extends AbstractPurifier {

    private ArrayList<FilterStatus> filters;
    private FilterStatus preFilter, nanoFilter;

    public MarsLeControl(CloudDevice device, AppContext context) {
        super(device, context);
    }

    private void createFilters() {
        // The pre-filter is built with 360, and getFilters passes the same fixed value.
        preFilter = new FilterStatus(R.string.pre_filter, 360);
        nanoFilter = new FilterStatus(R.string.Philips_FilterNanoS3);
        filters = new ArrayList<>();
        filters.add(preFilter);
        filters.add(nanoFilter);
    }

    @Override
    public String getAlias() {
        return "MarsLE";
    }

    @Override
    public boolean isDdpLevelZero() {
        // The literal comes first, so a null rddp yields false instead of an exception.
        return "0".equals(state.getString("rddp"));
    }

    @Override
    public int getMenuRes() {
        return R.menu.menu_philips_comfort_preferred;
    }

    /**
     * Chooses "A" or "P" for "uaset". Each later step overrides the earlier ones, so roomIndex
     * has the last word.
     */
    @Override
    public void applyPersonalization(PersonalizeBean bean) {
        final ArrayList<Integer> readingIndices = bean.readingIndices;

        String aproMode = "A";
        boolean isMario = DeviceDisplayHelper.hasSlashZeroSuffix(getModelId());

        // With the slash-zero suffix, P requires index 0 or 3. For example, [0, 7] gives P.
        if (isMario) {
            if (readingIndices.contains(0) || readingIndices.contains(3)) {
                aproMode = "P";
            }
        } else {
            // Without the suffix, P requires that none of 1, 2 or 4 to 9 are present, so only
            // lists built from 0 and 3, or an empty list, get P. For example, [3] gives P and [3,
            // 7] stays A.
            if (!readingIndices.contains(1) && !readingIndices.contains(2)
                    && !readingIndices.contains(4) && !readingIndices.contains(5)
                    && !readingIndices.contains(6) && !readingIndices.contains(7)
                    && !readingIndices.contains(8) && !readingIndices.contains(9)) {
                aproMode = "P";
            }
        }

        // dateIndex 0 together with selection 1 resets the value to "A".
        if (bean.dateIndex == 0 && readingIndices.contains(1)) {
            aproMode = "A";
        }

        // roomIndex 1 or 4 always ends in "P", even after the reset above.
        if (1 == bean.roomIndex || 4 == bean.roomIndex) {
            aproMode = "P";
        }

        sendStringCommand("uaset", aproMode);
    }

    @Override
    public void setAqiLevel(final String s) {
        if ("1".equals(s)) {
            // "1" sends uil "1" with aqil 100. Any other value, null included, sends uil "0" with
            // aqil 0.
            sendMixedCommand("uil", "1", "aqil", 100);
        } else {
            sendMixedCommand("uil", "0", "aqil", 0);
        }
    }

    @Override
    public int getModeMenuRes() {
        return R.menu.menu_philips_marsle_mode;
    }

    @Override
    public String getUiLevel() {
        return state.getString("uil");
    }

    @Override
    public int getIconRes() {
        // GT has its own gentle-mode icon here. Any unlisted mode, including null, shows the auto
        // icon.
        String mode = getModeCodeValue();
        if ("S".equals(mode)) {
            return R.drawable.philipsfansleep;
        } else if ("T".equals(mode)) {
            return R.drawable.philipsfanturbo;
        } else if ("AG".equals(mode)) {
            return R.drawable.philipsautomars;
        } else if ("GT".equals(mode)) {
            return R.drawable.philipsmodegentle;
        }
        return R.drawable.philipsauto;
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {
        // The two filter objects are created once and updated in place on later calls.
        if (filters == null) {
            createFilters();
        }

        int errorCode = getErrorCode();
        updateFilter0(preFilter, 360, errorCode);

        String fl1 = state.getString("fltt1");
        updateFilter1(nanoFilter, DeviceDisplayHelper.getFilterLifeHours(fl1), errorCode);

        // The label is chosen on each call from the model ID: the Pro label when
        // hasSlashZeroSuffix is true, the plain label otherwise.
        if (DeviceDisplayHelper.hasSlashZeroSuffix(getModelId())) {
            nanoFilter.name = R.string.Philips_FilterNanoProS3;
        } else {
            nanoFilter.name = R.string.Philips_FilterNanoS3;
        }

        // Help text is filled only once deviceInfo is available.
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

        // PM2.5 keeps its own number but copies the AQI colour and label, so it must be written
        // after the AQI reading.
        secondaryReading.value = DeviceDisplayHelper.formatValueOrDash(getPm25Level());
        secondaryReading.color = primaryReading.color;
        secondaryReading.levelTextRes = primaryReading.levelTextRes;

        // With only two readings, the list is cleared and then holds one or both of them,
        // depending on rddp.
        activeReadings.clear();

        String ddp = state.getString("rddp");
        if ("2".equals(ddp)) {
            activeReadings.add(primaryReading);
            activeReadings.add(secondaryReading);
        } else if ("1".equals(ddp)) {
            // rddp "1" selects PM2.5 and leaves AQI active. Any value other than "1" or "2", null
            // included, selects AQI and leaves PM2.5 active.
            selectedReading = secondaryReading;
            activeReadings.add(primaryReading);
        } else {
            selectedReading = primaryReading;
            activeReadings.add(secondaryReading);
        }

        Resources resources = loader.getAppResources();
        // Advice is derived from the AQI value only.
        DeviceDisplayHelper.fillPurifierAdvice(aqi, indicator, resources);
    }

    @Override
    public boolean isDdpOne() {
        return "1".equals(state.getString("rddp"));
    }

    @Override
    public int getLayoutRes() {
        return R.layout.philips_ap_detail_control_mars;
    }

    @Override
    public boolean isPurifying() {
        return true;
    }
}
