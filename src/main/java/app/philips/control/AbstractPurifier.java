/*
 * Turns a purifier's key/value state into display readings, mode and fan-speed labels, filter
 * statuses and outgoing commands. The constructor builds two air readings and one advice card and
 * puts them in readingList and filterList. onStateUpdated then refills those same objects in
 * place, so the lists stay valid for whoever holds them. The "ddp" state value decides which
 * reading becomes selectedReading and which one goes into activeReadings. Subclasses create their
 * own FilterStatus objects and refresh them through updateFilter0, updateFilter1 and
 * updateFilter2, which read the indexed "fltsts" and "flttotal" keys. Many accessors simply
 * forward to other methods.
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

/**
 * A common base class for air purifiers
 */
public abstract class AbstractPurifier extends BaseControl {

    //! Primary and secondary air quality readings
    final PHAirReading primaryReading, secondaryReading;

    //! Also, the actively reported primary reading (one of the above)
    PHAirReading selectedReading;

    //! Air quality advice card
    final AdviceCard indicator;

    /**
     * Advice cards for the screen; it starts with the air quality card and subclasses may add
     * more.
     */
    final ArrayList<AdviceCard> filterList = new ArrayList<>();
    /**
     * Every reading in a fixed order: primary, then secondary. Subclasses append further readings
     * after these two.
     */
    final ArrayList<PHAirReading> readingList = new ArrayList<>();
    /**
     * Rebuilt from scratch on each onStateUpdated. It holds the readings that were not chosen as
     * selectedReading.
     */
    final ArrayList<PHAirReading> activeReadings = new ArrayList<>();

    public AbstractPurifier(CloudDevice device, AppContext loader) {
        super(device, loader);
        primaryReading = PHAirReading.createPrimary(loader.getAppResources());
        secondaryReading = PHAirReading.createSecondary(loader.getAppResources());

        // Until the first state update, the primary reading is the one reported.
        selectedReading = primaryReading;

        readingList.add(primaryReading);
        readingList.add(secondaryReading);

        // AQ advice
        indicator = DeviceDisplayHelper.fillPurifierAdvice(0, null, loader.getAppResources());
        // onStateUpdated passes this same card back to fillPurifierAdvice with the current index,
        // so the list entry keeps its identity.
        filterList.add(indicator);
    }

    @Override
    public void setReserved(String command) {
        // The given string is sent unchanged as the "mode" value.
        sendStringCommand("mode", command);
    }

    /**
     * Reads "fltsts1" as the filter's status value and "flttotal1" as its total lifetime. The
     * total is used only when it is at least 1; otherwise the caller's capacity is used. For
     * example, flttotal1 = 0 with capacity 4800 gives update(4800, p).
     */
    protected void updateFilter1(FilterStatus filter, int capacity, int errorCode) {
        int p = state.getInt("fltsts1");
        int t = state.getInt("flttotal1");
        filter.update(t >= 1 ? t : capacity, p);
        DeviceDisplayHelper.applyFilterReplaceStatus(errorCode, p, filter, loader.getAppResources());
    }

    /**
     * Maps a mode code to a display string. P, A, B, F and AG go through overridable getters, so
     * subclasses can change those titles. A null code returns null, and an unknown code such as
     * "X" comes back as "X".
     */
    @Override
    public String getModeLabel(String mode) {
        if (mode == null)
            return null;

        Resources r = loader.getAppResources();
        if ("P".equals(mode)) {
            return r.getString(getModeTitleRes());
        } else if ("A".equals(mode)) {
            return r.getString(getAllergenModeRes());
        } else if ("B".equals(mode)) {
            return r.getString(getBacteriaModeRes());
        } else if ("N".equals(mode))
            return r.getString(R.string.Philips_ModeNightSense);
        else if ("S".equals(mode))
            return r.getString(R.string.Philips_ModeSleep);
        else if ("F".equals(mode))
            return r.getString(getFilterCount());
        else if ("AG".equals(mode))
            return r.getString(getAutoModeRes());
        else if ("T".equals(mode))
            return r.getString(R.string.Philips_ModeTurbo);
        else if ("GT".equals(mode)) {
            return r.getString(R.string.Philips_ModeGentle);
        } else if ("M".equals(mode)) {
            return r.getString(R.string.Philips_ModeManual);
        } else if ("AS".equals(mode)) {
            return r.getString(R.string.Philips_ModeAllergySleep);
        }

        return mode;
    }

    /**
     * Filter status is read from the [fltsts..] parameter and the total lifetime from
     * [flttotal..]; the given capacity is used when no total is reported.
     */
    protected void updateFilter2(FilterStatus filter, int capacity, int errorCode) {
        int p = state.getInt("fltsts2");
        int t = state.getInt("flttotal2");
        // A reported total of 0 or below falls back to the capacity. For example, flttotal2 = -1
        // with capacity 2400 gives update(2400, p).
        filter.update(t >= 1 ? t : capacity, p);
        DeviceDisplayHelper.applyFilterReplaceStatus(errorCode, p, filter, loader.getAppResources());
    }

    @Override
    public int getAllergenModeRes() {
        return R.string.Philips_ModeAllergen;
    }

    /**
     * Works like updateFilter1 and updateFilter2 on the index-0 keys. It applies the clean status
     * instead of the replace status.
     */
    protected void updateFilter0(FilterStatus filter, int capacity, int errorCode) {
        int p = state.getInt("fltsts0");
        int t = state.getInt("flttotal0");
        filter.update(t >= 1 ? t : capacity, p);
        DeviceDisplayHelper.applyFilterCleanStatus(errorCode, p, filter, loader.getAppResources());
    }

    @Override
    public String getFanSpeedMode() {
        // The "om" code returned here is the one getFanSpeedLabel decodes and setOscillationMode
        // writes.
        return state.getString("om");
    }

    @Override
    public ArrayList<PHAirReading> getActiveReadings() {
        // Returns the live list itself, so its contents change on the next onStateUpdated.
        return activeReadings;
    }

    @Override
    public PHAirReading getPrimaryAirReading() {
        return secondaryReading;
    }

    @Override
    public int getPreferredMenuRes() {
        return R.menu.menu_philips_comfort_preferred;
    }

    @Override
    public String getModeCodeValue() {
        return state.getString("mode");
    }

    @Override
    public int getCountdownValue() {
        // Reads "dt", the same key setCountdown writes.
        return state.getInt("dt");
    }

    @Override
    public String getModeLabel() {
        return getModeLabel(getModeCodeValue());
    }

    @Override
    public ArrayList<PHAirReading> getReadingList() {
        return readingList;
    }

    @Override
    public void setOscillationMode(String s) {
        // Switches to manual mode and sets the fan speed in one command
        sendStringPairCommand("mode", "M", "om", s);
    }

    @Override
    public int getSpeedMenuRes() {
        return R.menu.menu_philips_comfort_speed;
    }

    @Override
    public int getPreviousMode() {
        return state.getInt("dtrs");
    }

    @Override
    public PHAirReading getSensorReading() {
        return selectedReading;
    }

    @Override
    public boolean isChildLockOn() {
        // Reads "cl", the same key setChildLock writes.
        return state.getBoolean("cl");
    }

    @Override
    public boolean isManualMode() {
        // "M" is the mode code that setOscillationMode sends along with the speed.
        return "M".equals(getModeCodeValue());
    }

    @Override
    public int getAutoModeRes() {
        return R.string.Philips_ModeAuto;
    }

    /**
     * Outside mode "M" this returns the Auto label without reading "om". In manual mode it maps s,
     * t, 1, 2, 3 and a to labels, returns null when "om" is missing, and returns any other code
     * raw. For example, mode "M" with om "2" gives fan_speed_2.
     */
    @Override
    public String getFanSpeedLabel() {

        Resources r = loader.getAppResources();
        if (!"M".equals(getModeCodeValue())) {
            // Outside manual mode there is no speed to report
            return r.getString(R.string.PA_Auto);
        }

        String value = getFanSpeedMode();

        if (value == null)
            return null;

        if ("s".equals(value)) {
            return r.getString(R.string.Philips_SpeedSleep);
        } else if ("t".equals(value)) {
            return r.getString(R.string.PA_Turbo);
        } else if ("1".equals(value)) {
            return r.getString(R.string.fan_speed_1);
        } else if ("2".equals(value)) {
            return r.getString(R.string.fan_speed_2);
        } else if ("3".equals(value)) {
            return r.getString(R.string.fan_speed_3);
        } else if ("a".equals(value)) {
            return r.getString(R.string.PA_Auto);
        }

        return value;
    }

    @Override
    public ArrayList<PHAirReading> getAllReadings() {
        return readingList;
    }

    @Override
    public void onStateUpdated() {

        // The index is fetched once and used for the reading, its colour, its label and the advice
        // card.
        int aqi = getAirQualityIndex();
        primaryReading.value = DeviceDisplayHelper.formatValueOrDash(aqi);
        primaryReading.color = DeviceDisplayHelper.getAqiColor(aqi);
        primaryReading.levelTextRes = DeviceDisplayHelper.getAirQualityLabelRes(aqi);

        secondaryReading.value = DeviceDisplayHelper.formatValueOrDash(getPm25Level());
        // The PM2.5 reading takes the index's colour and level text, not values derived from its
        // own number.
        secondaryReading.color = primaryReading.color;
        secondaryReading.levelTextRes = primaryReading.levelTextRes;

        // Cleared first so the list holds exactly one reading after each update.
        this.activeReadings.clear();
        // Only "0" selects the index reading. Any other value, including a missing one, selects
        // the PM2.5 reading and lists the index as active.
        if ("0".equals(state.getString("ddp"))) {
            selectedReading = primaryReading;
            activeReadings.add(secondaryReading);
        } else {
            selectedReading = secondaryReading;
            activeReadings.add(primaryReading);
        }

        DeviceDisplayHelper.fillPurifierAdvice(aqi, indicator, loader.getAppResources());
    }

    @Override
    public int getModeTitleRes() {
        // The pollution title is used when isMarketVariant accepts the model id; otherwise the
        // general title is used.
        return DeviceDisplayHelper.isMarketVariant(getModelId()) ?
                R.string.Philips_ModePollution : R.string.Philips_ModeGeneral;
    }

    @Override
    public int getFilterCount() {
        String model = getModelId();
        // A model id ending in "/00" or "/01" gets the formaldehyde mode string. Any other id,
        // including null, gets the gas string. getModeLabel uses this for code "F".
        return model != null && (model.endsWith("/00") || model.endsWith("/01")) ?
                R.string.Philips_ModeFormaldehyde : R.string.Philips_ModeGas;
    }

    @Override
    public ArrayList<AdviceCard> getFilterList() {
        return filterList;
    }

    @Override
    public void setCountdown(int duration) {
        sendIntCommand("dt", duration);
    }

    @Override
    public int getBacteriaModeRes() {
        return R.string.Philips_ModeBacteria;
    }

    @Override
    public void setChildLock(boolean active) {
        super.sendBooleanCommand("cl", active);
    }

    @Override
    public PHAirReading getAirReading() {
        return primaryReading;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.philips_ap_detail_control_comfort;
    }

    @Override
    public String getLocation() {
        return "AirPurifier";
    }

    /** The allergen index ("iaql"), which the readings above are computed from. */
    @Override
    public int getAirQualityIndex() {
        return getAqiIndex();
    }

    /** What the control screen shows: every reading, each as a trend tab, and the advice cards. */
    @Override
    public ArrayList<PHAirReading> getReadings() {
        return getAllReadings();
    }

    @Override
    public ArrayList<PHAirReading> getTrendReadings() {
        // Returns the same readingList instance as getReadings and getAllReadings.
        return getReadingList();
    }

    @Override
    public ArrayList<AdviceCard> getComfortCards() {
        return getFilterList();
    }

    /** The screen's dial: the index when "ddp" is "0", PM2.5 when it is "1". */
    @Override
    public boolean isDdpState0() {
        return isDdpLevelZero();
    }

    @Override
    public boolean isPm25Type() {
        return isDdpOne();
    }

    @Override
    public PHAirReading getSecondaryReading() {
        return getPrimaryAirReading();
    }

    @Override
    public int getPm25Value() {
        // The same value onStateUpdated formats into secondaryReading.
        return getPm25Level();
    }
}
