/*
 * Wraps a native social profile made of a label handle, a username and a service name. The
 * convenience constructor creates the native object and passes every argument through, including
 * nulls, so a null label throws NullPointerException in setLabel.
 */
package com.quasavo.sacontacts.csdk;

public class SACLabeledSocialProfile {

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

    public SACLabeledSocialProfile(long handle)
    {
        this.nativeHandle = handle;
    }

    @Override
    protected void finalize() {
        if (weakReference) return;

        dispose();
    }

    public SACLabeledSocialProfile(SACLabel label, String username, String service) {
        initialise();

        this.weakReference = false;

        setLabel(label);
        setUsername(username);
        setService(service);
    }

    protected native long labelHandle();

    /**
     * A zero handle means no label and yields null. Any other handle gets a new non-weak wrapper,
     * whose finalize() will call dispose() on it.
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
        setLabelHandle(val.getInstanceHandle());
    }

    public native String username();
    public native void setUsername(String username);

    public native String service();
    public native void setService(String service);


    public native void initialise();
    public native void dispose();
}
