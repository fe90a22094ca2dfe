package app.fennobex;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.ReadingBean;

import java.util.ArrayList;

import ble.BleConnection;
import com.galrilor.airindex.philips.FennoBexUtils;
import fennobex.response.GasInfoResponse;

/**
 * FennoBex Pro purifier with an additional gas (VOC) reading shown as levels L1 to L3.
 */
public class GoProDevice extends FennoBex9101Device {

    /** Latest gas reading with level indicator */
    private ReadingBean reading = ReadingBean.createTvoc();
    /** VOC level names from strings resource */
    private String[] vocLevelNames;

    /**
     * The model number defaults to 9.
     */
    public GoProDevice(BleConnection wifi) {
        this(9, wifi);
    }

    public GoProDevice(int modelNumber, BleConnection wifi) {
        super(modelNumber, wifi);

        // Add Gas (VOC) reading with warm-up state as default
        reading.name = "Gas";
        reading.levelTextRes = R.string.FennoBex_VOCWarmUp;
        // Index 0 puts the gas reading before the inherited readings. It shows the warm-up state
        // until the first gas reply.
        readings.add(0, reading); // Insert at beginning

        // Load VOC level names from strings resource
        vocLevelNames = App.Companion.getInstance().getString(R.string.FennoBex_VOCLevels3).split("\\|");
    }

    /**
     * Gets the color for a VOC level index (0 to 2).
     */
    private int colorForLevel(int level) {
        // The argument is the level index 0, 1 or 2 from the gas reply. Anything else gives gray.
        switch (level) {
            case 0:
                return 0xff449fdd; // Blue
            case 1:
                return 0xffedb63f; // Yellow
            case 2:
                return 0xffe02d49; // Red
        }
        return 0xff888888; // Gray

    }

    @Override
    protected int getColorForValue(int value) {
        // Bands: up to 75 is blue, 76 to 150 yellow, and above 150 red; for example, 150 is yellow
        // and 151 red. levelNameForAqi uses the same bands.
        if (value < 0) {
            return 0xff888888; // Gray
        } else if (value <= 75) {
            return 0xff449fdd; // Blue
        } else if (value <= 150) {
            return 0xffedb63f; // Yellow
        } else {
            return 0xffe02d49; // Red
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.philips_fennobex_control_7101;
    }

    /**
     * Returns the PDF user manual URL for this model.
     */
    @Override
    public String getFaqUrlTemplate() {
        String langCode = FennoBexUtils.getSupportedLanguage();
        return String.format("https://manuals.example/fennobex/user_manual_GP9301_%s.pdf", langCode);
    }

    @Override
    protected void fillCommandList(ArrayList<DeviceCommand> list) {
        // List order is polling order: gas first, then status, then PM.
        list.add(gasInfoCmd);
        list.add(statusCmd);
        list.add(pmCmd);
    }

    /**
     * Handles VOC response from device.
     * Sets the reading value, color, and level name for VOC.
     */
    @Override
    protected void onGasInfo(GasInfoResponse gasInfo) {
        // Levels 0 to 2 index vocLevelNames, which must hold three names. For example, 1 shows
        // "L2" with the second name.
        int value = gasInfo.getValue();

        if (value > 2) {
            // Values above 2 mean the sensor is still warming up
            reading.value = "--";
            reading.color = 0xff888888; // Gray
            reading.level = null;
            reading.levelTextRes = R.string.FennoBex_VOCWarmUp;
        } else {
            // VOC level index 0, 1 or 2
            reading.value = "L" + (value + 1); // L1, L2, or L3
            reading.color = colorForLevel(value);
            reading.level = vocLevelNames[value];
        }

    }

    @Override
    protected String levelNameForAqi(int aqi) {
        if (aqi < 0) {
            return "--"; // Unknown/unavailable
        } else if (aqi <= 75) {
            return levelNames[0];
        } else if (aqi <= 150) {
            return levelNames[1];
        } else {
            return levelNames[2];
        }
    }

    @Override
    protected int levelNamesResId() {
        return R.string.FennoBex_PM25Levels3;
    }

    @Override
    public boolean isSleepMode() {
        return true;
    }

    @Override
    public boolean supportsTrends() {
        return false;
    }

    @Override
    public boolean hasDualSensors() {
        return false;
    }

    @Override
    public void requestTrends() {
        // Not supported
    }

    @Override
    public void startFan() {
        // Not supported
    }

    /**
     * Picks the next fan speed, sends it to the device and returns it.
     */
    @Override
    public int cycleFanSpeed() {
        // From level 4 go to 1
        if (4 == speedLevel) {
            // Speeds cycle 5, 4, 1, 5, and levels 1 to 3 or any other value jump to 5. The chosen
            // speed is also sent through setFanSpeed, and the return value is the requested level
            // rather than one confirmed by the device.
            setFanSpeed(1);
            return 1;
        }

        // From level 5 go to 4
        if (5 == speedLevel) {
            setFanSpeed(4);
            return 4;
        }

        // Any other level goes to 5
        setFanSpeed(5);
        return 5;
    }

    /**
     * Returns the PDF FAQ URL for this model.
     */
    @Override
    public String getFaqUrl() {
        String langCode = FennoBexUtils.getSupportedLanguage();
        return String.format("https://manuals.example/fennobex/faq_GP9301_%s.pdf", langCode);
    }

    @Override
    public String getAqiType() {
        return "fennobex_pro_aqi";
    }

    @Override
    public String getModelFamily() {
        return "FennoBexPro";
    }

    @Override
    public int getPmValue() {
        return pm25Value;
    }

    /**
     * Returns the latest VOC (volatile organic compounds) reading.
     */
    @Override
    public ReadingBean getLatestReading() {
        return reading;
    }

}
