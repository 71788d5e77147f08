// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content.listeners;

/**
 * Reports bytes transferred so far out of the total.
 */
public interface ProgressListener {
    void onProgressChanged(long numBytes, long totalBytes);
}
