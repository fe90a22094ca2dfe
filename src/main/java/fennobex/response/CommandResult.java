package fennobex.response;

/**
 * Wraps a command outcome: an int code, a message and an optional response payload.
 */
public class CommandResult {

    private int code;

    private String message;

    /**
     * Any FennobexResponse type can be carried here; it stays null until set.
     */
    private FennobexResponse data;

    public FennobexResponse getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public void setData(FennobexResponse data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
