/*
 * Drives a native import of a VCF file, taking a path and password, into a SACSourceContainer
 * passed by handle. It has the same progress, total, stop and waiting calls as the spreadsheet
 * import, and finalize always disposes the native task.
 */
package com.quasavo.sacontacts.csdk;

public class SACImportFromVCFTask {
    private long nativeHandle;

    public SACImportFromVCFTask(String filePath, String pwd) {
        initialise(filePath, pwd);
    }

    protected void finalize() {
        dispose();
    }

    public native void initialise(String filePath, String pwd);

    public native void dispose();

    public native int progress();

    public native int total();

    protected native int importToContainerHandle(long container);
    public int importToContainer(SACSourceContainer container) {
        return importToContainerHandle(container.getInstanceHandle());
    }

    public native boolean isStopped();

    public native boolean running();

    public native int stop();

    public native int waitTillFinish();

    protected native long errorHandle();
    /**
     * A zero handle gives null. Any other handle is wrapped and marked weak, so the SACError does
     * not dispose the native error.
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
