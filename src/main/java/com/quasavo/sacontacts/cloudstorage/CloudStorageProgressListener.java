/*
 * Callback that receives progress as a float; CloudStorageHelper holds one for uploads and one for
 * downloads.
 */
package com.quasavo.sacontacts.cloudstorage;

public abstract class CloudStorageProgressListener {
    public abstract void onProgress(float progress);
}
