// Stand-in for the daimajia SwipeLayout library (not served by any registry here): only the members this app calls.
package com.daimajia.swipe;

/**
 * Listener for a SwipeLayout; subclasses override the calls they want.
 */
public class SimpleSwipeListener {
    /** Called when the layout reaches the open state (bottom view fully shown). */
    public void onOpen(SwipeLayout layout) {
    }
}
