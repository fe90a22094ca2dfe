package app.fennobex;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;

import java.util.ArrayList;

import ble.BleConnection;
import com.galrilor.airindex.philips.FennoBexUtils;
import fennobex.response.ReadingData;

/**
 * FennoBex S7601 / S7611 purifier.
 * Sub-model 2 is the S7611, which has its own level thresholds and documents.
 */
public class FennoBexSeriesDevice extends FennoBexController {

    /** Level names from strings resource */
    private String[] levelNames2;

    public FennoBexSeriesDevice(BleConnection wifi) {
        // Sub-model -1 selects the S7601 bands and documents. Only 2 selects S7611.
        this(14, -1, wifi);
    }

    /**
     * Constructor with model number and sub-model number.
     *
     * @param modelNumber Main model number
     * @param subModel Sub-model variant (2 for S7611)
     * @param wifi Device connection
     */
    public FennoBexSeriesDevice(int modelNumber, int subModel, BleConnection wifi) {
        super(wifi);

        // These are set after super, so they hold their default values while the superclass
        // constructor runs.
        this.modelId = modelNumber;
        // levelNames2 must split into at least three names, since levelTextFor indexes 0 to 2.
        this.submodelId = subModel;

        // Load level names from strings resource
        levelNames2 = App.Companion.getInstance().getString(R.string.FennoBex_PM25Levels3).split("\\|");
    }

    @Override
    public boolean supportsPm1() {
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
    public boolean isBasicModel() {
        return true;
    }

    /**
     * Gets the level name for a value.
     *
     * Note: Model 2 has different thresholds than other models.
     */
    private String levelTextFor(int ppd) {
        // For example, 60 gives the second name on sub-model 2 and the first otherwise. These
        // bands must stay in step with getColorForValue.
        if (ppd < 0) {
            return "--"; // Unknown/unavailable
        }

        // Model 2 thresholds (0-40, 41-80, 81+)
        if (2 == submodelId) {
            if (ppd <= 40) {
                return levelNames2[0];
            } else if (ppd <= 80) {
                return levelNames2[1];
            } else {
                return levelNames2[2];
            }
        }

        // Other models (0-75, 76-150, 151+)
        if (ppd <= 75) {
            return levelNames2[0];
        } else if (ppd <= 150) {
            return levelNames2[1];
        } else {
            return levelNames2[2];
        }
    }

    @Override
    public void setScheduleStatus(int status) {
        // Not supported for S761X models
    }

    /**
     * Gets color based on value.
     *
     * Model 2 has different thresholds than other models.
     */
    @Override
    protected int getColorForValue(int ppd) {
        // Uses the same bands as levelTextFor. For example, 100 is red on sub-model 2 and yellow
        // otherwise.
        if (ppd < 0) {
            return 0xff888888; // Gray
        }

        // Model 2 thresholds
        if (2 == submodelId) {
            if (ppd <= 40) {
                return 0xff449fdd; // Blue
            } else if (ppd <= 80) {
                return 0xffedb63f; // Yellow
            } else {
                return 0xffe02d49; // Red
            }
        }

        // Other model thresholds
        if (ppd <= 75) {
            return 0xff449fdd; // Blue
        } else if (ppd <= 150) {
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
     * Uses different URL for model 2 (S7611) vs others (S7601).
     */
    @Override
    public String getFaqUrlTemplate() {
        String langCode = FennoBexUtils.getLanguageCode();
        if (2 == submodelId) {
            return String.format("https://manuals.example/fennobex/user_manual_S7611_%s.pdf", langCode);
        }
        return String.format("https://manuals.example/fennobex/user_manual_S7601_%s.pdf", langCode);
    }

    @Override
    protected void fillCommandList(ArrayList<DeviceCommand> list) {
        // Only the status command is polled. Speed and reading both arrive in its reply.
        list.add(statusCmd);
    }

    /**
     * Handles status response from device.
     * Sets the speed level and the displayed reading.
     */
    @Override
    protected void onStatusInfo(ReadingData reading) {
        // The aqi is shown as sent, with no cap. Color and level name are both worked out from it
        // here.
        speedLevel = reading.getSpeed();

        int aqi = reading.getPm25();
        aqiValue = aqi;
        latestReading.value = String.valueOf(aqi);
        latestReading.color = getColorForValue(aqiValue);
        latestReading.level = levelTextFor(aqiValue);
    }

    /**
     * Picks the next fan speed, sends it to the device and returns it.
     */
    @Override
    public int cycleFanSpeed() {
        // From level 4 go to 1
        if (4 == speedLevel) {
            // Speeds cycle 5, 4, 1, 5, and any other level jumps to 5. The chosen speed is sent as
            // a side effect.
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
     * Uses different URL for model 2 (S7611) vs others (S7601).
     */
    @Override
    public String getFaqUrl() {
        String langCode = FennoBexUtils.getLanguageCode();
        if (2 == submodelId) {
            return String.format("https://manuals.example/fennobex/faq_S7611_%s.pdf", langCode);
        }
        return String.format("https://manuals.example/fennobex/faq_S7601_%s.pdf", langCode);
    }

    @Override
    public String getAqiType() {
        // getAqiType and getModelFamily both key only on submodelId 2.
        return 2 == submodelId ? "fennobex_s7611_aqi" : "fennobex_s7601_aqi";
    }

    @Override
    public String getModelFamily() {
        return 2 == submodelId ? "FennoBexS7611" : "FennoBexS7601";
    }

    /**
     * startFan, requestTrends, requestSchedule, syncDateTime and setSchedule do nothing on this model.
     */
    @Override
    public void startFan() {
    }

    @Override
    public void requestTrends() {
    }

    @Override
    public void requestSchedule() {
    }

    @Override
    public void syncDateTime() {
    }

    @Override
    public void setSchedule(String daysOfWeek, int hour, int minute, int duration) {
    }

}
