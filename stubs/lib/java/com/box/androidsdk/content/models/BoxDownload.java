// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content.models;

/**
 * Result of a finished download; the app reads nothing from it.
 */
public class BoxDownload {
}
