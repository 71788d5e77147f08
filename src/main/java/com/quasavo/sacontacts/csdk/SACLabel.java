/*
 * Wraps a native label object reached through a long handle, exposing its text, numeric type, key
 * and a localized form through native calls. An instance either adopts an existing handle or
 * creates a new native object with initialise() and then sets its type and text. Unless the
 * instance is marked weak, finalize() calls dispose().
 */
package com.quasavo.sacontacts.csdk;

public class SACLabel {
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

    public SACLabel(long handle)
    {
        this.nativeHandle = handle;
    }

    @Override
    protected void finalize() {
        if (weakReference) return;

        dispose();
    }

    public SACLabel(SACContants.SACLabelType type, String label) {
        initialise();

        this.weakReference = false;

        setType(type);
        setLabel(label);
    }

    public native String label();
    public native void setLabel(String label);

    public native int type();
    /**
     * Maps the native integer onto the enum by ordinal. Any value outside 0..length-1, such as -1,
     * falls back to the first constant instead of throwing.
     */
    public SACContants.SACLabelType typeEnum()
    {
        int n = this.type();
        SACContants.SACLabelType[] types = SACContants.SACLabelType.values();
        if (n < 0 || n >= types.length) return types[0];
        return types[n];
    }
    public native void setType(int type);
    public void setType(SACContants.SACLabelType type) { this.setType(type.ordinal()); }

    protected native String localizedLabel(String languageCode);
    public String localizedLabel()
    {
        return this.localizedLabel(SACLanguageHelper.preferedLanguageCode());
    }

    public native String key();
    public native void setKey(String key);

    public native void initialise();
    public native void dispose();
}
