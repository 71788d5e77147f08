/*
 * Read-only wrapper over a native language entry, giving its code and a localized string. It has
 * no initialise(), so it can only adopt an existing handle.
 */
package com.quasavo.sacontacts.csdk;

public class SACLanguage {
    private long nativeHandle;
    private boolean weakReference = false;

    public void setWeakReference(boolean t)
    {
        weakReference = t;
    }

    public long getInstanceHandle()
    {
        return nativeHandle;
    }

    public SACLanguage(long handle)
    {
        this.nativeHandle = handle;
    }

    @Override
    protected void finalize() {
        if (weakReference) return;

        dispose();
    }

    public native String languageCode();
    public native String localizedString();

    public native void dispose();
}
