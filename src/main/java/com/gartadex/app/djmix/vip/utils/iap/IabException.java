package com.gartadex.app.djmix.vip.utils.iap;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IABException has associated with it the IabResult (an error).
 * To get the error that caused this exception, use {@link #getResult}.
 */

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response,message));
    }
    public IabException(IabResult r, Exception cause) {
        // The exception message always comes from the result, so both report the same text.
        super(r.getMessage(),cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response,message),cause);
    }

    /** Returns the IABResult (error) that this exception signals. */
    public IabResult getResult() {
        return mResult;
        }
}
