/*
 * Holds the browsing state for one cloud provider: the current folder, its filtered listing, the
 * folder's ancestors and the local path of a downloaded file. initCloudHelper either lists the
 * current folder or starts sign-in, and when sign-in ends, onEndAuthentication stores the account
 * name and then lists the folder. Listing and downloading run on mExecutorService and report back
 * through postValue, and isProcessing blocks overlapping listings. Moving down goes through
 * onClickItem and moving up through backToParent, and both end in getFileListFromCloud, which
 * rebuilds mPathStack on success.
 */
package com.quasavo.sacontacts.ui.contactimport;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.cloudstorage.CloudStorageEndAuthListener;
import com.quasavo.sacontacts.cloudstorage.CloudStorageFile;
import com.quasavo.sacontacts.cloudstorage.CloudStorageHelper;
import com.quasavo.sacontacts.cloudstorage.CloudStorageProgressListener;
import com.quasavo.sacontacts.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImportFromCloudViewModel extends BaseViewModel {
    private final MutableLiveData<String> mCurrentPath = new MutableLiveData<>();
    private final MutableLiveData<List<CloudStorageFile>> mFileList = new MutableLiveData<>();
    private final MutableLiveData<String> mReceivedFilePath = new MutableLiveData<>();
    private CloudStorageHelper mCloudHelper;
    private int mCloudType;
    /**
     * Ancestors of the current folder, root first, without the folder itself; an empty list means
     * the current folder is the root.
     */
    private final List<String> mPathStack = new ArrayList<>();
    /**
     * Set when sign-in is started here; endAuthenticationOnResume acts only while it is set.
     */
    private boolean mCloudAuthenticating = false;

    public ImportFromCloudViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
    }

    public LiveData<String> getCurrentPath() {
        return mCurrentPath;
    }

    public String getRealCurrentPath() {
        return mCloudHelper.realFolderPath(mCurrentPath.getValue());
    }

    public LiveData<List<CloudStorageFile>> getFileList() {
        return mFileList;
    }

    public LiveData<String> getReceivedFilePath() {
        return mReceivedFilePath;
    }

    /**
     * Expects mCurrentPath to be set already, since a linked account lists that path straight
     * away.
     */
    public void initCloudHelper(CloudStorageHelper cloudHelper) {
        mCloudType = cloudHelper.cloudType();
        mCloudHelper = cloudHelper;
        if (mCloudHelper.needEndAuthListener()) {
            mCloudHelper.setEndAuthListener(new CloudStorageEndAuthListener() {
                @Override
                public void endAuthentication() {
                    onEndAuthentication();
                }
            });
        }
        mCloudHelper.initSession();
        if (mCloudHelper.isLinked()) {
            getFileListFromCloud(mCurrentPath.getValue());
        }
        else {
            mCloudAuthenticating = true;
            mCloudHelper.startAuthentication();
        }
    }

    /**
     * Example: "/a/b/c/" loses its trailing slash, splits into "", "a", "b", "c" and yields ["/",
     * "/a", "/a/b"], leaving out the last element. "/a" yields just ["/"], while "", null or "/"
     * leave the stack empty. Empty segments from doubled slashes are skipped.
     */
    private void setPathStack(String path) {
        mPathStack.clear();
        if (path != null && !path.isEmpty() && !path.equals("/")) {
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            String[] pathElements = path.split("/");
            if (pathElements.length > 1) {
                StringBuilder pathBuf = new StringBuilder("/");
                mPathStack.add(pathBuf.toString());
                for (int i = 1; i < pathElements.length - 1; ++i) {
                    if (pathElements[i].isEmpty()) {
                        continue;
                    }
                    if (pathBuf.length() > 1) {
                        pathBuf.append("/");
                    }
                    pathBuf.append(pathElements[i]);
                    mPathStack.add(pathBuf.toString());
                }
            }
        }
    }

    /**
     * Unknown types and unset preferences fall back to "/". setValue needs the main thread and
     * makes the path readable before initCloudHelper runs.
     */
    public void loadRoot(int cloudType) {
        mCloudType = cloudType;
        String path = "";
        // cloud types: 1 = Dropbox, 4 = Box, 2 = Google Drive
        if (mCloudType == CloudStorageHelper.CLOUD_DROPBOX) {
            path = Prefs.getDropboxDefaultFolder(SAContactsApplication.sContext);
        } else if (mCloudType == CloudStorageHelper.CLOUD_BOX) {
            path = Prefs.getBoxDefaultFolder(SAContactsApplication.sContext);
        } else if (mCloudType == CloudStorageHelper.CLOUD_GOOGLEDRIVE) {
            path = Prefs.getGoogleDriveDefaultFolder(SAContactsApplication.sContext);
        }
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        setPathStack(path);
        mCurrentPath.setValue(path);
    }

    public boolean endAuthenticationOnResume() {
        if (mCloudHelper != null) {
            // Skipped unless this view model started sign-in, so ordinary resumes do nothing.
            if (mCloudAuthenticating && mCloudHelper.endAuthenticationOnResume()) {
                onEndAuthentication();
                return true;
            }
        }
        return false;
    }

    public boolean endAuthenticationOnActivityResult(int requestCode, int resultCode, Intent intent) {
        if (mCloudHelper != null) {
            // No flag is checked here; the helper decides from the request and result codes.
            if (mCloudHelper.endAuthenticationOnActivityResult(requestCode, resultCode, intent)) {
                onEndAuthentication();
                return true;
            }
        }
        return false;
    }

    protected void onEndAuthentication() {
        // Reads the account and error off the main thread, then goes back to the main looper for
        // the listing.
        mExecutorService.execute(() -> {
            String userName = mCloudHelper.getAccountName(true);
            int errorCode = mCloudHelper.getLastErrorCode();

            // 0 = no error, 1 = no user
            if (errorCode != 0) {
                // An unlinked account ends quietly, while any other failure is reported through
                // setError.
                if (errorCode != CloudStorageHelper.ERROR_UNLINK_ACCOUNT) {
                    setError(mCloudHelper.getLastError());
                }
                return;
            }

            // Stores the name under the provider's own preference; other types store nothing but
            // still list the folder.
            switch (mCloudHelper.cloudType()) {
                case CloudStorageHelper.CLOUD_DROPBOX:
                    Prefs.setDropboxAccountName(SAContactsApplication.sContext, userName);
                    break;
                case CloudStorageHelper.CLOUD_BOX:
                    Prefs.setBoxAccountName(SAContactsApplication.sContext, userName);
                    break;
                case CloudStorageHelper.CLOUD_GOOGLEDRIVE:
                    Prefs.setGoogleDriveAccountName(SAContactsApplication.sContext, userName);
                    break;
            }

            // Starts the listing from the main thread, where the other callers run the
            // isProcessing check.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> getFileListFromCloud(mCurrentPath.getValue()));
        });
    }

    public void getFileListFromCloud(String path) {
        // Drops the request while another listing is in flight, and the caller is not told.
        if (isProcessing.getValue() != null && isProcessing.getValue()) {
            return;
        }
        isProcessing.postValue(true);
        mExecutorService.execute(() -> {
            ArrayList<CloudStorageFile> cloudFiles = mCloudHelper.getFilesInFolder(path);
            // On error the previous list, path and stack stay as they were.
            if (mCloudHelper.getLastErrorCode() != 0) {
                setError(mCloudHelper.getLastError());
                isProcessing.postValue(false);
                return;
            }

            ArrayList<CloudStorageFile> filteredFiles = new ArrayList<>();
            // Keeps every folder, and files only if they end in .xlsx, .xls, .zip or .vcf. The
            // match is case-sensitive, so "CONTACTS.VCF" is dropped.
            for (CloudStorageFile file : cloudFiles) {
                if (file.isDir) {
                    filteredFiles.add(file);
                } else {
                    if (file.fileName.endsWith(".xlsx") ||
                            file.fileName.endsWith(".xls") ||
                            file.fileName.endsWith(".zip") ||
                            file.fileName.endsWith(".vcf")) {
                        filteredFiles.add(file);
                    }
                }
            }

            Collections.sort(filteredFiles, new CloudStorageFile.CompareModified(true));

            mFileList.postValue(filteredFiles);
            mCurrentPath.postValue(path);

            setPathStack(path);

            isProcessing.postValue(false);
        });
    }

    public void onClickItem(CloudStorageFile cloudFile) {
        if (cloudFile.isDir) {
            // A ".." folder entry acts as Back rather than as a child folder.
            if (cloudFile.fileName.compareTo("..") == 0) {
                backToParent();
            }
            else {
                String curPath = mCurrentPath.getValue();
                // Child paths end with a slash, so "/docs" and "Work" give "/docs/Work/";
                // setPathStack strips that slash again.
                String filePath = (curPath.endsWith("/") ? curPath : curPath + "/") + cloudFile.fileName + "/";
                getFileListFromCloud(filePath);
            }
            return;
        }

        //download
        mCloudHelper.setDownloadProgressListener(new CloudStorageProgressListener()
        {
            @Override
            public void onProgress(float progress)
            {
                // Progress arrives as a fraction, so 0.456 becomes Math.round(45.6) = 46 percent.
                setProgress((int)Math.round(progress * 100.0));
            }
        });

        String tmpPath = Globals.getCacheRootPath() + "/import_tmp/";
        File tmpDir = new File(tmpPath);
        // The temp folder is created if needed and emptied before each download, which removes
        // files from earlier imports.
        tmpDir.mkdirs();
        FileUtil.clearDir(tmpDir);
        setProgressMessage(SAContactsApplication.sContext.getString(R.string.downloading));
        setProgress(0);
        mExecutorService.execute(() -> {
            String fileNamePath = tmpDir.getAbsoluteFile() + "/" + cloudFile.fileName;
            int retVal = mCloudHelper.downloadFile(cloudFile, fileNamePath);
            // The progress UI is hidden whether or not the download worked, and a non-zero return
            // means failure.
            hideProgress();
            if (retVal != 0) {
                setError(mCloudHelper.getLastError());
                return;
            }
            // Posting the path is what makes the activity return it and finish.
            mReceivedFilePath.postValue(fileNamePath);
        });
    }

    public boolean currentIsRoot() {
        return mPathStack.size() < 1;
    }

    public void backToParent() {
        if (mPathStack.size() >= 1) {
            // The nearest ancestor is the last entry. It is removed before loading, and a
            // successful load then rebuilds the stack from it.
            String parentPath = mPathStack.get(mPathStack.size() - 1);
            mPathStack.remove(mPathStack.size() - 1);
            getFileListFromCloud(parentPath);
        }
    }
}
