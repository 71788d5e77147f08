/*
 * Carries an operation's outcome: a success flag plus an optional message, error code, exception
 * and payload. The static factories fill only the fields each case needs and leave the rest null.
 * localizedMessage turns the result into display text, preferring the message and falling back to
 * the exception.
 */
package com.quasavo.sacontacts.data.model;

import com.quasavo.sacontacts.utils.LogUtil;

public class SAOperationResult
{
    /**
     * All fields except payload are final, so only the payload can be replaced after construction.
     */
    public final boolean success;
    public final String message;
    public final String errorCode;
    public final Exception exception;
    public Object payload;

    public SAOperationResult(boolean success, String message, String errorCode, Exception exception) {
        this.success = success;
        this.message = message;
        this.errorCode = errorCode;
        this.exception = exception;
        this.payload = null;
    }

    public SAOperationResult(boolean success, String message, String errorCode, Exception exception, Object payload) {
        this.success = success;
        this.message = message;
        this.errorCode = errorCode;
        this.exception = exception;
        this.payload = payload;
    }

    /**
     * Order of choice: the message with an optional " (code: X)" suffix; else the exception's
     * localized message plus a code from its first stack frame; else an empty string. Message
     * "Save failed" with errorCode "E1" gives "Save failed (code: E1)", and an exception is
     * ignored whenever a message is present.
     */
    public String localizedMessage() {
        if(message == null || message.isEmpty()) {
            if(exception != null) {
                String error_code = "";
                StackTraceElement[] st_eles = exception.getStackTrace();
                if(st_eles != null && st_eles.length > 0) {
                    StackTraceElement first = st_eles[0];
                    error_code = " (code: " + first.getFileName() + first.getLineNumber() + ")";
                }
                LogUtil.d("TAG0505", "error: " + exception.getLocalizedMessage());
                return exception.getLocalizedMessage() + error_code;
            }

            return "";
        }

        if(errorCode == null || errorCode.isEmpty()) {
            return message;
        }

        return message + " (code: " + errorCode + ")";
    }

    // Factory methods
    public static SAOperationResult success() {
        // Success with no message, so localizedMessage returns an empty string.
        return new SAOperationResult(true, null, null, null);
    }

    public static SAOperationResult success(Object payload) {
        return new SAOperationResult(true, null, null, null, payload);
    }

    public static SAOperationResult success(String message) {
        return new SAOperationResult(true, message, null, null);
    }

    public static SAOperationResult error(String message) {
        return new SAOperationResult(false, message, null, null);
    }

    public static SAOperationResult error(String message, String errorCode) {
        return new SAOperationResult(false, message, errorCode, null);
    }

    public static SAOperationResult error(String message, String errorCode, Object payload) {
        return new SAOperationResult(false, message, errorCode, null, payload);
    }

    public static SAOperationResult error(String message, Exception exception) {
        return new SAOperationResult(false, message, null, exception);
    }

    public static SAOperationResult error(String message, Exception exception, Object payload) {
        return new SAOperationResult(false, message, null, exception, payload);
    }

    public static SAOperationResult error(Exception exception) {
        return new SAOperationResult(false, null, null, exception);
    }
}
