/*
 * Wraps an IabResult in a checked exception. Every constructor funnels into the (IabResult, cause)
 * one, so the exception message always comes from the result.
 */
package com.galrilor.airindex.billing;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    /**
     * The IabResult built here adds the response code's text to a non-blank message, or uses that
     * text alone when the message is blank.
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult (in an exception context). */
    public IabResult getResult() { return mResult; }
}
