/*
 * Base for cloud purifiers: it reads the device's last reported state by key and writes changes by
 * sending single or paired commands. Getters read keys such as "pwr", "ddp", "aqil" and "err" from
 * the shared state map, and setters send to those same keys. A value set here therefore shows in
 * the getters only after new state arrives. Many methods return 0, null or false, or do nothing,
 * as defaults for subclasses to override.
 */
package app.philips.control;

import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.PHAirReading;
import io.bravotia.philips.model.PersonalizeBean;

import appliance.BaseAppliance;
import app.cloud.CloudDevice;
import app.philips.devicedisplay.AppContext;

abstract public class BaseControl extends BaseAppliance implements ControlContract {
    /**
     * Fan levels 1 to 4 map by position to these values, which are sent as "aqit". The same array
     * turns a reported value back into a level.
     */
    private final int[] aqiSpeedLevels = new int[]{1, 4, 7, 10};

    public BaseControl(CloudDevice cloudDevice, AppContext appContext) {
        super(cloudDevice, appContext);
    }

    @Override
    public boolean isDdpThree() {
        // "ddp" is compared as text in every ddp check, so a numeric-looking value with extra
        // characters, or null, never matches.
        return "3".equals(state.getString("ddp"));
    }

    @Override
    public void setOscillationMode(String mode) {
    }

    @Override
    public void setPower(String on) {
        sendStringCommand("pwr", on);
    }

    @Override
    public void setFanSpeedLevel(int level) {
        // Level must be 1 to 4; level 2 sends 4. Level 0 or 5 throws
        // ArrayIndexOutOfBoundsException before anything is sent.
        sendIntCommand("aqit", aqiSpeedLevels[level - 1]);
    }

    @Override
    public void setChildLock(boolean on) {
    }

    @Override
    public String getLanguage() {
        return state.getString("language");
    }

    @Override
    public void setLanguage(String language) {
        sendStringCommand("language", language);
    }

    @Override
    public int getHumiditySetpoint() {
        return state.getInt("rhset");
    }

    @Override
    public int getHumidity() {
        return state.getInt("rh");
    }

    /**
     * This getter, like the other null-returning reading getters here, leaves readings to
     * subclasses, so callers of the base defaults must handle null.
     */
    @Override
    public PHAirReading getPrimaryAirReading() {
        return null;
    }

    @Override
    public int getTvocLevel() {
        return state.getInt("tvoc");
    }

    @Override
    public String getFanSpeedLabel() {
        return null;
    }

    @Override
    public void setCountdown(int hours) {
    }

    @Override
    public int getFanSpeedLevel() {
        // Returns the 1-based position of the reported value in the speed table, e.g. 7 gives 3. A
        // value not in the table falls back to level 1.
        int aqit = state.getInt("aqit");
        int index = 1;
        for (int speed : aqiSpeedLevels) {
            if (speed == aqit) return index;
            index++;
        }
        return 1;
    }

    @Override
    public int getTimer() {
        return 0;
    }

    @Override
    public boolean isNightModeEnabled() {
        return false;
    }

    @Override
    public boolean isTimerSupported() {
        return false;
    }

    @Override
    public void setTimer(int delay) {
    }

    @Override
    public void applyPersonalization(PersonalizeBean bean) {
    }

    @Override
    public int getFanSpeedCount() {
        return 0;
    }

    @Override
    public String getFanSpeedMode() {
        return null;
    }

    @Override
    public boolean isChildLockOn() {
        return false;
    }

    @Override
    public int getPreferredMenuRes() {
        return 0;
    }

    @Override
    public int getSpeedMenuRes() {
        return 0;
    }

    @Override
    public void setBrightness(int level) {
    }

    @Override
    public PHAirReading getSecondaryReading() {
        return null;
    }

    @Override
    public void setReserved(String mode) {
    }

    @Override
    public int getPreviousMode() {
        return 0;
    }

    @Override
    public int getModeTitleRes() {
        return 0;
    }

    @Override
    public int getModeMenuRes() {
        return 0;
    }

    @Override
    public int getFilterCount() {
        return 0;
    }

    @Override
    public PHAirReading getIndoorReading() {
        return null;
    }

    @Override
    public int getLayoutRes() {
        return 0;
    }

    @Override
    public PHAirReading getPrimaryReading2() {
        return null;
    }

    @Override
    public PHAirReading getAirReading() {
        return null;
    }

    @Override
    public int getSensorIndex() {
        return 0;
    }

    @Override
    public boolean isSupportedMode(String mode) {
        return false;
    }

    @Override
    public int getIconRes() {
        // Default icon for every subclass that does not override it.
        return R.drawable.philipsauto;
    }

    @Override
    public String getModeCode() {
        return null;
    }

    @Override
    public int getCountdownValue() {
        return 0;
    }

    @Override
    public String getAutoModeLabel() {
        return null;
    }

    @Override
    public int getRssi() {
        return 0;
    }

    @Override
    public void setFunction(String function) {
        sendStringCommand("func", function);
    }

    @Override
    public boolean isDdpLevelTwo() {
        return "2".equals(state.getString("ddp"));
    }

    @Override
    public boolean isDdpLevelZero() {
        return "0".equals(state.getString("ddp"));
    }

    @Override
    public boolean isDdpThreeMode() {
        return "3".equals(state.getString("ddp"));
    }

    @Override
    public int getAqiLevel() {
        return state.getInt("aqil");
    }

    @Override
    public void setRoutingMode(String mode) {
        sendStringCommand("ddp", mode);
    }

    @Override
    public void setUiLevel(String level) {
        sendStringCommand("aqil", level);
    }

    @Override
    public boolean isPurifying() {
        return false;
    }

    @Override
    public boolean isPowerOn() {
        // Power counts as on only when "pwr" is exactly the string "1".
        return "1".equals(state.getString("pwr"));
    }

    @Override
    public String getUiLevel() {
        return state.getString("aqil");
    }

    @Override
    public boolean isDdpOneActive() {
        return "1".equals(state.getString("ddp"));
    }

    @Override
    public String getFunction() {
        return state.getString("func");
    }

    @Override
    public void setAqiMode(int uiLevelOn) {
        // Both branches send the given level as "aqil". "uil" is "0" only when the level is 0 and
        // "1" for any other value, negatives included; e.g. 3 sends uil "1" and aqil 3.
        if (uiLevelOn == 0) sendMixedCommand("uil", "0", "aqil", uiLevelOn);
        else
            sendMixedCommand("uil", "1", "aqil", uiLevelOn);
    }

    @Override
    public int getAqiIndex() {
        return state.getInt("iaql");
    }

    @Override
    public int getPm25Level() {
        return state.getInt("pm25");
    }

    @Override
    public void setHumiditySetpoint(int value) {
        sendIntCommand("rhset", value);
    }

    @Override
    public int getErrorCode() {
        return state.getInt("err");
    }

    @Override
    public String getPowerState() {
        return state.getString("pwr");
    }

    @Override
    public boolean isDdpTwo() {
        return "2".equals(state.getString("ddp"));
    }

    @Override
    public boolean isDdpOne() {
        return "1".equals(state.getString("ddp"));
    }

    @Override
    public boolean isAvailable() {
        // Availability depends only on whether any state has been received, not on power or error
        // code.
        return !state.isEmpty();
    }
}
