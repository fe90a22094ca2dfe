/*
 * Configures a Bluetooth purifier with a two-step poll, a fan cycle over three levels and
 * single-entry trend menus. Its FAQ and filter-change links use the app language from
 * FennoBexUtils. Its family name is what buildDeviceInfoJson sends and what getModelDisplayName
 * matches.
 */
package app.fennobex;

import android.view.Menu;

import app.bluetooth.BluetoothPlugin;

import com.galrilor.airindex.R;
import com.galrilor.airindex.philips.FennoBexUtils;

import java.util.ArrayList;

/**
 * FennoBex model with default modelId 3. Each poll asks for AQI, then speed.
 */
public class FennoBex330Device extends BluetoothPurifier {

    public FennoBex330Device(BluetoothPlugin bluetooth) {
        this(3, bluetooth);
    }

    public FennoBex330Device(int modelId, BluetoothPlugin bluetooth) {
        super(bluetooth);
        // Assigned after super, so the given value replaces the -1 default.
        this.modelId = modelId;
    }

    @Override
    protected void initCommands(ArrayList<DeviceCommand> sequence) {
        sequence.add(aqiCommand);
        sequence.add(speedCommand);
    }

    @Override
    public int cycleFanSpeed() {
        // cycles 4 -> 1 -> 5 -> 4, any other level goes to 5
        int level = 1;
        if (4 != speedLevel) {
            level = 5 == speedLevel ? 4 : 5;
        }

        // speedLevel itself is not changed here, so calling again before the device reports its
        // new speed yields the same level.
        setFanSpeed(level);
        return level;
    }

    @Override
    public int getLayoutId() {
        return R.layout.philips_fennobex_control_330;
    }

    @Override
    public int getLast2HoursTitleId() {
        return R.string.last2hours;
    }

    @Override
    public int getInCarTitleId() {
        return R.string.pm25;
    }

    @Override
    public String getFaqUrl() {
        // The FAQ is a per-language PDF; the filter-change page takes the language as a query
        // parameter instead.
        return BASE_FENNOBEX_URL + "faq_" + FennoBexUtils.getAppLanguage() + ".pdf";
    }

    @Override
    public String getFaqUrlTemplate() {
        return BASE_FENNOBEX_URL + "filter_change.html?lang=" + FennoBexUtils.getAppLanguage();
    }

    @Override
    public String getAqiType() {
        return "fennobex_aqi";
    }

    /**
     * Replaces the base in-car/outside pair with a single PM2.5 entry.
     */
    @Override
    public Menu addCarTrendMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.trends_pm25_id, Menu.NONE, R.string.pm25);
        return menu;
    }

    /**
     * A single last-two-hours entry replaces the hourly/daily pair; addDefaultTrendMenu inherits
     * it through the base delegation.
     */
    @Override
    public Menu addHourlyTrendMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.trends_2hours_id, Menu.NONE, R.string.last2hours);
        return menu;
    }

    @Override
    public String getModelFamily() {
        return "FennoBex";
    }
}
