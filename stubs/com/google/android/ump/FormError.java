// Stand-in for the User Messaging Platform's FormError: a code and a message.
package com.google.android.ump;

public class FormError {
    static final int INTERNET_ERROR = 2;

    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
