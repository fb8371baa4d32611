package com.torririo.citymap.billing;

/**
 * The result of an in-app billing operation: a response code (0 is success) and a message for
 * the user.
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
        // Only response 0 counts as success; every other code, negative ones included, is a
        // failure.
        return mResponse == 0;
    }
}
