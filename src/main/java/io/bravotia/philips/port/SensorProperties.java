/*
 * Stores the latest sensor values and keeps four PHAirReading display objects in step with them.
 * The readings are created once in the constructor and then changed in place by parseProperties,
 * so both lists and any outside holder share the same objects. setPreferenceReading chooses
 * between the PM2.5 and CO2 readings, keeping one as the preference and placing the other at the
 * front of the dashboard list.
 */
package io.bravotia.philips.port;

import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.PHAirReading;

import java.util.ArrayList;

import org.json.JSONObject;

public class SensorProperties extends PortProperties {
    /**
     * -1 means no PM2.5 value has been parsed, and isEmpty relies on this.
     */
    int pm25 = -1;
    int co2;
    float temperature;
    int humidity;

    final PHAirReading pm25Reading;
    final PHAirReading co2Reading;
    final PHAirReading humidityReading;
    final PHAirReading temperatureReading;

    PHAirReading preferenceReading;
    final ArrayList<PHAirReading> dashboardReadings = new ArrayList<>();
    final ArrayList<PHAirReading> readings = new ArrayList<>();

    private final AppContext mComponent;

    public SensorProperties(AppContext appContext) {
        mComponent = appContext;
        pm25Reading = PHAirReading.createPm25Reading(mComponent.getAppResources());
        co2Reading = PHAirReading.createCo2Reading(mComponent.getAppResources());
        humidityReading = PHAirReading.createHumidityReading(mComponent.getAppResources());
        temperatureReading = PHAirReading.createTemperatureReading(mComponent.getAppResources(),
                mComponent.isCloudEnabled());
        // Humidity gets a fixed percent label and a fixed color here. parseProperties later
        // changes only its value.
        humidityReading.detailKey = null;
        humidityReading.levelTextRes = R.string.unit_percent_text;
        humidityReading.color = -16742205;
        temperatureReading.detailKey = null;

        // Dashboard order is pm25, temperature, humidity. setPreferenceReading replaces index 0.
        dashboardReadings.add(pm25Reading);
        dashboardReadings.add(temperatureReading);
        dashboardReadings.add(humidityReading);

        // The full list holds all four readings: pm25, co2, temperature, humidity.
        readings.add(pm25Reading);
        readings.add(co2Reading);
        readings.add(temperatureReading);
        readings.add(humidityReading);
    }

    /**
     * Bands: below 801 is Excellent, 801 to 1200 is Good, 1201 to 1400 is Fair, and anything
     * higher is Unhealthy. For example, 1000 gives Good.
     */
    private int getAirVibeCO2Desc(float value) {
        int desc;
        if (value < 801) {
            desc = R.string.AirVibe_Level_CO2_Excellent;
        }
        else if (value < 1201) {
            desc = R.string.AirVibe_Level_CO2_Good;
        }
        else if (value < 1401) {
            desc = R.string.AirVibe_Level_CO2_Fair;
        }
        else {
            desc = R.string.AirVibe_Level_CO2_Unhealthy;
        }

        return desc;
    }

    /**
     * Bands: below 13 is good, 13 to 35 is fair, 36 to 55 is unhealthy, and 56 or more is very
     * unhealthy. An absent value of -1 falls into the first band.
     */
    private int getAirVibePM25Desc(int value) {
        int desc;
        if (value < 13) {
            desc = R.string.philips_air_good;
        }
        else if (value < 36) {
            desc = R.string.philips_air_fair;
        }
        else if (value < 56) {
            desc = R.string.jaguar_indoor_air_unhealthy;
        }
        else {
            desc = R.string.jaguar_indoor_air_very_unhealthy;
        }

        return desc;
    }

    @Override
    public boolean isEmpty() {
        return -1 == pm25;
    }

    @Override
    public void parseProperties(JSONObject jdata) {
        // A null object, for example a packet whose "data" field is missing, leaves every field
        // and reading unchanged.
        if (jdata == null) return;

        // A missing "pm25" resets it to -1, which makes isEmpty true again. Missing "co2", "temp"
        // and "rh" become 0.
        pm25 = jdata.optInt("pm25", -1);
        co2 = jdata.optInt("co2");
        // Original data is temperature*10
        temperature = jdata.optInt("temp", 0) / 10F;
        humidity = jdata.optInt("rh", 0);

        pm25Reading.value = String.valueOf(pm25);
        pm25Reading.color = DeviceDisplayHelper.getPm25Color(pm25);
        pm25Reading.levelTextRes = getAirVibePM25Desc(pm25);

        co2Reading.value = String.valueOf(co2);
        co2Reading.color = DeviceDisplayHelper.getCo2Color(co2);
        co2Reading.levelTextRes = getAirVibeCO2Desc(co2);

        // With cloud enabled, the stored value is shown as it is, for example "21.5". Otherwise it
        // goes through celsiusToFahrenheit and is formatted to one decimal using the default
        // locale.
        if (mComponent.isCloudEnabled()) {
            temperatureReading.value = String.valueOf(temperature);
        } else {
            temperatureReading.value = String.format("%.1f", DeviceDisplayHelper.celsiusToFahrenheit(temperature));
        }

        // The color is derived from the stored temperature, whichever unit is shown.
        temperatureReading.color = DeviceDisplayHelper.getTemperatureColor(temperature);
        humidityReading.value = String.valueOf(humidity);
    }

    /**
     * Index 0 is removed first, so the list keeps three entries. For example, "pm25" sets the
     * preference to PM2.5 and the dashboard to co2, temperature, humidity. Any other value,
     * including null, selects CO2 and puts pm25 first. Repeated calls replace the first entry
     * again.
     */
    public void setPreferenceReading(String preferred) {
        dashboardReadings.remove(0);
        if ("pm25".equals(preferred)) {
            preferenceReading = pm25Reading;
            dashboardReadings.add(0, co2Reading);
        } else {
            preferenceReading = co2Reading;
            dashboardReadings.add(0, pm25Reading);
        }
    }
}
