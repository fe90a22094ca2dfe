/*
 * Holds an error's message, numeric code and detail text, set only through a constructor and read
 * through getters; no setters exist.
 */
package social.auth;

public class EngageError {

    private int code;
    private String message;
    private String detail;

    public EngageError(String message, int code, String detail) {
        this.message = message;
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public EngageError(String message, int code, String detail , Throwable throwable) {
        this.message = message;
        this.code = code;
        this.detail = detail;
    }
}
