/*
 * Only response 0 counts as success. Any other code, including a user cancel, makes isFailure
 * true.
 */
package com.gartadex.app.djmix.vip.utils.iap;

/**
 * The outcome of a billing operation: a store response code and a message for the user.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
