package fennobex.request;

/**
 * setSpeed: the fan speed code (payload byte 2).
 */
public class SpeedRequest implements CommandRequest {

    private int speed;

    public SpeedRequest(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
