/*
 * Wraps a native contact source whose fields are all read and written through native getters and
 * setters; the Java object holds only the handle and lifecycle flags. Constructors either adopt an
 * existing handle or create a new native object and fill defaults for a source that comes from
 * elsewhere, from a device account or from a file. close and finalize dispose the native object
 * unless it is marked weak, marked as saved instance state, or has a zero handle. Serialization
 * writes the raw handle and both flags, so a restored copy refers to the same native object.
 */
package com.quasavo.sacontacts.csdk;

import android.content.Context;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.data.model.ContactAccount;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class SACContactSource implements AutoCloseable, Serializable {
    private long nativeHandle;

    private boolean weakReference;

    /**
     * When true, close and finalize both skip dispose. setIsSavedInstanceState is the only code
     * that changes it after construction.
     */
    private boolean isSavedInstanceState = false;

    public void setWeakReference(boolean weakReference) {
        this.weakReference = weakReference;
    }

    /**
     * Set only after close has disposed the native object, so a second close returns at once.
     */
    private boolean isClosed = false;

    protected void finalize() {
        if (weakReference == true) return;

        if (isSavedInstanceState == true) return;

        if (nativeHandle == 0) return;

        dispose();
    }

    public void setIsSavedInstanceState(boolean isSavedInstanceState) {
        this.isSavedInstanceState = isSavedInstanceState;
    }

    /**
     * The checks run in a fixed order: an already closed, weak, saved-instance-state or
     * zero-handle object returns without disposing. Only a real dispose sets isClosed.
     */
    @Override
    public void close() {
        if (isClosed == true) return;

        if (weakReference == true) return;

        if (isSavedInstanceState == true) return;

        if (nativeHandle == 0) return;

        dispose();

        isClosed = true;
    }

    /**
     * Writes the handle and then the two flags after the default fields. readObject must read a
     * long and then two booleans in exactly this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        out.writeLong(nativeHandle);
        out.writeBoolean(weakReference);
        out.writeBoolean(isSavedInstanceState);
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        nativeHandle = in.readLong();
        weakReference = in.readBoolean();
        isSavedInstanceState = in.readBoolean();
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    /**
     * Adopts a handle that already exists. With both flags false, this wrapper disposes it on
     * close or at collection.
     */
    public SACContactSource(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        weakReference = false;
        isSavedInstanceState = false;
    }

    /**
     * The setters run after initialise because they write into the native object it creates. The
     * source is marked as other-origin, without an icon, with the Android OS type.
     */
    public SACContactSource() {
        initialise();
        weakReference = false;
        setSourceFrom(SACContants.SACContactSourceFrom_Other);
        setHasIcon(false);
        setDevOSType(SACContants.SACDeviceOSType_Android);
    }

    /**
     * account.name must be non-null for isEmpty. An empty name gives the localized phone-contacts
     * title, but the empty name is still stored as the account name. The source is typed as Phone
     * and origin Device.
     */
    public SACContactSource(Context context, ContactAccount account, String iconImagePath) {
        initialise();
        weakReference = false;
        setSourceFrom(SACContants.SACContactSourceFrom_Device);
        setHasIcon(false);
        setDevOSType(SACContants.SACDeviceOSType_Android);

        if (account.name.isEmpty()) {
            setTitle(context.getString(R.string.your_phone_contacts));
        } else {
            setTitle(account.name);
        }
        setDevSourceId(account.identifier);
        setDevAccountName(account.name);
        setDevAccountType(account.type);
        setImageFolder(iconImagePath);
        setContactsCount(account.count);
        setSourceType(SACContants.SACContactSourceType_Phone);

    }

    /**
     * Drops the last dot-suffix from the title: "team.vcf" gives "team", and "a.b.csv" gives
     * "a.b". split drops trailing empty strings, so "archive." gives one component and stays
     * unchanged. ".hidden" gives two components, and its title becomes "".
     */
    public SACContactSource(String title, String iconImagePath) {
        initialise();
        weakReference = false;

        setSourceFrom(SACContants.SACContactSourceFrom_File);
        setHasIcon(false);
        setDevOSType(SACContants.SACDeviceOSType_Android);

        String[] components = title.split("\\.");
        int count = components.length;
        if (count > 1) {
            String suffix = "." + components[count - 1];
            title = title.substring(0, title.length() - suffix.length());
        }

        setTitle(title);
        setImageFolder(iconImagePath);
    }

    public native void initialise();

    public native void dispose();

    public native String identifier();
    public native void setIdentifier(String value);

    public native String title();
    public native void setTitle(String value);

    public native String devAccountName();
    public native void setDevAccountName(String value);

    public native String devAccountType();
    public native void setDevAccountType(String value);

    public native int sourceType();
    public native void setSourceType(int value);

    public native int sourceFrom();
    public native void setSourceFrom(int value);

    public native String imageFolder();
    public native void setImageFolder(String value);

    public native String note();
    public native void setNote(String value);

    public native int deviceOSType();
    public native boolean hasIcon();
    public native void setHasIcon(boolean value);
    public native int contactsCount();
    public native void setContactsCount(int value);
    public native void setTouched();
    public native boolean touched();
    protected native long modifiedSeconds();
    /**
     * Native time is in seconds, and Date wants milliseconds: 1500 s becomes new Date(1,500,000).
     */
    public Date modified() {
        long seconds = modifiedSeconds();
        return new Date(seconds * 1000);
    }

    protected native long createdSeconds();
    /**
     * Uses the same seconds-to-milliseconds conversion as modified().
     */
    public Date created() {
        long seconds = createdSeconds();
        return new Date(seconds * 1000);
    }
    public native String devSourceId();
    public native void setDevSourceId(String value);

    public native void setDevOSType(int devOSType);
}
