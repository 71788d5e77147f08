/*
 * Abstract base for cloud storage backends, with a static factory that builds the matching
 * concrete helper from a cloud type code. Subclasses implement authentication, linking, upload,
 * download and folder operations. The base holds the context, the type code, the last error text
 * and code, and the progress and end-of-auth listeners, which callers set through the setters
 * before starting work.
 */
package com.quasavo.sacontacts.cloudstorage;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

public abstract class CloudStorageHelper {
    /**
     * Type codes accepted by getCloudStorageHelper; the values are 1, 2 and 4.
     */
    public static final int CLOUD_DROPBOX = 1;
    public static final int CLOUD_GOOGLEDRIVE = 2;
    public static final int CLOUD_BOX = 4;

    /**
     * Never set by this class, so cloudType() returns 0 unless a subclass assigns it.
     */
    Context mContext;
    protected int mCloudType;

    /**
     * Last error text and code, read through getLastError and getLastErrorCode; the constructor
     * sets them to null and 0, and this class never changes them afterwards.
     */
    String mLastError;
    int mLastErrorCode;

    protected CloudStorageProgressListener mUploadProgressListener, mDownloadProgressListener;

    protected CloudStorageEndAuthListener mEndAuthListener;

    /**
     * Error code values; the constructor's 0 is none of them.
     */
    public static final int ERROR_GENERIC = 2;
    public static final int ERROR_UNLINK_ACCOUNT = 1;
    public static final int ERROR_FILE_NOT_FOUND = 3;

    public CloudStorageHelper(Context context) {
        mContext = context;
        mLastError = null;
        mLastErrorCode = 0;

        mUploadProgressListener = mDownloadProgressListener = null;
    }

    /**
     * Returns a new helper on each call; any other code, including a sum such as 3, gives null, so
     * callers must check the result.
     */
    public static CloudStorageHelper getCloudStorageHelper(int cloudType, Context context) {
        if (cloudType == CloudStorageHelper.CLOUD_DROPBOX) return new CloudDropboxHelper(context);
        else if (cloudType == CloudStorageHelper.CLOUD_GOOGLEDRIVE)
            return new CloudGoogleDriveHelper(context);
        else if (cloudType == CloudStorageHelper.CLOUD_BOX) return new CloudBoxHelper(context);
        else return null;
    }

    public abstract String cloudName();

    public abstract Boolean supported();

    public int cloudType() {
        return mCloudType;
    }


    abstract public Boolean isLinked();

    abstract public int unlink();

    public boolean needEndAuthListener() {
        return false;
    }

    abstract public int startAuthentication();

    abstract public int startAuthentication(Object obj);

    abstract public Boolean endAuthenticationOnResume();

    abstract public Boolean endAuthenticationOnActivityResult(int requestCode, int resultCode, Intent data);


    public void setUploadProgressListener(CloudStorageProgressListener uploadProgressListener) {
        mUploadProgressListener = uploadProgressListener;
    }

    public void setDownloadProgressListener(CloudStorageProgressListener downloadProgressListener) {
        mDownloadProgressListener = downloadProgressListener;
    }

    public void setEndAuthListener(CloudStorageEndAuthListener endAuthListener) {
        mEndAuthListener = endAuthListener;
    }


    abstract public int link();

    abstract public int uploadFile(File localFile, String targetFilename, String targetFolder);

    abstract public int uploadAbort();

    abstract public boolean existFolder(String path);

    abstract public String createFolder(String path);

    abstract public ArrayList<CloudStorageFile> getFilesInFolder(String path);

    abstract public int downloadFile(CloudStorageFile file, String targetLocalPath);

    abstract public int deleteFile(String path);

    abstract public String realFolderPath(String path);

    public String getLastError() {
        return mLastError;
    }

    public int getLastErrorCode() {
        return mLastErrorCode;
    }

    abstract public int initSession();

    abstract public String getAccountName(Boolean promptIfNeed);

}
