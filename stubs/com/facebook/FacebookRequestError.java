// Stand-in for the Facebook SDK's Graph API error.
package com.facebook;

/**
 * Why a Graph request failed.
 */
public final class FacebookRequestError {
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError{errorMessage: " + errorMessage + "}";
    }
}
