/*
 * Drives one locally connected purifier model over an air port, turning raw properties into one
 * indoor air reading, two advice cards and four filter entries. The constructor builds the reading
 * and the cards once and stores them in lists that the getters return as the same instances.
 * onDataUpdated and getAdvices then rewrite those objects in place, so a screen holding a list
 * sees new values after the next refresh. Filter entries are built on the first getFilters call
 * and refreshed from "fs1" to "fs4" each time. Child lock, oscillation and fan speed are written
 * straight to the port as string properties.
 */
package app.philips.control;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.text.TextUtils;

import app.philips.devicedisplay.AppContext;
import com.philips.cdp.dicommclient.networknode.NetworkNode;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.AdviceCard;
import io.bravotia.philips.model.FilterStatus;
import io.bravotia.philips.model.PHAirReading;
import io.bravotia.philips.model.PersonalizeBean;
import io.bravotia.philips.port.AirPort;
import port.Command;

import java.util.ArrayList;

public class JaguarControl extends ApplianceControl {
    /**
     * Fan levels 1 to 4 map by position to these strings for "aqit"; getFanSpeedLevel reverses the
     * lookup.
     */
    private final String[] aqiLevels = new String[]{"13", "19", "29", "40"};
    /**
     * One list shared by getAirReadings, getReadings and getTrendReadings; it only ever holds the
     * indoor reading.
     */
    private final ArrayList<PHAirReading> readings = new ArrayList<>();
    private final PHAirReading indoorReading;
    /**
     * Holds the purifier and workout cards in that order; the two card fields point at the same
     * objects.
     */
    private final ArrayList<AdviceCard> advices = new ArrayList<>();
    private FilterStatus preFilter;
    private FilterStatus multiCareFilter;
    private FilterStatus activeCarbonFilter;
    private FilterStatus hepaFilter;
    private ArrayList<FilterStatus> filters;
    private AdviceCard purifierAdvice;
    private AdviceCard workoutAdvice;

    public JaguarControl(NetworkNode networkNode, com.philips.cdp2.commlib.core.communication.CommunicationChannel port, AppContext appContext) {
        super(networkNode, port, appContext);
        modelName = "AC4373";
        // The reading must exist before any onDataUpdated call rewrites it, so it is built here,
        // ahead of any data.
        indoorReading = PHAirReading.createIndoorAirReading(appContext.getAppResources());
        readings.add(indoorReading);
        // Both cards start from an index of 0, so they open in their lowest band until getAdvices
        // runs with a real value.
        purifierAdvice = buildPurifierAdvice(0, null, appContext.getAppResources());
        workoutAdvice = buildWorkoutAdvice(0, null, appContext.getAppResources());
        advices.add(purifierAdvice);
        advices.add(workoutAdvice);
    }

    /**
     * Reuses the given card, or creates one with kind, icon and title set only at creation. Level,
     * color and text are rewritten on every call from the index: up to 14 is low, 15 to 23 is
     * medium, above 23 is high. For example, 20 gives medium.
     */
    private AdviceCard buildWorkoutAdvice(int aqi, AdviceCard adviceCard, Resources res) {
        if (adviceCard == null) {
            adviceCard = new AdviceCard();
            adviceCard.kind = "indoor";
            adviceCard.iconRes = R.drawable.indoor;
            adviceCard.title = res.getString(R.string.workoutIndoor);
        }

        if (aqi <= 14) {
            adviceCard.level = "low";
            adviceCard.color = res.getColor(R.color.health_hint_color1);
            adviceCard.description = res.getString(R.string.jaguar_advice_workout_1);
        } else if (aqi <= 23) {
            adviceCard.level = "medium";
            adviceCard.color = res.getColor(R.color.health_hint_color2);
            adviceCard.description = res.getString(R.string.jaguar_advice_workout_2);
        } else {
            adviceCard.level = "high";
            adviceCard.color = res.getColor(R.color.health_hint_color3);
            adviceCard.description = res.getString(R.string.jaguar_advice_workout_3);
        }
        return adviceCard;
    }

    /**
     * Same pattern as the workout card, with bands good, moderate and unhealthy at the same
     * cut-offs; 30 gives unhealthy.
     */
    private AdviceCard buildPurifierAdvice(int aqi, AdviceCard adviceCard, Resources res) {
        if (adviceCard == null) {
            adviceCard = new AdviceCard();
            adviceCard.kind = "purifier";
            adviceCard.iconRes = R.drawable.purifier;
            adviceCard.title = res.getString(R.string.Philips_Advice_Purifier);
        }

        if (aqi <= 14) {
            adviceCard.level = "good";
            adviceCard.color = res.getColor(R.color.health_hint_color2);
            adviceCard.description = res.getString(R.string.jaguar_advice_purifier_1);
        } else if (aqi <= 23) {
            adviceCard.level = "moderate";
            adviceCard.color = res.getColor(R.color.health_hint_color2);
            adviceCard.description = res.getString(R.string.jaguar_advice_purifier_2);
        } else {
            adviceCard.level = "unhealthy";
            adviceCard.color = res.getColor(R.color.health_hint_color3);
            adviceCard.description = res.getString(R.string.jaguar_advice_purifier_3);
        }
        return adviceCard;
    }

    /**
     * Three states by hours left. At 120 or more it shows the replace-in message with hours
     * divided by 8 as the format argument (400 gives 50). From 1 to 119 it shows replace now, and
     * 0 or below shows the lock message.
     */
    @SuppressLint("StringFormatInvalid")
    private void applyCarbonFilterStatus(int leftHours, FilterStatus filter, Resources res) {
        if (leftHours >= 8 * 15) {
            filter.color = -16742205;
            filter.text = res.getString(R.string.Filter_ReplaceInDays, leftHours / 8);
        } else if (leftHours < 8 * 15 && leftHours > 0) {
            filter.color = -6736948;
            filter.text = res.getString(R.string.Filter_ReplaceNow);
        } else {
            filter.color = -3334357;
            filter.text = res.getString(R.string.Filter_Lock);
        }
    }

    private void applyHepaFilterStatus(int leftHours, FilterStatus filter, Resources res) {
        // HEPA uses exactly the carbon thresholds and texts.
        applyCarbonFilterStatus(leftHours, filter, res);
    }

    /**
     * Maps the index to five bands with cut-offs at 14, 23, 35 and 95. The level string and the
     * displayed value are both the band number, e.g. 40 gives "4". Bands 4 and 5 share a label
     * text but differ in color.
     */
    private void applyAirQualityReading(int aqi, PHAirReading reading) {
        if (aqi <= 14) {
            reading.level = "1";
            reading.value = String.format("%d", 1);
            reading.levelTextRes = R.string.jaguar_indoor_air_good;
            reading.color = -15482398;
        } else if (aqi <= 23) {
            reading.level = "2";
            reading.value = String.format("%d", 2);
            reading.levelTextRes = R.string.jaguar_indoor_air_moderate;
            reading.color = -6277712;
        } else if (aqi <= 35) {
            reading.level = "3";
            reading.value = String.format("%d", 3);
            reading.levelTextRes = R.string.jaguar_indoor_air_unhealthy;
            reading.color = -3194494;
        } else if (aqi <= 95) {
            reading.level = "4";
            reading.value = String.format("%d", 4);
            reading.levelTextRes = R.string.jaguar_indoor_air_very_unhealthy;
            reading.color = -2411716;
        } else {
            reading.level = "5";
            reading.value = String.format("%d", 5);
            reading.levelTextRes = R.string.jaguar_indoor_air_very_unhealthy;
            reading.color = -5892575;
        }
    }

    /**
     * Like the carbon rule but with a 176-hour threshold; the argument is still hours divided by
     * 8, so 200 gives 25.
     */
    @SuppressLint("StringFormatInvalid")
    private void applyMultiCareFilterStatus(int leftHours, FilterStatus multiCareFilter, Resources res) {
        if (leftHours >= 16 * 11) {
            multiCareFilter.color = -16742205;
            multiCareFilter.text = res.getString(R.string.Filter_ReplaceInDays, leftHours / 8);
        } else if (leftHours < 16 * 11 && leftHours > 0) {
            multiCareFilter.color = -6736948;
            multiCareFilter.text = res.getString(R.string.Filter_ReplaceNow);
        } else {
            multiCareFilter.color = -3334357;
            multiCareFilter.text = res.getString(R.string.Filter_Lock);
        }
    }

    /**
     * Uses the clean texts instead of replace texts. At 8 hours or more it passes hours divided by
     * 8 (20 gives 2); from 1 to 7 it shows clean today, and 0 or below shows clean now.
     */
    @SuppressLint("StringFormatInvalid")
    private void applyPreFilterStatus(int leftHours, FilterStatus preFilter, Resources res) {
        if (leftHours >= 8) {
            preFilter.color = -16742205;
            preFilter.text = res.getString(R.string.Filter_CleanDays, leftHours / 8);
        } else if (leftHours < 8 && leftHours > 0) {
            preFilter.color = -6736948;
            preFilter.text = res.getString(R.string.Filter_CleanToday);
        } else {
            preFilter.color = -3334357;
            preFilter.text = res.getString(R.string.Filter_CleanNow);
        }
    }

    private void createFilters() {
        // With integer division the second arguments evaluate to 112, 960, 2880 and 2880. The list
        // order pre, multi-care, carbon, HEPA matches the "fs1" to "fs4" read order in getFilters.
        preFilter = new FilterStatus(R.string.pre_filter, 24 * 14 / 3);
        multiCareFilter = new FilterStatus(R.string.multi_care_filter, 24 * 80 / 2);
        activeCarbonFilter = new FilterStatus(R.string.active_carbon_filter, 24 * 120);
        hepaFilter = new FilterStatus(R.string.hepa_filter, 24 * 120);
        filters = new ArrayList<>();
        filters.add(preFilter);
        filters.add(multiCareFilter);
        filters.add(activeCarbonFilter);
        filters.add(hepaFilter);
    }

    @Override
    protected void onInitialized() {
    }

    @Override
    public String getModeCode() {
        return "M";
    }

    @Override
    public String getAutoModeLabel() {
        return appContext.getAppResources().getString(R.string.Philips_ModeAuto);
    }

    @Override
    public ArrayList<PHAirReading> getAirReadings() {
        return readings;
    }

    @Override
    public void onDataUpdated(Command<?> command) {
        // Only air port updates refresh the indoor reading; other commands leave it as it was.
        if (command instanceof AirPort) {
            applyAirQualityReading(airPort.getIntProperty("aqi"), indoorReading);
        }
    }

    @Override
    public void applyPersonalization(PersonalizeBean bean) {
    }

    @Override
    public void setOscillationMode(String mode) {
        airPort.putProperty("om", mode);
    }

    @Override
    public int getSpeedMenuRes() {
        return R.menu.menu_philips_jaguar_speed;
    }

    /** Its one reading, shown in the readings and as the trend's tab. */
    @Override
    public ArrayList<PHAirReading> getReadings() {
        return readings;
    }

    @Override
    public ArrayList<PHAirReading> getTrendReadings() {
        return readings;
    }

    /** The advice cards the screen shows: the purifier and workout cards. */
    @Override
    public ArrayList<AdviceCard> getComfortCards() {
        return getAdvices();
    }

    @Override
    public PHAirReading getIndoorReading() {
        return indoorReading;
    }

    @Override
    public boolean isChildLockOn() {
        return "1".equals(airPort.getStringProperty("cl"));
    }

    @Override
    public void setFanSpeedLevel(int level) {
        // Level must be 1 to 4, e.g. 3 writes "29"; any other value throws an index error before
        // anything is written.
        airPort.putProperty("aqit", aqiLevels[level - 1]);
    }

    @Override
    public String getFanSpeedLabel() {
        // Returns null when the port reports no mode. "s", "t", "1" to "3" and "a" map to labels,
        // and any other code is returned unchanged.
        String speed = getFanSpeedMode();
        if (speed == null) return null;
        Resources res = appContext.getAppResources();
        if ("s".equals(speed)) {
            return res.getString(R.string.PA_Silent);
        } else if ("t".equals(speed)) {
            return res.getString(R.string.PA_Turbo);
        } else if ("1".equals(speed)) {
            return res.getString(R.string.fan_speed_1);
        } else if ("2".equals(speed)) {
            return res.getString(R.string.fan_speed_2);
        } else if ("3".equals(speed)) {
            return res.getString(R.string.fan_speed_3);
        } else if ("a".equals(speed)) {
            return res.getString(R.string.PA_Auto);
        }
        return speed;
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {
        if (filters == null) createFilters();

        // Each filter stores the raw remaining value, then gets its color and text from its
        // matching rule. All four values are read from the port on every call.
        int pf = airPort.getIntProperty("fs1");
        preFilter.setRemaining(pf);
        applyPreFilterStatus(pf, preFilter, appContext.getAppResources());

        int mc = airPort.getIntProperty("fs2");
        multiCareFilter.setRemaining(mc);
        applyMultiCareFilterStatus(mc, multiCareFilter, appContext.getAppResources());

        int ac = airPort.getIntProperty("fs3");
        activeCarbonFilter.setRemaining(ac);
        applyCarbonFilterStatus(ac, activeCarbonFilter, appContext.getAppResources());

        int hepa = airPort.getIntProperty("fs4");
        hepaFilter.setRemaining(hepa);
        applyHepaFilterStatus(hepa, hepaFilter, appContext.getAppResources());

        // The pre-filter gets no help text; the other three take theirs from the device model, and
        // only once a model is loaded.
        if (deviceModel != null) {
            multiCareFilter.helpText = deviceModel.getEasyCare();
            activeCarbonFilter.helpText = deviceModel.getActivatedCarbon();
            hepaFilter.helpText = deviceModel.getHepa();
        }

        return filters;
    }

    @Override
    public String getProposition() {
        return null;
    }

    @Override
    public boolean isDdpLevelZero() {
        // Reports level zero whatever the port state is.
        return true;
    }

    @Override
    public String getModelId() {
        return "AC4373";
    }

    @Override
    public int getLayoutRes() {
        return R.layout.philips_ap_detail_control_jaguar;
    }

    @Override
    public int getAqiIndex() {
        return airPort.getIntProperty("aqi");
    }

    @Override
    public ArrayList<AdviceCard> getAdvices() {
        // Reads the index once so both cards use the same value. The builders receive the existing
        // cards and update them in place, so the advices list needs no rebuild.
        int aqi = getAqiIndex();
        purifierAdvice = buildPurifierAdvice(aqi, purifierAdvice, appContext.getAppResources());
        workoutAdvice = buildWorkoutAdvice(aqi, workoutAdvice, appContext.getAppResources());
        return advices;
    }

    @Override
    public String getImageUrl() {
        // Falls back to a fixed image address when no device model is loaded.
        if (deviceModel != null) {
            return deviceModel.icon;
        }
        return "https://images.example/AC4375.jpg";
    }

    @Override
    public void setChildLock(boolean lockOn) {
        // Writes "1" or "0", the same strings isChildLockOn compares against.
        airPort.putProperty("cl", lockOn ? "1" : "0");
    }

    @Override
    public PHAirReading getAirReading() {
        return indoorReading;
    }

    @Override
    public int getFanSpeedLevel() {
        // Compares as text, so "29" gives 3. A null or unknown value falls back to level 1.
        String aqit = airPort.getStringProperty("aqit");
        String[] arr = aqiLevels;
        int index = 1;
        for (String level : arr) {
            if (TextUtils.equals(level, aqit)) return index;
            index++;
        }
        return 1;
    }

    @Override
    public boolean isTimerSupported() {
        return true;
    }

    @Override
    public boolean isFanControllable() {
        return true;
    }
}
