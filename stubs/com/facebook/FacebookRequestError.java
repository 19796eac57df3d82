// Stand-in for the Facebook SDK's Graph API error.
package com.facebook;

/**
 * Why a Graph request failed: its code (-1 when it has none) and message.
 */
public final class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this(-1, errorMessage);
    }

    public FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError{errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}
