package com.torririo.citymap.billing;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has an associated
 * IabResult (an error). To get the IAB result that caused this exception to be thrown, call
 * {@link #getResult()}.
 */
public class IabException extends Exception {
    IabResult mResult;

    /**
     * Class constructor
     * 
     * @param r
     *            call {@link IabResult}
     */
    public IabException(IabResult r) {
        // Delegates with a null cause, so getCause() returns null for exceptions built from a
        // result alone.
        this(r, null);
    }

    /**
     * Class Constructor
     * 
     * @param response
     *            response code
     * @param message
     *            for warning user
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * Class Constructor
     * 
     * @param r
     *            result about call {@link IabResult}
     * @param cause
     *            throws error
     */
    public IabException(IabResult r, Exception cause) {
        // The result must not be null: its message becomes the exception message, read before
        // mResult is stored.
        super(r.getMessage(), cause);
        mResult = r;
    }

    /**
     * Class Constructor
     * 
     * @param response
     *            response code
     * @param message
     *            for warning user
     * @param cause
     *            throws error
     */
    public IabException(int response, String message, Exception cause) {
        // Wraps the code and message in a new IabResult so getResult() always has a value for this
        // constructor path.
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns @return the IAB result (error) that this exception signals.
     */
    public IabResult getResult() {
        return mResult;
    }
};
