package fennobex.response;

/**
 * getPM reply: the PM1 and PM10 values and the device's level code.
 */
public class PmReading implements FennobexResponse {

    private int pm1;
    private int pm10;
    private int level;

    public int getPm1() {
        return pm1;
    }

    public int getPm10() {
        return pm10;
    }

    public void setPm1(int pm1) {
        this.pm1 = pm1;
    }

    public void setPm10(int pm10) {
        this.pm10 = pm10;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
