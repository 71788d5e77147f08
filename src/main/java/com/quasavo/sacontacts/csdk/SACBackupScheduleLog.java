/*
 * Java wrapper around a native log entry for one scheduled backup run, covering status, target,
 * file name and messages. Start and end times pass through the native layer as seconds and reach
 * Java callers as Date. finalize disposes the native object unless the wrapper is weak or its
 * handle is 0; the class has no close method, so release waits on finalization.
 */
package com.quasavo.sacontacts.csdk;

import java.util.Date;

public class SACBackupScheduleLog {
    private long nativeHandle;
    private boolean weakReference;


    /**
     * Wraps an existing handle and takes ownership unless setWeakReference(true) is called.
     */
    public SACBackupScheduleLog(long instanceHandle) {
        nativeHandle = instanceHandle;
        weakReference = false;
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
     * Creates a native entry tied to scheduleId; nativeHandle is not assigned in Java here.
     */
    public SACBackupScheduleLog(String identifier, String scheduleId) {
        initialise(identifier, scheduleId);
        weakReference = false;
    }

    public Date startAt() {
        return new Date(startAtSeconds() * 1000L);
    }

    /**
     * Sub-second milliseconds are lost to integer division, as in setEndAt.
     */
    public void setStartAt(Date value) {
        setStartAtSeconds(value.getTime() / 1000L);
    }

    public Date endAt() {
        return new Date(endAtSeconds() * 1000L);
    }

    public void setEndAt(Date value) {
        setEndAtSeconds(value.getTime() / 1000L);
    }

    public native void dispose();
    public native void initialise(String identifier, String scheduleId);
    public native String identifier();

    protected native long startAtSeconds();
    protected native void setStartAtSeconds(long value);
    protected native long endAtSeconds();
    protected native void setEndAtSeconds(long value);

    public native int status();
    public native void setStatus(int value);
    public native String scheduleId();
    public native void setScheduleId(String value);
    public native int targetClouldStorage();
    public native void setTargetClouldStorage(int value);
    public native String targetFolder();
    public native void setTargetFolder(String value);
    public native String targetFilename();
    public native void setTargetFilename(String value);
    public native String errorMessage();
    public native void setErrorMessage(String value);
    public native String progressMessage();
    public native void setProgressMessage(String value);
}
