/*
 * Drives a BLE purifier that polls status and then PM readings. Status replies update the fan
 * level, PM2.5 and the latest reading unless the device is in auto mode. PM replies refresh
 * separate PM1 and PM10 readings, which getReadings exposes. Color and level text follow six PM
 * bands with limits at 35, 75, 115, 150 and 250, and the labels come from the resource chosen by
 * levelNamesResId.
 */
package app.fennobex;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.ReadingBean;
import com.galrilor.airindex.philips.FennoBexUtils;

import ble.BleConnection;

import fennobex.response.PmReading;
import fennobex.response.ReadingData;

import java.util.ArrayList;

public class FennoBex9101Device extends FennoBexController {
    private ReadingBean pm1Reading;
    private ReadingBean pm10Reading;

    /**
     * Holds pm1Reading then pm10Reading; getReadings returns this same list, so callers see later
     * updates in place.
     */
    protected ArrayList<ReadingBean> readings;
    protected String[] levelNames;

    public FennoBex9101Device(BleConnection bleWrapper) {
        this(6, bleWrapper);
    }

    public FennoBex9101Device(int modelId, BleConnection bleWrapper) {
        super(bleWrapper);
        this.modelId = modelId;

        readings = new ArrayList<>();
        pm1Reading = ReadingBean.createPm1();
        pm10Reading = ReadingBean.createPm10();
        readings.add(pm1Reading);
        readings.add(pm10Reading);

        App parent = App.Companion.getInstance();
        // levelNamesResId can be overridden and is called inside this constructor, before any
        // subclass fields are set.
        String levelText = parent.getString(levelNamesResId());
        levelNames = levelText.split("\\|");
    }

    @Override
    protected void fillCommandList(ArrayList<DeviceCommand> sequence) {
        sequence.add(statusCmd);
        sequence.add(pmCmd);
    }

    @Override
    protected void onPmInfo(PmReading reading) {
        int pm1 = reading.getPm1();
        updatePm1Reading(pm1);

        int pm10 = reading.getPm10();
        updatePm10Reading(pm10);

        logDebug(String.format("PM1 = %s, PM10 = %s", pm1, pm10));
    }

    @Override
    protected void onStatusInfo(ReadingData reading) {
        // In auto mode status replies are ignored entirely, so speed and PM2.5 keep their last
        // values. The base isAutoMode always returns false.
        if (isAutoMode()) {
            return;
        }

        speedLevel = reading.getSpeed();
        pm25Value = reading.getPm25();
        int colorResId = reading.getLevel();
        updateLatestReading(colorResId);
    }

    /**
     * Color comes from the PM bands of getColorForValue, and the label from levelNameForAqi.
     */
    private void updatePm1Reading(int pm25) {
        pm1Reading.value = String.valueOf(pm25);
        pm1Reading.color = getColorForValue(pm25);
        pm1Reading.level = levelNameForAqi(pm25);
    };

    private void updatePm10Reading(int pm25) {
        pm10Reading.value = String.valueOf(pm25);
        pm10Reading.color = getColorForValue(pm25);
        pm10Reading.level = levelNameForAqi(pm25);
    }

    /**
     * The color follows the device-reported level through getColorForLevel, not the PM bands used
     * for the label.
     */
    private void updateLatestReading(int colorResId) {
        latestReading.value = String.valueOf(pm25Value);
        latestReading.color = getColorForLevel(colorResId);
        latestReading.level = levelNameForAqi(pm25Value);
    }

    @Override
    public ArrayList<ReadingBean> getReadings() {
        return readings;
    }

    @Override
    public int getLayoutId() {
        return R.layout.philips_fennobex_control_9101;
    }

    @Override
    public int getMenuId() { return R.menu.menu_philips_fennobex9101_mode; }

    @Override
    public String getAqiType() {
        return "fennobex_9101_aqi";
    }

    /**
     * Derived from runHours rather than pm25Value, using integer division by 40: 100 hours gives
     * 2, and anything under 40 gives 0.
     */
    @Override
    public int getPmValue() {
        return runHours < 1 ? 0 : runHours / 40;
    }

    @Override
    public boolean hasFilterIndicator() {
        return true;
    }

    @Override
    public boolean supportsPm1() { return true; }
    @Override
    public boolean hasDualSensors() { return true; }

    @Override
    public String getFaqUrl() {
        return BASE_FENNOBEX_URL + "faq_GP9101_" + FennoBexUtils.getSupportedLanguage() + ".pdf";
    }

    @Override
    public String getFaqUrlTemplate() {
        return BASE_FENNOBEX_URL + "user_manual_GP9101_" + FennoBexUtils.getSupportedLanguage() + ".pdf";
    }

    @Override
    public String getModelFamily() {
        return "FennoBex9101";
    }

    protected int levelNamesResId() {
        return R.string.FennoBex_PM25Levels6;
    }

    /**
     * Upper limits are inclusive: 35 gives index 0, 36 index 1 and 251 index 5. The label resource
     * needs six parts.
     */
    protected String levelNameForAqi(int aqi) {
        if (aqi < 0) {
            return "--";
        }

        String levelName;
        if (aqi <= 35) {
            levelName = levelNames[0];
        } else if (aqi <= 75) {
            levelName = levelNames[1];
        } else if (aqi <= 115) {
            levelName = levelNames[2];
        } else if (aqi <= 150) {
            levelName = levelNames[3];
        } else if (aqi <= 250) {
            levelName = levelNames[4];
        } else {
            levelName = levelNames[5];
        }

        return levelName;
    }

    /**
     * Uses the same inclusive limits as levelNameForAqi; negative values get a separate value,
     * matching the "--" label.
     */
    @Override
    protected int getColorForValue(int pmValue) {
        if (pmValue < 0) {
            return -7829368;
        }

        if (pmValue <= 35) {
            return -13513423;
        } else if (pmValue <= 75) {
            return -1198529;
        } else if (pmValue <= 115) {
            return -1540071;
        } else if (pmValue <= 150) {
            return -2085559;
        } else if (pmValue <= 250) {
            return -5167427;
        } else  {
            return -8388544;
        }
    }
}
