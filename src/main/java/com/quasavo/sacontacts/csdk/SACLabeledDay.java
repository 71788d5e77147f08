/*
 * Pairs a native label with a native birthday value, both held by the native object and passed
 * across as raw handles. Setters send the wrapped object's handle. Getters return a new Java
 * wrapper around the handle the native side reports, or null when it reports 0.
 */
package com.quasavo.sacontacts.csdk;

public class SACLabeledDay {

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

    public SACLabeledDay(long handle)
    {
        this.nativeHandle = handle;
    }

    @Override
    protected void finalize() {
        if (weakReference) return;

        dispose();
    }

    public SACLabeledDay(SACLabel label, SACBirthday date) {
        initialise();

        this.weakReference = false;

        setLabel(label);
        setDate(date);
    }

    protected native long labelHandle();

    public SACLabel label() {
        long h = labelHandle();
        if (h == 0) return null;
        SACLabel o = new SACLabel(h);
        // The wrapper is non-weak, so when it is collected its finalize() calls dispose() on this
        // handle.
        o.setWeakReference(false);
        return o;
    }

    protected native void setLabelHandle(long handle);

    /**
     * val must be non-null. A null label throws NullPointerException here, including when it comes
     * from the constructor.
     */
    public void setLabel(SACLabel val) {
        setLabelHandle(val.getInstanceHandle());
    }

    protected native long dateHandle();

    public SACBirthday date() {
        long h = dateHandle();
        if (h == 0) return null;
        SACBirthday o = new SACBirthday(h);
        o.setWeakReference(false);
        return o;
    }

    protected native void setDateHandle(long handle);

    public void setDate(SACBirthday val) {
        setDateHandle(val.getInstanceHandle());
    }


    public native void initialise();
    public native void dispose();
}
