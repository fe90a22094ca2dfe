/*
 * Shared base for purifiers that read air quality through the inherited airPort, filter data
 * through a FilterStatusPort, and a user id list through a UserInfoPort; the constructor registers
 * both ports. onDataUpdated reacts only to AirPort updates: it refreshes the two readings and the
 * single advice card in place, and it picks the preferred reading from the "ddp" property. The
 * getters hand out those same mutable objects, so callers that hold them see later updates. Fan
 * speed and child lock are written back as property maps through airPort.
 */
package app.philips.control;

import android.text.TextUtils;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import port.Command;
import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.AdviceCard;
import io.bravotia.philips.model.PHAirReading;
import io.bravotia.philips.model.PersonalizeBean;
import io.bravotia.philips.port.AirPort;
import io.bravotia.philips.port.FilterStatusPort;
import io.bravotia.philips.port.UserInfoPort;
import io.bravotia.philips.port.UserInfoProperties;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ComfortControl extends ApplianceControl {
    /**
     * Device "aqit" values for UI levels 1 to 4, translated in both directions by setFanSpeedLevel
     * and getFanSpeedLevelIndex.
     */
    private final int[] fanSpeedLevels = {1, 4, 7, 10};
    final FilterStatusPort commPort;
    final ArrayList<PHAirReading> readings;
    final ArrayList<PHAirReading> preferredReadings;
    final PHAirReading primaryReading;
    final PHAirReading secondaryReading;
    /**
     * Starts as the primary reading and stays so until the first AirPort update sets it from
     * "ddp". Until then preferredReadings is empty.
     */
    PHAirReading preferredReading;
    private final UserInfoPort userPort;
    final AdviceCard comfortCard;
    final ArrayList<AdviceCard> comfortCards = new ArrayList<>();

    public ComfortControl(NetworkNode node, CommunicationChannel commChannel, AppContext appContext) {
        super(node, commChannel, appContext);
        commPort = new FilterStatusPort(node, commChannel);
        registerPort(commPort);
        userPort = new UserInfoPort(commChannel);
        registerPort(userPort);

        readings = new ArrayList<>();
        preferredReadings = new ArrayList<>();
        primaryReading = PHAirReading.createPrimary(appContext.getAppResources());
        secondaryReading = PHAirReading.createSecondary(appContext.getAppResources());
        preferredReading = primaryReading;
        readings.add(primaryReading);
        readings.add(secondaryReading);

        comfortCard = DeviceDisplayHelper.fillPurifierAdvice(0, null, appContext.getAppResources());
        comfortCards.add(comfortCard);
    }

    /**
     * Copies the list into a String array for putArray under "userids". An empty list sends an
     * empty array.
     */
    private void saveUserIds(ArrayList<String> userIds) {
        int count = userIds.size();
        String[] array = new String[count];
        for (int i = 0; i < count; ++i) {
            array[i] = userIds.get(i);
        }
        userPort.putArray("userids", array);
    }

    @Override
    public void onDataUpdated(Command<?> data) {
        if (data instanceof AirPort) {
            int pm25 = getAirQualityIndex();
            // The primary value, color and label all come from the air quality index. The
            // secondary reading shows the PM2.5 value but reuses the primary's color and label.
            primaryReading.value = DeviceDisplayHelper.formatValueOrDash(pm25);
            primaryReading.color = DeviceDisplayHelper.getAqiColor(pm25);
            primaryReading.levelTextRes = DeviceDisplayHelper.getAirQualityLabelRes(pm25);
            secondaryReading.value = DeviceDisplayHelper.formatValueOrDash(getPm25Value());
            secondaryReading.color = primaryReading.color;
            secondaryReading.levelTextRes = primaryReading.levelTextRes;

            // a "ddp" of "1" puts the secondary reading in front
            preferredReadings.clear();
            // The list holds whichever reading is not preferred. Any value other than "1", null
            // included, makes the primary preferred. Either way the list has exactly one entry
            // after each AirPort update.
            if ("1".equals(airPort.getStringProperty("ddp"))) {
                preferredReading = secondaryReading;
                preferredReadings.add(primaryReading);
            } else {
                preferredReading = primaryReading;
                preferredReadings.add(secondaryReading);
            }

            // The return value is discarded, and comfortCards keeps the card created in the
            // constructor.
            DeviceDisplayHelper.fillPurifierAdvice(pm25, comfortCard, appContext.getAppResources());
        }
    }

    @Override
    public boolean isDdpState2() {
        return "2".equals(airPort.getStringProperty("ddp"));
    }

    @Override
    public ArrayList<PHAirReading> getPreferredReadings() {
        return preferredReadings;
    }

    @Override
    public boolean isDdpState0() {
        return "0".equals(airPort.getStringProperty("ddp"));
    }

    @Override
    public PHAirReading getSecondaryReading() {
        return secondaryReading;
    }

    @Override
    public int getPreferredMenuRes() {
        return R.menu.menu_philips_comfort_preferred;
    }

    @Override
    public ArrayList<PHAirReading> getReadings() {
        return readings;
    }

    @Override
    public boolean isPm25Type() {
        return "1".equals(airPort.getStringProperty("ddp"));
    }

    @Override
    public PHAirReading getPreferredReading() {
        return preferredReading;
    }

    @Override
    public boolean isChildLockOn() {
        return airPort.getBooleanProperty("cl");
    }

    @Override
    public void removeUserId(String id) {
        // Null or empty ids are ignored.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        UserInfoProperties userInfo = userPort.getPortProperties();
        // If user properties have not arrived yet, a reload is requested and this call removes
        // nothing, so the caller must try again after the reload.
        if (userInfo == null) {
            userPort.reloadProperties();
            return;
        }

        ArrayList<String> userIds = userInfo.userIds;
        // Sends an update only when the id was actually present. The list is edited in place
        // before it is sent.
        if (userIds.remove(id)) {
            saveUserIds(userIds);
        }
    }

    @Override
    public void setFanSpeedLevel(int level) {
        HashMap<String, Object> properties = new HashMap<>();
        // level must be 1 to 4. For example, 2 sends aqit 4, while 0 or 5 throws
        // ArrayIndexOutOfBoundsException.
        properties.put("aqit", fanSpeedLevels[level - 1]);
        airPort.putProperties(properties);
    }

    @Override
    protected void refreshUserInfo() {
        userPort.reloadProperties();
    }

    @Override
    public boolean isDdpState3() {
        return "3".equals(airPort.getStringProperty("ddp"));
    }

    @Override
    public ArrayList<PHAirReading> getTrendReadings() {
        return readings;
    }

    @Override
    public int getErrorCode() {
        return airPort.getIntProperty("err");
    }

    @Override
    public void addUserId(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // Unlike removeUserId, missing properties here return without requesting a reload.
        UserInfoProperties userInfo = userPort.getPortProperties();
        if (userInfo == null) {
            return;
        }
        ArrayList<String> userIds = userInfo.userIds;
        // Duplicates are skipped, so adding an existing id sends nothing.
        if (!userIds.contains(id)) {
            userIds.add(id);
            saveUserIds(userIds);
        }
    }

    @Override
    public int getAirQualityIndex() {
        return airPort.getIntProperty("iaql");
    }

    @Override
    public ArrayList<AdviceCard> getComfortCards() {
        return comfortCards;
    }

    @Override
    public boolean isPm25Type2() {
        return "1".equals(airPort.getStringProperty("ddp"));
    }

    @Override
    public void applyPersonalization(PersonalizeBean bean) {
    }

    @Override
    public void setChildLock(boolean enable) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("cl", enable);
        airPort.putProperties(properties);
    }

    @Override
    public PHAirReading getPrimaryReading() {
        return primaryReading;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.philips_ap_detail_control_comfort;
    }

    @Override
    public int getFanSpeedLevelIndex() {
        // Reverse lookup in fanSpeedLevels: aqit 7 gives 3, and an unlisted value gives 1.
        int fanSpeedLevel = airPort.getIntProperty("aqit");
        int levelIndex = 1;
        for (int qualityLevel : fanSpeedLevels) {
            if (qualityLevel == fanSpeedLevel) {
                return levelIndex;
            }
            levelIndex++;
        }
        return 1;
    }
}
