/*
 * Wraps a native error handle and reads its error code, return code and localized message.
 * finalize disposes the handle unless the object is marked weak, as every error() and saError()
 * method shown marks the errors it returns.
 */
package com.quasavo.sacontacts.csdk;

public class SACError {
    private long nativeHandle;

    private boolean weakReference;

    public void setWeakReference(boolean weakReference) {
        this.weakReference = weakReference;
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    protected void finalize() {
        if (weakReference) return;
        dispose();
    }

    public SACError(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        weakReference = false;
    }

    public native void dispose();

    public native int errorCode();

    public native String localizedMessage();
    public native int retCode();
}
