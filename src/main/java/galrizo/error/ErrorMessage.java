/*
 * Holds an error title and message, set once in the constructor and only read afterwards.
 */
package galrizo.error;

public class ErrorMessage {

    private String title;
    private String message;

    public ErrorMessage(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }
}
