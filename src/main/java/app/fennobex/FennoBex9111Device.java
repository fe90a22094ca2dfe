/*
 * Variant of FennoBex9101Device with default modelId 7, its own FAQ and manual PDFs named with
 * FennoBexUtils.getLanguageCode, and the family "FennoBex9111". Polling, readings and PM bands are
 * inherited unchanged.
 */
package app.fennobex;

import ble.BleConnection;

import com.galrilor.airindex.philips.FennoBexUtils;

public class FennoBex9111Device extends FennoBex9101Device {

    public FennoBex9111Device(BleConnection bleWrapper) {
        this(7, bleWrapper);
    }

    public FennoBex9111Device(int modelId, BleConnection bleWrapper) {
        super(modelId, bleWrapper);
    }


    @Override
    public String getFaqUrl() {
        return BASE_FENNOBEX_URL + "faq_GP9111_" + FennoBexUtils.getLanguageCode() + ".pdf";
    }

    @Override
    public String getFaqUrlTemplate() {
        return BASE_FENNOBEX_URL + "user_manual_GP9111_" + FennoBexUtils.getLanguageCode() + ".pdf";
    }

    @Override
    public String getModelFamily() {
        return "FennoBex9111";
    }
}
