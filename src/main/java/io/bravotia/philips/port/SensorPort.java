/*
 * Exposes the appliance's "sensor" port as values ready for display. Each response is recorded by
 * the parent, then parsed into a SensorProperties built from the app context. That object updates
 * its reading objects in place, and it is published once a PM2.5 value is present. The getters
 * hand out SensorProperties' own fields and lists, not copies, so callers holding a reading or
 * list see later updates without fetching it again.
 */
package io.bravotia.philips.port;

import com.philips.cdp2.commlib.core.communication.CommunicationChannel;
import app.philips.devicedisplay.AppContext;
import io.bravotia.philips.model.PHAirReading;

import java.util.ArrayList;

import org.json.JSONObject;

public class SensorPort extends BasePort<PortProperties> {
    private final SensorProperties sensorProperties;

    @Override
    public String getPortName() {
        return "sensor";
    }

    @Override
    public boolean supportsSubscription() {
        return true;
    }

    @Override
    public int getProductId() {
        return 1;
    }

    public SensorPort(AppContext appContext, CommunicationChannel channel) {
        super(channel);
        // The app context supplies resources for the reading labels and the cloud flag that
        // chooses the temperature unit.
        sensorProperties = new SensorProperties(appContext);
    }

    @Override
    public void processResponse(String msgToPost) {
        super.processResponse(msgToPost);

        try {
            JSONObject packet = new JSONObject(msgToPost);
            String port = packet.optString("port");
            // Values are under "data" when the packet names "sensor". Other packets are parsed
            // whole.
            if ("sensor".equals(port)) {
                sensorProperties.parseProperties(packet.optJSONObject("data"));
            } else {
                sensorProperties.parseProperties(packet);
            }

            // isEmpty here means pm25 is still -1. A response without "pm25" is parsed but not
            // published.
            if (!sensorProperties.isEmpty()) {
                publishProperties(sensorProperties);
            }
        } catch (Exception e) {
            // Invalid JSON is printed, and the readings keep their earlier values.
            e.printStackTrace();
        }
    }

    public int getCo2() {
        return sensorProperties.co2;
    }

    /**
     * Returns the live list. setPreferenceReading replaces its first entry, so a caller holding it
     * sees that change.
     */
    public ArrayList<PHAirReading> getDashboardReadings() {
        return sensorProperties.dashboardReadings;
    }

    public int getHumidity() {
        return sensorProperties.humidity;
    }

    public PHAirReading getHumidityReading() {
        return sensorProperties.humidityReading;
    }

    public int getPm25() {
        return sensorProperties.pm25;
    }

    public PHAirReading getPm25Reading() {
        return sensorProperties.pm25Reading;
    }

    /**
     * Stays null until setPreferenceReading is called.
     */
    public PHAirReading getPreferenceReading() {
        return sensorProperties.preferenceReading;
    }

    public ArrayList<PHAirReading> getReadings() {
        return sensorProperties.readings;
    }

    /**
     * Also swaps the first dashboard entry. See SensorProperties.setPreferenceReading.
     */
    public void setPreferenceReading(String preferred) {
        sensorProperties.setPreferenceReading(preferred);
    }
}
