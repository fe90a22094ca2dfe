/*
 * Holds one gas reading value, passed to the constructor and read back through getValue.
 */
package fennobex.response;

public class GasInfoResponse implements FennobexResponse {

    private int value = 0;

    public GasInfoResponse(int value, int channel, int function) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
