/*
 * Response type for the FennobexResponse interface; its only member is setSuccess.
 */
package fennobex.response;

public class OtaResult implements FennobexResponse {

    public void setSuccess(boolean success) {

    }
}
