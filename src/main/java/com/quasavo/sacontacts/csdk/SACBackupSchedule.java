/*
 * Java wrapper around a native backup schedule reached through nativeHandle, where nearly every
 * property is a native getter or setter. The Java side converts native second counts to Date and
 * turns interval settings into localized text. close and finalize dispose the native object unless
 * the wrapper is marked weak or saved-state, or its handle is 0. Custom serialization writes the
 * handle and both flags, so a restored copy points at the same native object.
 */
package com.quasavo.sacontacts.csdk;

import android.content.Context;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.utils.DateUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class SACBackupSchedule implements AutoCloseable, Serializable {
    /**
     * Handle of the native schedule, with 0 meaning none, in which case close and finalize skip
     * dispose. The String constructor never assigns it in Java, so any value it gets there comes
     * from native initialise.
     */
    private long nativeHandle;
    /**
     * When true, this wrapper does not own the native object, and neither close nor finalize
     * disposes it.
     */
    private boolean weakReference;
    /**
     * When true, close and finalize also skip dispose, keeping the native object alive for
     * whatever holds the serialized handle.
     */
    private boolean isSavedInstanceState = false;
    private boolean isClosed = false;


    public SACBackupSchedule(String identifier) {
        isSavedInstanceState = false;
        isClosed = false;
        initialise(identifier);
        weakReference = false;
    }

    /**
     * Wraps an existing handle and owns it by default; call setWeakReference(true) when something
     * else will dispose it.
     */
    public SACBackupSchedule(long instanceHandle) {
        isClosed = false;
        nativeHandle = instanceHandle;
        weakReference = false;
        isSavedInstanceState = false;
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

        if (isSavedInstanceState) return;
        if (nativeHandle == 0) return;

        dispose();
    }

    public void setIsSavedInstanceState(boolean isSaved) {
        isSavedInstanceState = isSaved;
    }

    @Override
    public void close() {
        // isClosed makes repeat calls no-ops, but it is set only after dispose runs, so a weak,
        // saved-state or zero-handle wrapper stays unclosed.
        if (isClosed) return;

        if (weakReference) return;
        if (isSavedInstanceState) return;
        if (nativeHandle == 0) return;

        dispose();
        isClosed = true;
    }

    /**
     * Handle and flags are written after the default fields, and readObject must read them back in
     * the same order: a long, then two booleans.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        oos.writeLong(nativeHandle);
        oos.writeBoolean(weakReference);
        oos.writeBoolean(isSavedInstanceState);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        nativeHandle = ois.readLong();
        weakReference = ois.readBoolean();
        isSavedInstanceState = ois.readBoolean();
    }


    /**
     * Native values are seconds, while Date wants milliseconds since the epoch. The 1000L factor
     * makes the product a long, so 1700000000 s becomes 1700000000000 ms without int overflow.
     */
    public Date created() {
        return new Date(createdSeconds() * 1000L);
    }

    public Date modified() {
        return new Date(modifiedSeconds() * 1000L);
    }

    public Date startAt() {
        return new Date(startAtSeconds() * 1000L);
    }

    public void setStartAt(Date value) {
        // Integer division drops the sub-second part: 1500 ms is stored as 1 s, so startAt() then
        // returns 1000 ms.
        setStartAtSeconds(value.getTime() / 1000L);
    }

    /**
     * Gives hours and minutes in the 24-hour "HH:mm" pattern, such as 07:30.
     */
    public String localizedStartAt(Context context) {
        Date dt = startAt();

        return DateUtil.format(dt, "HH:mm");
    }

    /**
     * Unit 0, 1 or 2 selects the days, weeks or months string; any other unit gives an empty
     * string. A negative count is shown as 1, and interval 3 with unit 1 fills n_weeks with 3.
     * Text comes from the application's static context, with Locale.US number formatting.
     */
    public String localizedNextInterval(Context lContext) {
        int nextInterval = nextInterval();
        int nextIntervalUnit = nextIntervalUnit();
        if (nextInterval < 0) nextInterval = 1;

        if (nextIntervalUnit == 0)
            return String.format(Locale.US, SAContactsApplication.sContext.getString(R.string.n_days), nextInterval);
        else if (nextIntervalUnit == 1)
            return String.format(Locale.US, SAContactsApplication.sContext.getString(R.string.n_weeks), nextInterval);
        else if (nextIntervalUnit == 2)
            return String.format(Locale.US, SAContactsApplication.sContext.getString(R.string.n_months), nextInterval);

        return "";
    }

    /**
     * Follows the same unit and negative-count rules as localizedNextInterval, applied to the
     * retention period.
     */
    public String localizedKeepOldInterval(Context lContext) {
        int keepOldsInterval = keepOldsInterval();
        int keepOldsIntervalUnit = keepOldsIntervalUnit();
        if (keepOldsInterval < 0) keepOldsInterval = 1;

        if (keepOldsIntervalUnit == 0)
            return String.format(Locale.US, SAContactsApplication.sContext.getString(R.string.n_days), keepOldsInterval);
        else if (keepOldsIntervalUnit == 1)
            return String.format(Locale.US, SAContactsApplication.sContext.getString(R.string.n_weeks), keepOldsInterval);
        else if (keepOldsIntervalUnit == 2)
            return String.format(Locale.US, SAContactsApplication.sContext.getString(R.string.n_months), keepOldsInterval);

        return "";
    }

    public Date nextBackupTime() {
        return new Date(nextBackupTimeSeconds() * 1000L);
    }

    public Date backupRetentionThresholdDate() {
        return new Date(backupRetentionThresholdDateSeconds() * 1000L);
    }


    public native void dispose();
    public native void initialise(String identifier);
    public native String identifier();

    protected native long createdSeconds();
    protected native long modifiedSeconds();
    protected native long startAtSeconds();
    protected native void setStartAtSeconds(long value);
    protected native long nextBackupTimeSeconds();
    protected native long backupRetentionThresholdDateSeconds();

    public native int status();
    public native void setStatus(int value);
    public native String sourceId();
    public native void setSourceId(String value);
    public native int targetClouldStorage();
    public native void setTargetClouldStorage(int value);
    public native String targetFolder();
    public native void setTargetFolder(String value);
    public native String targetFilenamePrefix();
    public native void setTargetFilenamePrefix(String value);
    public native int targetFileType();
    public native void setTargetFileType(int value);
    public native int targetFileLanguage();
    public native void setTargetFileLanguage(int value);
    public native boolean targetFilePhotoInExcel();
    public native void setTargetFilePhotoInExcel(boolean value);
    public native int targetDateFormat();
    public native void setTargetDateFormat(int value);
    public native int nextInterval();
    public native void setNextInterval(int value);
    public native int nextIntervalUnit();
    public native void setNextIntervalUnit(int value);
    public native boolean uploadOnWiFi();
    public native void setUploadOnWiFi(boolean onWiFi);
    public native int keepOldsInterval();
    public native void setKeepOldsInterval(int value);
    public native int keepOldsIntervalUnit();
    public native void setKeepOldsIntervalUnit(int value);

    public native boolean isBackupTimeReached(int interval);
}
