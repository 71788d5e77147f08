// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content;

/**
 * Failure of a Box request. The error type tells an invalid or expired sign-in apart from other
 * failures.
 */
public class BoxException extends Exception {

    public enum ErrorType {
        INVALID_GRANT_INVALID_TOKEN,
        INVALID_GRANT_TOKEN_EXPIRED,
        NETWORK_ERROR,
        OTHER
    }

    private final ErrorType mErrorType;

    public BoxException(String message, ErrorType errorType) {
        super(message);
        mErrorType = errorType;
    }

    public BoxException(String message, ErrorType errorType, Throwable cause) {
        super(message, cause);
        mErrorType = errorType;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }
}
