/*
 * Implements the app's cloud-storage helper on the Box Android SDK, mapping slash-separated folder
 * paths onto Box folder IDs, with "0" as the root folder. One BoxSession, built in the constructor
 * after the static BoxConfig values are set, is shared by every request, and linked state is read
 * from its auth info. Path-based methods walk the path one segment at a time, listing each
 * folder's children to find the next ID, then act on the last ID found. Failures are not thrown to
 * callers: each operation records mLastError and mLastErrorCode, sets the code to 0 on success,
 * and reports invalid or expired tokens as an unlinked account.
 */
package com.quasavo.sacontacts.cloudstorage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxApiUser;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.requests.BoxResponse;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The helper is also the session's auth listener, so a logout callback can register it again
 * through initSession.
 */
public class CloudBoxHelper extends CloudStorageHelper implements BoxAuthentication.AuthListener {
    private static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
    public static final String REDIRECT_URL = "https://localhost/";
    /**
     * The single session used by every API object built below; it is assigned once in the
     * constructor.
     */
    private BoxSession mSession;

    /**
     * Tag for the LogUtil debug output written when authentication completes.
     */
    static final String TAG = "CloudBoxHelper";

    public CloudBoxHelper(Context context) {
        super(context);
        mCloudType = CLOUD_BOX;
        // BoxConfig fields are static, so these values apply to any session built afterwards and
        // must be set before the BoxSession on the next line is created.
        BoxConfig.CLIENT_ID = CLIENT_ID;
        BoxConfig.CLIENT_SECRET = CLIENT_SECRET;
        BoxConfig.REDIRECT_URL = REDIRECT_URL;
        mSession = new BoxSession(context);
    }

    @Override
    public String cloudName() {
        // Localized display name, also inserted into the unlinked-account error messages below.
        return mContext.getString(R.string.cloud_box);
    }

    @Override
    public Boolean supported() {
        return true;
    }

    @Override
    public String realFolderPath(String subPath) {
        // Ensures a trailing slash: null gives "/", "a/b" gives "a/b/", and "a/b/" is returned
        // unchanged.
        String ret;
        if (subPath == null) ret = "/";
        else {
            if (subPath.endsWith("/")) ret = subPath;
            else ret = subPath + "/";
        }
        return ret;
    }

    @Override
    public int initSession() {
        // Registers this helper for the session's auth callbacks and always returns 0.
        mSession.setSessionAuthListener(this);
        return 0;
    }


    /*
    *   Auth listener
    * */
    @Override
    public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo info) {
    }

    @Override
    public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo info) {

    }

    @Override
    public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
        // Only prints the trace; no error code is recorded, so callers learn of the failure
        // through isLinked or a later request.
        if (ex != null) ex.printStackTrace();
    }

    @Override
    public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
        // Runs initSession again so the session's auth listener is set back to this helper after a
        // logout.
        initSession();
    }

    @Override
    public int link() {
        // Does not start a login itself: it returns 0 if a token is already held, otherwise it
        // records ERROR_UNLINK_ACCOUNT so the caller can run startAuthentication.
        if (isLinked()) return 0;
        mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
        mLastErrorCode = ERROR_UNLINK_ACCOUNT;
        return mLastErrorCode;
    }

    @Override
    public int unlink() {
        if (!isLinked()) return 0;
        // Returns 0 whether or not a logout was needed.
        mSession.logout();
        return 0;
    }

    @Override
    public Boolean isLinked() {
        // Linked here only means the session holds an access token; an expired token still counts
        // and shows up later as an INVALID_GRANT error from a request.
        if (mSession == null) return false;
        if (mSession.getAuthInfo() == null) return false;
        if (mSession.getAuthInfo().accessToken() == null) return false;
        return true;
    }

    @Override
    public int startAuthentication(Object cookie) {
        // The cookie is ignored. The completion callback fires whatever the outcome of the
        // response, so the end-auth listener has to check isLinked itself.
        mSession.authenticate(mContext, new BoxFutureTask.OnCompletedListener<BoxSession>() {

            @Override
            public void onCompleted(BoxResponse<BoxSession> response) {
                LogUtil.d(TAG, response.toString());
                // Precondition: the helper must have been built with an Activity context, or this
                // cast throws ClassCastException.
                final Activity activity = (Activity) mContext;
                // Posts to the UI thread so mEndAuthListener is always called there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mEndAuthListener != null) mEndAuthListener.endAuthentication();
                    }
                });
            }
        });
        return 0;
    }

    @Override
    public int startAuthentication() {
        return startAuthentication(null);
    }

    @Override
    public Boolean endAuthenticationOnResume() {
        // Authentication counts as finished only if the session now holds an access token.
        if (isLinked()) return true;
        return false;
    }

    @Override
    public Boolean endAuthenticationOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Box login finishes through the completion callback in startAuthentication, not through
        // an activity result, so this always reports false.
        return false;
    }

    @Override
    public boolean needEndAuthListener() {
        // Completion is signalled only through mEndAuthListener, so callers must register one.
        return true;
    }

    @Override
    public String getAccountName(Boolean tryToStartAuthronization) {
        String accountName = "";
        // Cleared first so a stale error code does not survive a successful call; on any failure
        // the result stays the empty string.
        mLastErrorCode = 0;
        try {
            BoxApiUser api = new BoxApiUser(mSession);
            BoxUser user = api.getCurrentUserInfoRequest().send();
            accountName = user.getLogin();
        } catch (BoxException ex) {
            if (ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN
                    || ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_TOKEN_EXPIRED){
                // When the flag is set, a token error also restarts login, which needs the
                // Activity context noted in startAuthentication.
                if (tryToStartAuthronization) startAuthentication();
                mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
                mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            }
            else {
                ex.printStackTrace();
                mLastError = ex.getLocalizedMessage();
                // Fallback text for exceptions that carry no localized message; the same pattern
                // recurs in every handler below.
                if (mLastError == null) mLastError = "Failed with Box error.";
                mLastErrorCode = ERROR_GENERIC;
            }
        }
        return accountName;
    }

    @Override
    public String createFolder(String path) {
        // Returns the ID of the deepest folder, creating missing segments. For
        // "/Backup/Contacts/", "Backup" is looked up under "0" and its ID becomes the parent;
        // "Contacts" is then looked up there and created if absent. A blank path gives null, and
        // after an exception the ID of the deepest folder reached so far is returned.
        String parentFolderId = null;
        try {
            path = path.trim();
            // The root needs no request; its ID is always "0".
            if (path.compareTo("/") == 0) return "0";
            if (path.length() > 0) {
                //path is not root folder
                if (path.startsWith("/")) path = path.substring(1);
                if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
                String[] folderTree = path.split("/");
                // After one segment is created, the later lookups are skipped, because a brand-new
                // folder has no children; this saves one listing request per remaining segment.
                Boolean mustFetch = true;
                for (int i = 0; i < folderTree.length; ++i) {
                    String folderName = folderTree[i].trim();
                    // Empty segments, as in "a//b", are skipped rather than looked up.
                    if (folderName.length() == 0) continue;
                    String folderId = null;
                    if (mustFetch) {
                        if (parentFolderId == null) folderId = getFolderId("0", folderName);
                        else folderId = getFolderId(parentFolderId, folderName);
                    }
                    if (folderId == null) {
                        //once a folder is created, its subfolders cannot exist yet
                        if (parentFolderId == null) folderId = createFolder("0", folderName);
                        else folderId = createFolder(parentFolderId, folderName);
                        mustFetch = false;
                    }
                    // Stops if creation returned no folder, leaving the last good parent ID as the
                    // result.
                    if (folderId == null) break;
                    parentFolderId = folderId;
                }
            }
            mLastErrorCode = 0;
        } catch (BoxException ex) {
            if (ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN
                    || ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_TOKEN_EXPIRED){
                mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
                mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            }
            else {
                ex.printStackTrace();
                mLastError = ex.getLocalizedMessage();
                if (mLastError == null) mLastError = "Failed with Box error.";
                mLastErrorCode = ERROR_GENERIC;
            }
        }
        return parentFolderId;
    }

    public String getFolderId(String parentId, String subFolderName) throws BoxException {
        // Scans the direct children of parentId for an exact, case-sensitive name match and
        // returns the first ID found, or null. Files match as well as folders. BoxException is
        // passed on for the caller to map into an error code.
        String folderId = null;
        BoxApiFolder api = new BoxApiFolder(mSession);
        BoxIteratorItems items = api.getItemsRequest(parentId).send();
        if (items != null) {
            for(BoxItem item : items) {
                if (item.getName().compareTo(subFolderName) == 0) {
                    folderId = item.getId();
                    break;
                }
            }
        }
        return folderId;
    }

    public String createFolder(String parentId, String folderName) throws BoxException {
        // Returns the new folder's ID, or null if the request returned no folder; errors propagate
        // as BoxException.
        String folderId = null;
        BoxApiFolder api = new BoxApiFolder(mSession);
        BoxFolder folder = api.getCreateRequest(parentId, folderName).send();
        if (folder != null) folderId = folder.getId();
        return folderId;
    }

    public ArrayList<CloudStorageFile> getFilesInFolderId(String folderId) throws BoxException {
        // Builds a listing for a folder ID, requesting only name, size, created_at and
        // modified_at. Folders take their creation time as the modified time and size 0, while
        // files take their modified time and size; items of any other type are left out.
        // mLastErrorCode is reset only when the SDK returned an item list.
        ArrayList<CloudStorageFile> ret = new ArrayList<CloudStorageFile>();

        BoxApiFolder api = new BoxApiFolder(mSession);
        BoxIteratorItems items = api.getItemsRequest(folderId).setFields("name", "size", "created_at", "modified_at").send();
        if (items != null) {
            // The root has no parent, so only subfolders get the ".." entry; it has no fileId, so
            // it can be navigated but not downloaded or deleted.
            if (folderId.compareTo("0") != 0) {
                //add special file ".."
                CloudStorageFile file = new CloudStorageFile();
                file.fileName = "..";
                file.modified = null;
                file.fileBytes = 0L;
                file.isDir = true;
                ret.add(file);
            }
            for (BoxItem item : items) {
                CloudStorageFile file = new CloudStorageFile();
                if (item.getType().compareTo("folder") == 0) {
                    file.fileName = item.getName();
                    file.fileId = item.getId();
                    file.modified = item.getCreatedAt();
                    file.fileBytes = 0L;
                    file.isDir = true;
                    ret.add(file);
                }
                else if (item.getType().compareTo("file") == 0) {
                    file.fileName = item.getName();
                    file.fileId = item.getId();
                    file.modified = item.getModifiedAt();
                    file.fileBytes = 0L;
                    // Size stays 0 when the response carries none.
                    if (item.getSize() != null) file.fileBytes = item.getSize();
                    file.isDir = false;
                    ret.add(file);
                }
            }
            mLastErrorCode = 0;
        }
        return ret;
    }

    @Override
    public boolean existFolder(String path) {
        boolean ret = false;
        try {
            if (path == null || path.trim().isEmpty() || path.equals("/")) {
                mLastErrorCode = 0;
                return true;
            }
            String folderId = "0";
            path = path.trim();
            if (path.startsWith("/")) path = path.substring(1);
            if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String[] folderTree = path.split("/");
            ret = true;
            for (int i = 0; i < folderTree.length; ++i) {
                String folderName = folderTree[i].trim();
                if (folderName.length() == 0) continue;
                folderId = getFolderId(folderId, folderName);
                if (folderId == null) {
                    ret = false;
                    break;
                }
            }
            mLastErrorCode = 0;

        } catch (BoxException ex) {
            if (ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN
                    || ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_TOKEN_EXPIRED){
                mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
                mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            }
            else {
                ex.printStackTrace();
                mLastError = ex.getLocalizedMessage();
                if (mLastError == null) mLastError = "Failed with Box error.";
                mLastErrorCode = ERROR_GENERIC;
            }
            ret = false;
        }
        return ret;
    }

    @Override
    public ArrayList<CloudStorageFile> getFilesInFolder(String path) {
        ArrayList<CloudStorageFile> ret = new ArrayList<CloudStorageFile>();
        try {
            String folderId = "0";
            path = path.trim();
            if (path.length() > 0) {
                //path is not root folder
                if (path.startsWith("/")) path = path.substring(1);
                if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
                String[] folderTree = path.split("/");
                for (int i = 0; i < folderTree.length; ++i) {
                    String folderName = folderTree[i].trim();
                    if (folderName.length() == 0) continue;
                    String subFolderId = getFolderId(folderId, folderName);
                    if (subFolderId == null) break;
                    folderId = subFolderId;
                }
            }
            ret = getFilesInFolderId(folderId);
            mLastErrorCode = 0;

        } catch (BoxException ex) {
            if (ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN
                    || ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_TOKEN_EXPIRED){
                mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
                mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            }
            else {
                ex.printStackTrace();
                mLastError = ex.getLocalizedMessage();
                if (mLastError == null) mLastError = "Failed with Box error.";
                mLastErrorCode = ERROR_GENERIC;
            }
        }
        return ret;
    }

    @Override
    public int deleteFile(String fileId) {
        try {
            BoxApiFile api = new BoxApiFile(mSession);
            api.getDeleteRequest(fileId).send();
            mLastErrorCode = 0;
        } catch (BoxException ex) {
            if (ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN
                    || ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_TOKEN_EXPIRED){
                mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
                mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            }
            else {
                ex.printStackTrace();
                mLastError = ex.getLocalizedMessage();
                if (mLastError == null) mLastError = "Failed with Box error.";
                mLastErrorCode = ERROR_GENERIC;
            }
        }
        return mLastErrorCode;
    }

    @Override
    public int uploadFile(File fileSrc, String fileNameDes, String cloudFolderDes) {
        FileInputStream stream = null;
        try {
            // The local file is opened before any request, so a missing source fails with
            // ERROR_FILE_NOT_FOUND without contacting Box.
            stream = new FileInputStream(fileSrc);
        } catch (FileNotFoundException e) {
            mLastError = String.format(mContext.getString(R.string.fail_file_not_found), fileSrc.getAbsolutePath());
            mLastErrorCode = ERROR_FILE_NOT_FOUND;
            return mLastErrorCode;
        }
        try {
            String fileIdNeedRemove = null;
            //remove an existing file with the same name before uploading
            BoxApiFile api = new BoxApiFile(mSession);
            // Only the first entry whose name matches exactly is deleted.
            ArrayList<CloudStorageFile> files = getFilesInFolderId(cloudFolderDes);
            if (files != null) {
                for (CloudStorageFile file : files) {
                    if (file.fileName.compareTo(fileNameDes) == 0) {
                        fileIdNeedRemove = file.fileId;
                        break;
                    }
                }
            }
            if (fileIdNeedRemove != null) {
                deleteFile(fileIdNeedRemove);
            }
            // setUploadSize gives the SDK the local file length as the total to upload.
            BoxFile file = api.getUploadRequest(stream, fileNameDes, cloudFolderDes).setProgressListener(new ProgressListener() {
                @Override
                public void onProgressChanged(long l, long l1) {
                    if (mUploadProgressListener != null) {
                        // Progress is sent as a fraction of the total: 512 of 2048 bytes gives
                        // 0.25.
                        double val = 1 * 1.0;
                        val *= l;
                        val *= 1.0 / l1;
                        mUploadProgressListener.onProgress((float) val);
                    }
                }
            }).setUploadSize(fileSrc.length()).send();
            mLastErrorCode = 0;

        } catch (BoxException ex) {
            if (ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN
                    || ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_TOKEN_EXPIRED){
                mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
                mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            }
            else {
                ex.printStackTrace();
                mLastError = ex.getLocalizedMessage();
                if (mLastError == null) mLastError = "Failed with Box error.";
                mLastErrorCode = ERROR_GENERIC;
            }
        }
        finally {
            // Closes the stream on success and failure alike once it has been opened.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // On success this returns 0, because the upload path resets the error code.
        return mLastErrorCode;
    }

    @Override
    public int downloadFile(CloudStorageFile cloudFile, String destFile) {
        FileOutputStream stream = null;
        //Overwrite the local destination file
        (new File(destFile)).delete();
        try {
            // Opening fails with ERROR_FILE_NOT_FOUND when the path cannot be created, for example
            // when its parent directory does not exist.
            stream = new FileOutputStream(destFile);
        } catch (FileNotFoundException e) {
            mLastError = String.format(mContext.getString(R.string.fail_file_not_found), destFile);
            mLastErrorCode = ERROR_FILE_NOT_FOUND;
            return mLastErrorCode;
        }
        try {
            BoxApiFile api = new BoxApiFile(mSession);
            // The output stream is closed in the finally block below.
            BoxDownload download = api.getDownloadRequest(stream, cloudFile.fileId).setProgressListener(new ProgressListener() {
                @Override
                public void onProgressChanged(long l, long l1) {
                    if (mDownloadProgressListener != null) {
                        // Same fraction as the upload progress: bytes written so far divided by
                        // the total the SDK reports.
                        double val = 1 * 1.0;
                        val *= l;
                        val *= 1.0 / l1;
                        mDownloadProgressListener.onProgress((float) val);
                    }
                }
            }).send();
            mLastErrorCode = 0;

        } catch (BoxException ex) {
            if (ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN
                    || ex.getErrorType() == BoxException.ErrorType.INVALID_GRANT_TOKEN_EXPIRED){
                mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
                mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            }
            else {
                ex.printStackTrace();
                mLastError = ex.getLocalizedMessage();
                if (mLastError == null) mLastError = "Failed with Box error.";
                mLastErrorCode = ERROR_GENERIC;
            }
        }
        finally {
            // Closed on every outcome, so a failed download leaves the destination file closed.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // On success this returns 0, because the download path resets the error code.
        return mLastErrorCode;
    }

    @Override
    public int uploadAbort() {
        // There is no upload cancellation here; the method takes no action and returns 0.
        return 0;
    }
}
