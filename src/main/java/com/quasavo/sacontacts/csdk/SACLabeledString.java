/*
 * Wraps a native object that pairs a label handle with a string value. The convenience constructor
 * creates it with initialise() and then sets both.
 */
package com.quasavo.sacontacts.csdk;

public class SACLabeledString {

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

    public SACLabeledString(long handle)
    {
        this.nativeHandle = handle;
    }

    @Override
    protected void finalize() {
        if (weakReference) return;

        dispose();
    }

    public SACLabeledString(SACLabel label, String value) {
        initialise();

        this.weakReference = false;

        setLabel(label);
        setValue(value);
    }

    protected native long labelHandle();
    /**
     * Label handle 0 yields null. Otherwise it returns a new non-weak wrapper whose finalize()
     * disposes that handle.
     */
    public SACLabel label() {
        long h = labelHandle();
        if (h == 0) return null;
        SACLabel o = new SACLabel(h);
        o.setWeakReference(false);
        return o;
    }

    protected native void setLabelHandle(long handle);

    /**
     * Passing null throws NullPointerException, because the handle is read from val without a
     * check.
     */
    public void setLabel(SACLabel val) {
        setLabelHandle(val.getInstanceHandle());
    }

    public native String value();
    public native void setValue(String value);

    public native void initialise();
    public native void dispose();
}
