// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content;

import com.box.androidsdk.content.requests.BoxResponse;

/**
 * Holds the completion listener type of asynchronous SDK calls.
 */
public class BoxFutureTask {

    public interface OnCompletedListener<E> {
        void onCompleted(BoxResponse<E> response);
    }

    /**
     * This class cannot be created, unlike the SDK's BoxFutureTask, which is a FutureTask that
     * runs a request.
     */
    private BoxFutureTask() {
    }
}
