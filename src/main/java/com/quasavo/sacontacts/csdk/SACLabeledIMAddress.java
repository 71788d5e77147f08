/*
 * Wraps a native instant-messaging entry that holds a label handle plus username and service
 * strings. The convenience constructor creates the native object, then copies in only the non-null
 * arguments, so a null argument leaves that native field as initialise() produced it.
 */
package com.quasavo.sacontacts.csdk;

public class SACLabeledIMAddress {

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

    public SACLabeledIMAddress(long handle)
    {
        this.nativeHandle = handle;
    }

    @Override
    protected void finalize() {
        if (weakReference) return;

        dispose();
    }

    public SACLabeledIMAddress(SACLabel label, String imAddress, String service) {
        initialise();

        this.weakReference = false;

        setLabel(label);
        if (imAddress != null) setUsername(imAddress);
        if (service != null) setService(service);
    }

    protected native long labelHandle();

    /**
     * Returns null when no label is attached (handle 0). Otherwise it returns a new non-weak
     * wrapper whose finalize() disposes that handle.
     */
    public SACLabel label() {
        long h = labelHandle();
        if (h == 0) return null;
        SACLabel o = new SACLabel(h);
        o.setWeakReference(false);
        return o;
    }

    protected native void setLabelHandle(long handle);

    public void setLabel(SACLabel val) {
        // A null label is ignored rather than dereferenced.
        if (val == null) return;
        setLabelHandle(val.getInstanceHandle());
    }

    public native String username();
    public native void setUsername(String imAddress);

    public native String service();
    public native void setService(String service);


    public native void initialise();
    public native void dispose();
}
