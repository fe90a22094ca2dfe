package fennobex.response;

/**
 * Latest sensor reading with PM2.5, humidity and temperature, all as ints.
 */
public class ReadingData implements FennobexResponse {

    private int pm25;

    private int humidity;

    private int temperature;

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
