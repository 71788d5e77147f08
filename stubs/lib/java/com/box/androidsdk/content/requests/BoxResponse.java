// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content.requests;

/**
 * Result of an asynchronous SDK call: the result on success, otherwise the exception.
 */
public class BoxResponse<E> {
    private final E mResult;
    private final Exception mException;

    /**
     * The SDK class also has getResult, getException and isSuccess; this stub has none.
     */
    public BoxResponse(E result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    @Override
    public String toString() {
        if (mException == null) return "BoxResponse success: " + mResult;
        return "BoxResponse failure: " + mException;
    }
}
