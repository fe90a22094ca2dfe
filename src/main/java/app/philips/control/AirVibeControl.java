/*
 * Drives an air-quality monitor whose readings come from a SensorPort registered at construction,
 * while alert levels and the user id list go through the inherited airPort. The constructor reads
 * a per-device setting keyed by the node's CPP id to choose whether CO2 or PM2.5 is the preferred
 * reading. It then builds three advice cards at their lowest band. getComfortCards re-evaluates
 * those cards from the latest port values each time it is called, so callers get fresh levels
 * without relying on onDataUpdated, which does nothing here. Subclasses only supply the
 * proposition string.
 */
package app.philips.control;

import android.content.res.Resources;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import port.Command;
import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.AdviceCard;
import io.bravotia.philips.model.PHAirReading;
import io.bravotia.philips.model.PersonalizeBean;
import io.bravotia.philips.port.SensorPort;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AirVibeControl extends ApplianceControl {
    /**
     * Device values for the four PM2.5 alert settings. A 1-based UI index selects a position, so
     * index 3 sends 7.
     */
    private final int[] pm25Levels = {1, 4, 7, 10};
    /**
     * Device values for the four CO2 alert settings, indexed the same way as pm25Levels.
     */
    private final int[] co2Levels = {1, 2, 3, 4};
    private String airQualityType;
    private final SensorPort statusPort;
    /**
     * Holds the same card objects as the three fields below, in PM2.5, CO2, humidity order, and
     * getComfortCards returns this list itself.
     */
    private final ArrayList<AdviceCard> comfortCards = new ArrayList<>();
    private AdviceCard pm25Card;
    private AdviceCard co2Card;
    private AdviceCard tempCard;

    public AirVibeControl(NetworkNode networkNode, CommunicationChannel commChannel, AppContext appContext) {
        super(networkNode, commChannel, appContext);
        this.modelId = networkNode.getModelId();
        statusPort = new SensorPort(appContext, commChannel);
        registerPort(statusPort);

        // The stored setting decides which reading the status port treats as preferred. A null or
        // unknown value makes both isCo2Type2 and isPm25Type2 false.
        String deviceSetting = appContext.getDeviceProperty(networkNode.getCppId());
        setAirQualityType(deviceSetting);

        // Cards start from a value of 0, which lands in the lowest band (CO2.0 and PM25.0) until
        // getComfortCards reads real values.
        pm25Card = updatePm25Card(0, null, appContext.getAppResources());
        co2Card = updateCo2Card(0, null, appContext.getAppResources());
        tempCard = DeviceDisplayHelper.fillHumidityAdvice(0.0F, null, appContext.getAppResources());
        comfortCards.add(pm25Card);
        comfortCards.add(co2Card);
        comfortCards.add(tempCard);
    }

    /**
     * Creates the card with icon, kind and title only when none is passed, then always rewrites
     * level, color and description. Bands use inclusive upper bounds: 800 gives CO2.0, 1000 gives
     * CO2.1, 1400 gives CO2.2, and 1401 or more gives CO2.3.
     */
    private AdviceCard updateCo2Card(int co2Level, AdviceCard co2Card, Resources resources) {
        if (co2Card == null) {
            co2Card = new AdviceCard();
            co2Card.iconRes = R.drawable.hint_co2;
            co2Card.kind = "airvibe";
            co2Card.title = resources.getString(R.string.co2_text);
        }
        if (co2Level <= 800) {
            co2Card.level = "CO2.0";
            co2Card.color = resources.getColor(R.color.philips_comfort_color0);
            co2Card.description = resources.getString(R.string.Philips_AirVibeAdvice_Title_CO2_0);
        } else if (co2Level <= 1200) {
            co2Card.level = "CO2.1";
            co2Card.color = resources.getColor(R.color.philips_comfort_color1);
            co2Card.description = resources.getString(R.string.Philips_AirVibeAdvice_Title_CO2_1);
        } else if (co2Level <= 1400) {
            co2Card.level = "CO2.2";
            co2Card.color = resources.getColor(R.color.philips_comfort_color2);
            co2Card.description = resources.getString(R.string.Philips_AirVibeAdvice_Title_CO2_2);
        } else {
            co2Card.level = "CO2.3";
            co2Card.color = resources.getColor(R.color.philips_comfort_color3);
            co2Card.description = resources.getString(R.string.Philips_AirVibeAdvice_Title_CO2_3);
        }
        return co2Card;
    }

    /**
     * Same pattern as updateCo2Card with PM2.5 bounds 12, 35 and 55. For example, 20 falls in
     * PM25.1 and 56 in PM25.3, while negative values land in PM25.0.
     */
    private AdviceCard updatePm25Card(int pm25, AdviceCard card, Resources resources) {
        if (card == null) {
            card = new AdviceCard();
            card.iconRes = R.drawable.hint_pm25;
            card.kind = "airvibe";
            card.title = resources.getString(R.string.pm25);
        }
        if (pm25 <= 12) {
            card.level = "PM25.0";
            card.color = resources.getColor(R.color.philips_comfort_color0);
            card.description = resources.getString(R.string.Philips_AirVibeAdvice_Title_PM25_0);
        } else if (pm25 <= 35) {
            card.level = "PM25.1";
            card.color = resources.getColor(R.color.philips_comfort_color1);
            card.description = resources.getString(R.string.Philips_AirVibeAdvice_Title_PM25_1);
        } else if (pm25 <= 55) {
            card.level = "PM25.2";
            card.color = resources.getColor(R.color.philips_comfort_color2);
            card.description = resources.getString(R.string.Philips_AirVibeAdvice_Title_PM25_2);
        } else {
            card.level = "PM25.3";
            card.color = resources.getColor(R.color.philips_comfort_color3);
            card.description = resources.getString(R.string.Philips_AirVibeAdvice_Title_PM25_3);
        }
        return card;
    }

    @Override
    public int getPm25LevelIndex() {
        // Reverse of setPm25Level: finds the raw value's position in pm25Levels and returns it
        // 1-based, so 10 gives 4. A value not in the table falls back to 1.
        int pm25Level = airPort.getIntProperty("pm25lvl");
        int levelIndex = 1;
        for (int qualityLevel : pm25Levels) {
            if (qualityLevel == pm25Level) {
                return levelIndex;
            }
            levelIndex++;
        }
        return 1;
    }

    @Override
    public ArrayList<PHAirReading> getPreferredReadings() {
        return statusPort.getReadings();
    }

    @Override
    public PHAirReading getSecondaryReading() {
        return statusPort.getPm25Reading();
    }

    @Override
    protected void onDataUpdated(Command<?> data) {
    }

    @Override
    public boolean isCo2Type() {
        return isCo2Type2();
    }

    @Override
    public int getPreferredMenuRes() {
        return R.menu.menu_philips_airvibe_preferred;
    }

    @Override
    public int getAirQualityLevel() {
        return statusPort.getCo2();
    }

    @Override
    public void setAirQualityType(String type) {
        this.airQualityType = type;
        // Forwarded so the port's preferred reading follows the chosen type.
        statusPort.setPreferenceReading(type);
    }

    @Override
    public SensorPort getStatusPort() {
        return statusPort;
    }

    @Override
    public void setUserIdList(String list) {
        airPort.putProperty("uil", list);
    }

    public boolean isCo2Type2() {
        return "co2".equals(airQualityType);
    }

    @Override
    public int getCo2Level() {
        return airPort.getIntProperty("co2lvl");
    }

    @Override
    public ArrayList<PHAirReading> getReadings() {
        return statusPort.getDashboardReadings();
    }

    @Override
    public String getUserIdList() {
        return airPort.getStringProperty("uil");
    }

    @Override
    public boolean isPm25Type() {
        return isPm25Type2();
    }

    @Override
    public PHAirReading getHumidityReading() {
        return statusPort.getHumidityReading();
    }

    @Override
    public PHAirReading getPreferredReading() {
        return statusPort.getPreferenceReading();
    }

    @Override
    public ArrayList<PHAirReading> getTrendReadings() {
        return statusPort.getDashboardReadings();
    }

    @Override
    public int getTempLevel() {
        return statusPort.getHumidity();
    }

    @Override
    public void setPm25Level(int level) {
        HashMap<String, Object> properties = new HashMap<>();
        // level must be 1 to 4. Any other value throws ArrayIndexOutOfBoundsException before
        // anything is sent.
        properties.put("pm25lvl", pm25Levels[level - 1]);
        airPort.putProperties(properties);
    }

    @Override
    public ArrayList<AdviceCard> getComfortCards() {
        // When given a non-null card, the update methods change that card and return it, so
        // comfortCards keeps pointing at the refreshed objects.
        pm25Card = updatePm25Card(statusPort.getPm25(), pm25Card, appContext.getAppResources());
        co2Card = updateCo2Card(statusPort.getCo2(), co2Card, appContext.getAppResources());
        tempCard = DeviceDisplayHelper.fillHumidityAdvice(statusPort.getHumidity(), tempCard, appContext.getAppResources());
        return comfortCards;
    }

    @Override
    protected void refreshUserInfo() {

    }

    @Override
    public boolean isChildLockSupported() {
        return false;
    }

    @Override
    public int getPm25Value() {
        return statusPort.getPm25();
    }

    @Override
    public boolean isPm25Type2() {
        return "pm25".equals(airQualityType);
    }

    @Override
    public void setCo2Level(int level) {
        HashMap<String, Object> properties = new HashMap<>();
        // Same 1 to 4 precondition as setPm25Level, using co2Levels.
        properties.put("co2lvl", co2Levels[level - 1]);
        airPort.putProperties(properties);
    }

    @Override
    public void applyPersonalization(PersonalizeBean bean) {
    }

    @Override
    public int getLayoutRes() {
        return R.layout.philips_ap_detail_control_airvibe;
    }

    @Override
    public String getProductName() {
        return "AirVibe";
    }

    @Override
    public String getModelNumber() {
        return "AS3501";
    }
}
