package com.quasavo.sacontacts.ui.contactexport;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.cloudstorage.CloudStorageEndAuthListener;
import com.quasavo.sacontacts.cloudstorage.CloudStorageFile;
import com.quasavo.sacontacts.cloudstorage.CloudStorageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Browses the folders of one cloud drive. Paths start with "/" and have no trailing slash; the
 * root is "/". The current path survives process death through the saved state.
 */
public class SelectCloudFolderViewModel extends BaseViewModel {
    private static final String KEY_CURRENT_PATH = "current_path";

    private final MutableLiveData<String> mCurrentPath = new MutableLiveData<>();
    private final MutableLiveData<List<CloudStorageFile>> mFolderList = new MutableLiveData<>();
    private CloudStorageHelper mCloudHelper;
    private boolean mCloudAuthenticating = false;

    public SelectCloudFolderViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
        String path = mSavedStateHandle.get(KEY_CURRENT_PATH);
        if (path != null) {
            mCurrentPath.setValue(path);
        }
    }

    public LiveData<String> getCurrentPath() {
        return mCurrentPath;
    }

    public LiveData<List<CloudStorageFile>> getFolderList() {
        return mFolderList;
    }

    public String getRealCurrentPath() {
        return mCloudHelper.realFolderPath(mCurrentPath.getValue());
    }

    /**
     * Sets the first folder shown, unless one was restored from saved state.
     */
    public void setStartFolder(String folder) {
        if (mCurrentPath.getValue() != null) {
            return;
        }
        setCurrentPath(normalizePath(folder));
    }

    public void initCloudHelper(CloudStorageHelper cloudHelper) {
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
            loadFolders(mCurrentPath.getValue());
        } else {
            mCloudAuthenticating = true;
            mCloudHelper.startAuthentication();
        }
    }

    public boolean endAuthenticationOnResume() {
        if (mCloudHelper != null && mCloudAuthenticating && mCloudHelper.endAuthenticationOnResume()) {
            onEndAuthentication();
            return true;
        }
        return false;
    }

    public boolean endAuthenticationOnActivityResult(int requestCode, int resultCode, Intent intent) {
        if (mCloudHelper != null && mCloudHelper.endAuthenticationOnActivityResult(requestCode, resultCode, intent)) {
            onEndAuthentication();
            return true;
        }
        return false;
    }

    /**
     * Saves the account name under the helper's cloud type and then lists the current folder.
     * Error code 1 (no user) is passed over silently.
     */
    protected void onEndAuthentication() {
        mCloudAuthenticating = false;
        mExecutorService.execute(() -> {
            String userName = mCloudHelper.getAccountName(true);
            int errorCode = mCloudHelper.getLastErrorCode();
            if (errorCode != 0) {
                if (errorCode != CloudStorageHelper.ERROR_UNLINK_ACCOUNT) {
                    setError(mCloudHelper.getLastError());
                }
                return;
            }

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

            new Handler(Looper.getMainLooper()).post(() -> loadFolders(mCurrentPath.getValue()));
        });
    }

    /**
     * Lists the sub-folders of path; files are left out. The ".." entry the helpers add below the
     * root is kept so the user can go up.
     */
    public void loadFolders(String path) {
        if (isProcessing.getValue() != null && isProcessing.getValue()) {
            return;
        }
        isProcessing.setValue(true);
        mExecutorService.execute(() -> {
            ArrayList<CloudStorageFile> cloudFiles = mCloudHelper.getFilesInFolder(path);
            if (mCloudHelper.getLastErrorCode() != 0) {
                setError(mCloudHelper.getLastError());
                isProcessing.postValue(false);
                return;
            }

            ArrayList<CloudStorageFile> folders = new ArrayList<>();
            for (CloudStorageFile file : cloudFiles) {
                if (file.isDir != null && file.isDir) {
                    folders.add(file);
                }
            }
            Collections.sort(folders, new CloudStorageFile.CompareModified(true));

            mFolderList.postValue(folders);
            new Handler(Looper.getMainLooper()).post(() -> setCurrentPath(path));
            isProcessing.postValue(false);
        });
    }

    public void onClickFolder(CloudStorageFile folder) {
        if (folder.fileName.compareTo("..") == 0) {
            backToParent();
        } else {
            loadFolders(childPath(mCurrentPath.getValue(), folder.fileName));
        }
    }

    /**
     * True when a folder of that name is already listed in the current folder, ignoring case.
     */
    public boolean folderExists(String name) {
        List<CloudStorageFile> folders = mFolderList.getValue();
        if (folders == null) {
            return false;
        }
        for (CloudStorageFile folder : folders) {
            if (folder.fileName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the folder under the current one and then opens it.
     */
    public void createFolder(String name) {
        String path = childPath(mCurrentPath.getValue(), name);
        isProcessing.setValue(true);
        mExecutorService.execute(() -> {
            mCloudHelper.createFolder(path);
            isProcessing.postValue(false);
            if (mCloudHelper.getLastErrorCode() != 0) {
                setError(mCloudHelper.getLastError());
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> loadFolders(path));
        });
    }

    public boolean currentIsRoot() {
        String path = mCurrentPath.getValue();
        return path == null || path.equals("/");
    }

    public void backToParent() {
        if (!currentIsRoot()) {
            loadFolders(parentPath(mCurrentPath.getValue()));
        }
    }

    /**
     * Keeps the chosen folder as the cloud's default folder, where browsing for an import starts.
     */
    public void saveAsDefaultFolder() {
        String path = mCurrentPath.getValue();
        switch (mCloudHelper.cloudType()) {
            case CloudStorageHelper.CLOUD_DROPBOX:
                Prefs.setDropboxDefaultFolder(SAContactsApplication.sContext, path);
                break;
            case CloudStorageHelper.CLOUD_BOX:
                Prefs.setBoxDefaultFolder(SAContactsApplication.sContext, path);
                break;
            case CloudStorageHelper.CLOUD_GOOGLEDRIVE:
                Prefs.setGoogleDriveDefaultFolder(SAContactsApplication.sContext, path);
                break;
        }
    }

    private void setCurrentPath(String path) {
        mCurrentPath.setValue(path);
        mSavedStateHandle.set(KEY_CURRENT_PATH, path);
    }

    // For example null, "" and "/" give "/", and "a/b/" gives "/a/b".
    private static String normalizePath(String path) {
        if (path == null) {
            return "/";
        }
        path = path.trim();
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static String childPath(String path, String name) {
        path = normalizePath(path);
        return path.equals("/") ? "/" + name : path + "/" + name;
    }

    private static String parentPath(String path) {
        path = normalizePath(path);
        int index = path.lastIndexOf('/');
        return index <= 0 ? "/" : path.substring(0, index);
    }
}
