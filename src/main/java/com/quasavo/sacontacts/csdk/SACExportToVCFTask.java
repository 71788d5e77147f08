/*
 * Drives a native export of a SACSourceContainer to a VCF file. The task is created from the
 * target and temporary paths, and exportFromContainer passes in the container's handle. The native
 * getters report progress, total and running or stopped state, and stop and waitTillFinish control
 * the task. finalize disposes the native task unconditionally.
 */
package com.quasavo.sacontacts.csdk;

public class SACExportToVCFTask {
    private long nativeHandle;

    public SACExportToVCFTask(String filePath, String tmpFilePath) {
        initialise(filePath, tmpFilePath);
    }

    protected void finalize() {
        dispose();
    }

    public native void initialise(String filePath, String tmpFilePath);

    public native void dispose();

    public native String exportedFilePath();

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

    protected native long errorHandle();
    /**
     * Gives null for a zero handle; otherwise gives a weak SACError that leaves the native error
     * undisposed at collection.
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
