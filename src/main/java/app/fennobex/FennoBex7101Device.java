/*
 * Drives a BLE purifier whose poll sends only the status command. Each status reply updates the
 * fan level, the PM2.5 value and the latest reading, and stores the value in AirDatabase. Color
 * and level text use three bands whose limits depend on whether the app region is CN. Schedule and
 * clock calls do nothing for this model. A firmware update stops polling, sets mode 5 on a device
 * whose speed is 0, then passes the file to startFirmware.
 */
package app.fennobex;

import android.view.Menu;

import ble.BleConnection;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.philips.FennoBexUtils;

import fennobex.response.ReadingData;

import java.io.File;
import java.util.ArrayList;

public class FennoBex7101Device extends FennoBexController {
    /**
     * Three labels from one resource string, indexed 0 to 2 by levelNameForAqi.
     */
    private String[] levelNames;
    /**
     * Fixed at construction, so a later region change does not re-band an existing device.
     */
    private boolean isChinese;

    public FennoBex7101Device(BleConnection bleWrapper) {
        this(5, bleWrapper);
    }

    public FennoBex7101Device(int modelId, BleConnection bleWrapper) {
        super(bleWrapper);

        App parent = App.Companion.getInstance();
        // Case-insensitive compare with "CN"; a null region code counts as not CN.
        isChinese = "CN".equalsIgnoreCase(parent.getRegionCode());
        this.modelId = modelId;

        String levelText = parent.getString(R.string.FennoBex_PM25Levels3);
        // split takes a regex, so the bar is escaped. The resource needs at least three parts, or
        // levelNameForAqi throws for the higher bands.
        levelNames = levelText.split("\\|");
    }

    @Override
    protected void fillCommandList(ArrayList<DeviceCommand> sequence) {
        sequence.add(statusCmd);
    }

    @Override
    public int getLayoutId() {
        return R.layout.philips_fennobex_control_7101;
    }

    @Override
    public int getLast2HoursTitleId() {
        return R.string.last2hours;
    }

    @Override
    public int getInCarTitleId() {
        return R.string.FennoBex_InCar;
    }

    /**
     * This model has no schedule or clock handling: requestSchedule, syncDateTime, setSchedule and
     * setScheduleStatus are empty.
     */
    @Override
    public void requestSchedule() {
    }

    @Override
    public void syncDateTime() {
    }

    @Override
    public String getFaqUrl() {
        return BASE_FENNOBEX_URL + "faq_GP7101_" + FennoBexUtils.getSupportedLanguage() + ".pdf";
    }

    @Override
    public String getFaqUrlTemplate() {
        return BASE_FENNOBEX_URL + "user_manual_GP7101_" + FennoBexUtils.getSupportedLanguage() + ".pdf";
    }

    /**
     * In CN the bands are 0–99, 100–299 and 300 up; elsewhere 0–39, 40–79 and 80 up. A reading of
     * 90 is in the first band in CN but the third elsewhere, and negative values fall into the
     * first band.
     */
    @Override
    protected int getColorForValue(int pmValue) {
        if (isChinese) {
            if (pmValue < 100) {
                return -12279843;
            } else if (pmValue < 300) {
                return -1198529;
            } else {
                return -2085559;
            }
        } else {
            if (pmValue < 40) {
                return -12279843;
            } else if (pmValue < 80) {
                return -1198529;
            } else {
                return -2085559;
            }
        }
    }

    @Override
    public String getAqiType() {
        return "fennobex_7101_aqi";
    }

    @Override
    public void setSchedule(String daysOfWeek, int hour, int minute, int duration) {
    }

    /**
     * hardwareVersion packs major.minor into the high and low byte, so 0x107 is 1.7. Only 1.8
     * (0x108) or later reports an indicator, and unread -1 reports none.
     */
    @Override
    public boolean hasFilterIndicator() {
        return hardwareVersion > 0x107;
    }
    @Override
    public void setScheduleStatus(int status) {
    }

    @Override
    protected void onStatusInfo(ReadingData reading) {
        speedLevel = reading.getSpeed();
        // The device's own level picks the color through getColorForLevel, while the label comes
        // from the PM value, so the two can follow different bands.
        int colorResId = reading.getLevel();
        pm25Value = reading.getPm25();

        latestReading.value = String.format("%d", pm25Value);
        latestReading.color = getColorForLevel(colorResId);
        latestReading.level = levelNameForAqi(pm25Value);

        // Each status reply adds one value stamped with the current time.
        dataStore.insertAqi(System.currentTimeMillis(), pm25Value);
    }

    /**
     * Uses the same limits as getColorForValue; negative values give "--".
     */
    private String levelNameForAqi(int aqi) {
        if (aqi < 0) {
            return "--";
        }

        String levelName;
        if (isChinese) {
            if (aqi < 100) {
                levelName = levelNames[0];
            } else if (aqi < 300) {
                levelName = levelNames[1];
            } else {
                levelName = levelNames[2];
            }
        } else {
            if (aqi < 40) {
                levelName = levelNames[0];
            } else if (aqi < 80) {
                levelName = levelNames[1];
            } else {
                levelName = levelNames[2];
            }
        }

        return levelName;
    }

    @Override
    public void startFirmwareUpdate(File firmwarePath) {
        // Polling and the command queue are cleared before the optional wake-up and the firmware
        // transfer.
        stopPolling();
        clearQueue();

        // set default mode if was off
        if (speedLevel == 0) {
            setMode(5);
            runCommandLoop();
        }

        startFirmware(firmwarePath);
    }

    @Override
    public String getModelFamily() {
        return "FennoBex7101";
    }

    @Override
    public Menu addCarTrendMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.trends_car_id, Menu.NONE, R.string.FennoBex_InCar);
        menu.add(Menu.NONE, R.id.trends_outdoor_id, Menu.NONE, R.string.FennoBex_Outside);
        return menu;
    }

    @Override
    public Menu addHourlyTrendMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.trends_2hours_id, Menu.NONE, R.string.last2hours);
        return menu;
    }

    /**
     * The default trend menu is a single hourly entry instead of the base hourly/daily pair.
     */
    @Override
    public Menu addDefaultTrendMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.trends_hourly_id, Menu.NONE, R.string.detail_hourly_text);
        return menu;
    }
}
