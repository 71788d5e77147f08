/*
 * Java wrapper around a native contact group holding a name, a device group id and version, and a
 * touched flag. finalize disposes the native object unless the wrapper is weak or its handle is 0.
 */
package com.quasavo.sacontacts.csdk;

public class SACContactGroup {
    private long nativeHandle;
    private boolean weakReference = false;


    public SACContactGroup(long instanceHandle) {
        nativeHandle = instanceHandle;
    }

    public void setWeakReference(boolean value) {
        weakReference = value;
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    @Override
    protected void finalize() {
        if (weakReference)
            return;

        if (nativeHandle == 0) return;

        dispose();
    }

    /**
     * Creates a new native group and then sets its name; nativeHandle is not assigned in Java
     * here.
     */
    public SACContactGroup(String groupName) {
        initialise();
        weakReference = false;

        setName(groupName);
    }

    public native void dispose();
    public native void initialise();

    public native String identifier();
    public native String name();
    public native void setName(String value);
    public native int index();
    public native String devGroupId();
    public native void setDevGroupId(String value);
    public native String devVersion();
    public native void setDevVersion(String value);
    public native boolean touched();
    public native void setTouched(boolean value);
}
