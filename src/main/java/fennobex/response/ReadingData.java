package fennobex.response;

/**
 * Latest sensor reading with PM2.5, humidity and temperature, all as ints; the getStatus reply
 * also carries the power state, the fan speed and the device's level code.
 */
public class ReadingData implements FennobexResponse {

    private int pm25;

    private int humidity;

    private int temperature;

    private int powerState;

    private int speed;

    private int level;

    public int getPowerState() {
        return powerState;
    }

    public int getSpeed() {
        return speed;
    }

    public int getLevel() {
        return level;
    }

    public void setPowerState(int powerState) {
        this.powerState = powerState;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getHumidity() {
        return humidity;
    }

    public int getPm25() {
        return pm25;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public void setPm25(int pm25) {
        this.pm25 = pm25;
    }
}
