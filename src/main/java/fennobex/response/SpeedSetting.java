/*
 * Holds one speed int, zero until setSpeed is called, with no range check.
 */
package fennobex.response;

public class SpeedSetting implements FennobexResponse {

    private int speed;

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
