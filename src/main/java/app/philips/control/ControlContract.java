package app.philips.control;

import io.bravotia.philips.model.AdviceCard;
import io.bravotia.philips.model.FilterStatus;
import io.bravotia.philips.model.PHAirReading;
import io.bravotia.philips.model.PersonalizeBean;
import io.bravotia.philips.port.SensorPort;

import appliance.Device;

import java.util.ArrayList;

/**
 * What the purifier screens read and change on a purifier, over the cloud (BaseControl) or the
 * local network (ApplianceControl). A purifier without a feature keeps the neutral answer given
 * here (0, null, false) and ignores the change.
 */
public interface ControlContract extends Device {
    default void addUserId(String id) {
    }

    default void applyPersonalization(PersonalizeBean bean) {
    }

    default ArrayList<PHAirReading> getActiveReadings() {
        return null;
    }

    default ArrayList<AdviceCard> getAdvices() {
        return null;
    }

    default int getAirQualityIndex() {
        return 0;
    }

    default int getAirQualityLevel() {
        return 0;
    }

    default PHAirReading getAirReading() {
        return null;
    }

    default ArrayList<PHAirReading> getAirReadings() {
        return null;
    }

    default ArrayList<PHAirReading> getAllReadings() {
        return null;
    }

    default int getAllergenModeRes() {
        return 0;
    }

    default int getAqiIndex() {
        return 0;
    }

    default int getAqiLevel() {
        return 0;
    }

    default String getAutoModeLabel() {
        return null;
    }

    default int getAutoModeRes() {
        return 0;
    }

    default int getBacteriaModeRes() {
        return 0;
    }

    default int getCo2Level() {
        return 0;
    }

    default ArrayList<AdviceCard> getComfortCards() {
        return null;
    }

    default int getCountdownValue() {
        return 0;
    }

    default int getErrorCode() {
        return 0;
    }

    default int getFanSpeedCount() {
        return 0;
    }

    default String getFanSpeedLabel() {
        return null;
    }

    default int getFanSpeedLevel() {
        return 0;
    }

    default int getFanSpeedLevelIndex() {
        return 0;
    }

    default String getFanSpeedMode() {
        return null;
    }

    default int getFilterCount() {
        return 0;
    }

    default ArrayList<AdviceCard> getFilterList() {
        return null;
    }

    default ArrayList<FilterStatus> getFilters() {
        return null;
    }

    default String getFunction() {
        return null;
    }

    default int getHumidity() {
        return 0;
    }

    default PHAirReading getHumidityReading() {
        return null;
    }

    default int getHumiditySetpoint() {
        return 0;
    }

    default int getIconRes() {
        return 0;
    }

    default String getImageUrl() {
        return null;
    }

    default PHAirReading getIndoorReading() {
        return null;
    }

    default String getLanguage() {
        return null;
    }

    default int getLayoutRes() {
        return 0;
    }

    default int getMenuRes() {
        return 0;
    }

    default String getModeCode() {
        return null;
    }

    default String getModeCodeValue() {
        return null;
    }

    default String getModeLabel() {
        return null;
    }

    default String getModeLabel(String mode) {
        return null;
    }

    default int getModeMenuRes() {
        return 0;
    }

    default int getModeTitleRes() {
        return 0;
    }

    default int getPm25Level() {
        return 0;
    }

    default int getPm25LevelIndex() {
        return 0;
    }

    default int getPm25Value() {
        return 0;
    }

    default String getPowerState() {
        return null;
    }

    default int getPreferredMenuRes() {
        return 0;
    }

    default PHAirReading getPreferredReading() {
        return null;
    }

    default ArrayList<PHAirReading> getPreferredReadings() {
        return null;
    }

    default int getPreviousMode() {
        return 0;
    }

    default PHAirReading getPrimaryAirReading() {
        return null;
    }

    default PHAirReading getPrimaryReading() {
        return null;
    }

    default PHAirReading getPrimaryReading2() {
        return null;
    }

    default String getProductName() {
        return null;
    }

    default String getProposition() {
        return null;
    }

    default String getManualUrl() {
        return null;
    }

    default boolean usesAirQualityHistory() {
        return false;
    }

    default ArrayList<PHAirReading> getReadingList() {
        return null;
    }

    default ArrayList<PHAirReading> getReadings() {
        return null;
    }

    default ArrayList<PHAirReading> getTrendReadings() {
        return null;
    }

    default PHAirReading getSecondaryReading() {
        return null;
    }

    default int getSensorCount() {
        return 0;
    }

    default int getSensorIndex() {
        return 0;
    }

    default PHAirReading getSensorReading() {
        return null;
    }

    default int getSpeedMenuRes() {
        return 0;
    }

    default SensorPort getStatusPort() {
        return null;
    }

    default int getTempLevel() {
        return 0;
    }

    default PHAirReading getTempReading() {
        return null;
    }

    default int getTimer() {
        return 0;
    }

    default int getTvocLevel() {
        return 0;
    }

    default String getUiLevel() {
        return null;
    }

    default String getUserIdList() {
        return null;
    }

    default boolean isChildLockOn() {
        return false;
    }

    default boolean isChildLockSupported() {
        return false;
    }

    default boolean isCo2Type() {
        return false;
    }

    default boolean isDdpLevelTwo() {
        return false;
    }

    default boolean isDdpLevelZero() {
        return false;
    }

    default boolean isDdpOne() {
        return false;
    }

    default boolean isDdpOneActive() {
        return false;
    }

    default boolean isDdpState0() {
        return false;
    }

    default boolean isDdpState2() {
        return false;
    }

    default boolean isDdpState3() {
        return false;
    }

    default boolean isDdpThree() {
        return false;
    }

    default boolean isDdpThreeMode() {
        return false;
    }

    default boolean isDdpTwo() {
        return false;
    }

    default boolean isFanControllable() {
        return false;
    }

    default boolean isHumidityMeter() {
        return false;
    }

    default boolean isManualMode() {
        return false;
    }

    default boolean isNightModeEnabled() {
        return false;
    }

    default boolean isPm25Type() {
        return false;
    }

    default boolean isPm25Type2() {
        return false;
    }

    default boolean isPowerOn() {
        return false;
    }

    default boolean isPurifying() {
        return false;
    }

    default boolean isSupportedMode(String mode) {
        return false;
    }

    default boolean isTempMeter() {
        return false;
    }

    default boolean isTimerSupported() {
        return false;
    }

    default void removeUserId(String id) {
    }

    default void setAirQualityType(String type) {
    }

    default void setAqiLevel(String s) {
    }

    default void setAqiMode(int uiLevelOn) {
    }

    default void setBrightness(int level) {
    }

    default void setChildLock(boolean active) {
    }

    default void setCo2Level(int level) {
    }

    default void setCountdown(int duration) {
    }

    default void setFanSpeedLevel(int level) {
    }

    default void setFunction(String function) {
    }

    default void setHumiditySetpoint(int value) {
    }

    default void setLanguage(String language) {
    }

    default void setOscillationMode(String s) {
    }

    default void setPm25Level(int level) {
    }

    default void setPower(String on) {
    }

    default void setPurifierMode(String mode) {
    }

    default void setReserved(String command) {
    }

    default void setRoutingMode(String mode) {
    }

    default void setTimer(int delay) {
    }

    default void setUiLevel(String level) {
    }

    default void setUserIdList(String list) {
    }
}
