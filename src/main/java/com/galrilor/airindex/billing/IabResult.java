package com.galrilor.airindex.billing;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message is replaced by the code's description; otherwise the description
        // is appended, giving "msg (response: X)" where X is that description.
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseString(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseString(response) + ")";
        }
    }

    public String getMessage() { return message; }
    public int getResponse() { return response; }
    public boolean isFailure() { return !isSuccess(); }
    /**
     * Only response code 0 counts as success; every other code, negative ones included, is a
     * failure.
     */
    public boolean isSuccess() { return response == 0; }
    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
