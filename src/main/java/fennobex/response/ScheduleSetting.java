package fennobex.response;

/**
 * Schedule setting; only the id is stored and readable.
 */
public class ScheduleSetting implements FennobexResponse {

    private int id;

    public void setHour(int hour) {

    }

    public void setMinute(int minute) {

    }

    public void setSpeed(int speed) {

    }

    public void setLabel(String label) {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
