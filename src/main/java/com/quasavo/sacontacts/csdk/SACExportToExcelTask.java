/*
 * Drives a native export of a SACSourceContainer to a spreadsheet file. The constructor creates
 * the native task from the target and temporary paths, a password, a date formatter's handle, a
 * source type and a backup flag. After exportFromContainer, the native getters report progress,
 * total, running and stopped state and the exported path, while stop and waitTillFinish control
 * the task. finalize disposes the native task with no weak-reference check.
 */
package com.quasavo.sacontacts.csdk;

public class SACExportToExcelTask {
    private long nativeHandle;

    /**
     * dateFormatter must be non-null, because only its handle is read and passed to initialise.
     */
    public SACExportToExcelTask(String filePath, String tmpFilePath, String pwd, SACDateFormatter dateFormatter, int sourceType, boolean isBackup) {
        initialise(filePath, tmpFilePath, pwd, dateFormatter.getInstanceHandle(), sourceType, isBackup);
    }

    protected void finalize() {
        dispose();
    }

    public native void initialise(String filePath, String tmpFilePath, String pwd, long dateFormatter, int sourceType, boolean isBackup);

    public native void dispose();

    protected native int exportFromContainerHandle(long container);

    public int exportFromContainer(SACSourceContainer container) {
        return exportFromContainerHandle(container.getInstanceHandle());
    }

    public native int waitTillFinish();

    public native boolean isStopped();

    public native boolean running();

    public native long getProgress();

    public native long getTotal();

    public native int stop();

    public native String exportedFilePath();

    protected native long errorHandle();
    /**
     * A zero handle means no error and gives null. A non-zero handle is wrapped as weak, so the
     * returned SACError does not dispose the native error when collected.
     */
    public SACError error() {
        long handle = errorHandle();
        if (handle == 0) {
            return null;
        }

        SACError error = new SACError(handle);
        error.setWeakReference(true);
        return error;
    }
}
