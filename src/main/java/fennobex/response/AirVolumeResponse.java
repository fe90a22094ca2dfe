/*
 * Plain response holding two ints, a target and a current air volume, both zero until set.
 */
package fennobex.response;

public class AirVolumeResponse implements FennobexResponse {

    private int target;

    private int current;

    public int getTarget() {
        return target;
    }

    public int getCurrent() {
        return current;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void setCurrent(int current) {
        this.current = current;
    }
}
