// Stand-in for the User Messaging Platform's form error: a code and a message.
package com.google.android.ump;

public class FormError {
    private final int mErrorCode;
    private final String mMessage;

    FormError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return mErrorCode + ": " + mMessage;
    }
}
