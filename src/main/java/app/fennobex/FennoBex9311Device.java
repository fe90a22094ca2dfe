/*
 * Builds on GoProDevice and changes only the FAQ and manual links, AQI type, family name, and the
 * PM cutoffs used for text and color. Both methods cut at 35 and 75 inclusive, so a reading's
 * label and color always come from the same band.
 */
package app.fennobex;

import ble.BleConnection;

import com.galrilor.airindex.philips.FennoBexUtils;

/**
 * FennoBex model with default modelId 10. Level text and color use three PM bands.
 */
public class FennoBex9311Device extends GoProDevice {

    public FennoBex9311Device(BleConnection bleWrapper) {
        this(10, bleWrapper);
    }

    public FennoBex9311Device(int modelId, BleConnection bleWrapper) {
        super(modelId, bleWrapper);
    }

    @Override
    public String getFaqUrl() {
        return BASE_FENNOBEX_URL + "faq_GP9311_" + FennoBexUtils.getSupportedLanguage() + ".pdf";
    }

    @Override
    public String getFaqUrlTemplate() {
        return BASE_FENNOBEX_URL + "user_manual_GP9311_" + FennoBexUtils.getSupportedLanguage() + ".pdf";
    }

    @Override
    public String getAqiType() {
        return "fennobex_9311_aqi";
    }

    @Override
    public String getModelFamily() {
        return "FennoBex9311";
    }

    /**
     * Example: 35 maps to index 0, 36 to index 1 and 76 to index 2; only the first three
     * levelNames entries are used.
     */
    @Override
    protected String levelNameForAqi(int aqi) {
        if (aqi < 0) {
            return "--";
        }

        String levelName;
        if (aqi <= 35) {
            levelName = levelNames[0];
        } else if (aqi <= 75) {
            levelName = levelNames[1];
        } else {
            levelName = levelNames[2];
        }

        return levelName;
    }

    /**
     * Negative readings get their own value, in the same way levelNameForAqi returns "--" for
     * them.
     */
    @Override
    protected int getColorForValue(int pmValue) {
        if (pmValue < 0) {
            return -7829368;
        }

        if (pmValue <= 35) {
            return -12279843;
        } else if (pmValue <= 75) {
            return -1198529;
        } else {
            return -2085559;
        }
    }
}
