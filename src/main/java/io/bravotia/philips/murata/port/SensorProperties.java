/*
 * Holds one set of sensor readings parsed from a JSON object, with pm25 starting at -1 so that a
 * fresh or pm25-less object reports itself empty.
 */
package io.bravotia.philips.murata.port;

import org.json.JSONObject;

public class SensorProperties extends PortProperties {

 

    int pm25 = -1;

 

    int co2;

 

    int temperature;

 

    int humidity;

 

    @Override
    public boolean isEmpty() {
        return -1 == pm25;
    }

 
    @Override
    public void parseProperties(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // A missing pm25 becomes -1, so isEmpty() reports the data as empty.
        pm25 = jsonObject.optInt("pm25", -1);
        co2 = jsonObject.optInt("co2");
        // Integer division by 10 truncates toward zero, so a temp of 235 becomes 23 and -15
        // becomes -1.
        temperature = jsonObject.optInt("temp", 0) / 10;
        humidity = jsonObject.optInt("rh", 0);
    }
}
