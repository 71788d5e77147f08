/*
 * Wraps a native date formatter handle that the caller supplies, and reads its two pattern strings
 * and a localized string through native calls. finalize disposes the native formatter unless
 * setWeakReference(true) was called.
 */
package com.quasavo.sacontacts.csdk;

public class SACDateFormatter {
    private long nativeHandle;
    private boolean weakReference;

    public long getInstanceHandle() {
        return nativeHandle;
    }

    public void setWeakReference(boolean weakReference) {
        this.weakReference = weakReference;
    }

    public SACDateFormatter(long nativeHandle) {
        this.weakReference = false;
        this.nativeHandle = nativeHandle;
    }

    public native void dispose();
    protected void finalize() {
        if (weakReference) return;
        dispose();
    }

    public native String ymdFormatter();

    public native String mdFormatter();

    public native String localizedString();
}
