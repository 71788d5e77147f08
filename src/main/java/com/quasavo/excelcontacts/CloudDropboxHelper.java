/*
 * Connects the app to a user's Dropbox account through the Dropbox Java SDK and implements the
 * CloudStorageHelper operations for linking, listing, uploading, downloading and deleting files.
 * OAuth tokens are kept in AppSharedPrefs. startAuthentication launches the PKCE sign-in,
 * endAuthenticationOnResume stores the resulting credential and builds the shared static client,
 * and initSession rebuilds that client from stored tokens on later runs. Every file operation goes
 * through sDbxClient, so one of those paths must have run first. Outcomes are reported through
 * mLastErrorCode (0 success, 1 not linked, 2 service failure, 3 local file not found) and
 * mLastError, which callers read after each call.
 */
package com.quasavo.excelcontacts;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxOAuthException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CloudDropboxHelper extends CloudStorageHelper {

	/**
	 * Key and secret are static and are reassigned by every constructor call according to the
	 * package name, so all instances share the pair chosen last.
	 */
	private static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    static final String CloudName = "Dropbox";
    static final String TAG = "CloudDropboxHelper";
    /**
     * Shared by all instances, and null means no session. The constructor resets it, so a newly
     * built helper needs initSession or a finished authentication before any file call.
     */
    private static DbxClientV2 sDbxClient = null;
    /**
     * Root that realFolderPath prefixes onto folder names; the constructor chooses it per package.
     */
    private String appRootPath;

    @Override
    public String cloudName() { return CloudName; }

    public CloudDropboxHelper(Context ctx) {
        super(ctx);
        mCloudType = 1;   // Dropbox
        // The name is lowercased before an exact compareTo, so the lite package is recognised
        // whatever its letter case.
        if (mContext.getPackageName().toLowerCase().compareTo("com.quasavo.excelcontacts.excelcontactslite") == 0) {
            APP_KEY = "YOUR_DROPBOX_LITE_APP_KEY";
            APP_SECRET = "YOUR_DROPBOX_LITE_APP_SECRET";
            appRootPath = "/Apps/ExcelContactsLite/";
        } else {
            APP_KEY = "YOUR_DROPBOX_APP_KEY";
            APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
            appRootPath = "/Apps/ExcelContacts/";
        }
        // Drops any client left by an earlier instance, because the key pair may have just
        // changed.
        sDbxClient = null;
    }

    public Boolean supported() { return true; }

    /**
     * Joins a folder onto the app root, dropping one leading slash and ensuring a trailing one.
     * For example, with the full package both "Backups" and "/Backups" give
     * "/Apps/ExcelContacts/Backups/", while null or "/" give "/Apps/ExcelContacts/".
     */
    public String realFolderPath(String folderPath) {
        String rootPath = appRootPath;
        if (folderPath == null)
            return rootPath;
        if (folderPath.startsWith("/"))
            rootPath += folderPath.substring(1);
        else
            rootPath += folderPath;
        if (rootPath.endsWith("/"))
            return rootPath;
        return rootPath + "/";
    }

    /**
     * Builds a client only when both an access token and a refresh token are stored; otherwise
     * sDbxClient keeps its current value. Passing the expiry, key and secret lets the SDK refresh
     * an expired access token. It always returns 0, so callers check isLinked for the result.
     */
    public int initSession() {
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("excelcontacts").build();
        String accessToken = getAccessToken();
        String refreshToken = getRefreshToken();
        Long expiresAt = getExpiresAt();
        if (accessToken != null && refreshToken != null) {
            DbxCredential dbxCredential = new DbxCredential(accessToken, expiresAt, refreshToken, APP_KEY, APP_SECRET);
            sDbxClient = new DbxClientV2(requestConfig, dbxCredential);
        }
        return 0;
    }

    public int uploadAbort() { return 0; }

    /**
     * Starts no sign-in; it only reports whether a client exists and returns 1 with a message when
     * none does.
     */
    public int link() {
        if (sDbxClient != null)
            return 0;
        mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
        mLastErrorCode = 1;  // not linked
        return mLastErrorCode;
    }

    /**
     * Clears the stored tokens but leaves sDbxClient in place; isLinked then reads false through
     * its token checks.
     */
    public int unlink() {
        if (sDbxClient == null)
            return 0;
        clearKeys();
        return 0;
    }

    /**
     * Checks the stored tokens as well as the client, so a session whose keys were cleared counts
     * as unlinked even while the static client remains.
     */
    public Boolean isLinked() {
        if (sDbxClient == null)
            return false;
        if (getAccessToken() == null)
            return false;
        if (getRefreshToken() == null)
            return false;
        return true;
    }

    /**
     * Opens the Dropbox PKCE sign-in; the outcome is collected later by endAuthenticationOnResume
     * when the activity resumes.
     */
    public int startAuthentication() {
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("excelcontacts").build();
        Auth.startOAuth2PKCE(mContext, APP_KEY, requestConfig);
        return 0;
    }

    public Boolean endAuthenticationOnResume() {
        // Returns the credential from the last completed sign-in, or null if the user has not
        // finished or has cancelled it.
        DbxCredential dbxCredential = Auth.getDbxCredential();
        if (dbxCredential != null) {
            // Tokens are persisted before the client is built so that initSession can restore the
            // session on a later run.
            storeKeys(dbxCredential.getAccessToken(), dbxCredential.getRefreshToken(), dbxCredential.getExpiresAt());
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("excelcontacts")
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, dbxCredential);
            return true;
        }
        return false;
    }

    /**
     * The Dropbox sign-in does not come back through activity results, so this always reports
     * nothing handled.
     */
    public Boolean endAuthenticationOnActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    /**
     * Returns the account's email address, or "" with the error fields set on any failure. The
     * short_name flag does not change the result.
     */
    public String getAccountName(Boolean short_name) {
        mLastErrorCode = 0;
        String account = "";
        if (sDbxClient != null && sDbxClient.users() != null) {
            try {
                FullAccount current_account = sDbxClient.users().getCurrentAccount();
                account = current_account.getEmail();
            } catch (InvalidAccessTokenException e) {
                try {
                    Log.d(TAG, "getAccountName InvalidAccessTokenException call refreshAccessToken");
                    // The refreshed token is held in the client's credential; storeKeys is not
                    // called here. An OAuth failure during refresh means the stored grant no
                    // longer works, which is reported as not linked.
                    sDbxClient.refreshAccessToken();
                    FullAccount current_account = sDbxClient.users().getCurrentAccount();
                    account = current_account.getEmail();
                } catch (DbxOAuthException ex) {
                    Log.d(TAG, "getAccountName refreshAccessToken fail , DbxOAuthException " + ex.getLocalizedMessage());
                    mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
                    mLastErrorCode = 1;   // not linked
                }
                catch (DbxException et) {
                    Log.d(TAG, "getAccountName refreshAccessToken fail , DbxException " + et.getLocalizedMessage());
                    mLastError = et.getLocalizedMessage();
                    if (mLastError == null)
                        mLastError = "Failed with " + CloudName + " error.";
                    mLastErrorCode = 2; // failed
                }
            } catch (DbxException e) {
                e.printStackTrace();
                mLastError = e.getLocalizedMessage();
                if (mLastError == null)
                    mLastError = "Failed with " + CloudName + " error.";
                mLastErrorCode = 2; // failed
            }
        } else {
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
            mLastErrorCode = 1;  // not linked
        }
        return account;
    }

    /**
     * The path is used as given and is not passed through realFolderPath. Any DbxException,
     * including one for a folder that already exists, is logged and ignored; the path is returned
     * either way and mLastErrorCode is left unchanged.
     */
    public String createFolder(String folderPath) {
       try {
           sDbxClient.files().createFolder(folderPath);
       } catch (DbxException e) {
           Log.d(TAG, "folder " + folderPath + " exists.");
           return folderPath;
       }
       return folderPath;
    }

    public ArrayList<CloudStorageFile> getFilesInFolder(String folderPath) {
        ArrayList<CloudStorageFile> files = new ArrayList<CloudStorageFile>();
        try {
            // The SDK names the root folder with an empty string rather than "/".
            if (folderPath.compareTo("/") == 0)
                folderPath = "";
            ListFolderResult result = sDbxClient.files().listFolder(folderPath);
            if (result != null) {
                // Entries that are neither files nor folders are skipped.
                for (Metadata m: result.getEntries()) {
                    if (m instanceof FileMetadata) {
                        CloudStorageFile file = new CloudStorageFile();
                        file.fileName = m.getName();
                        // The lowercased path serves as the id that downloadFile later passes to
                        // download.
                        file.fileId = ((FileMetadata)m).getPathLower();
                        file.modified = ((FileMetadata)m).getServerModified();
                        file.fileBytes = ((FileMetadata)m).getSize();
                        file.isDir = false;
                        files.add(file);
                    }
                    else if (m instanceof FolderMetadata) {
                        CloudStorageFile file = new CloudStorageFile();
                        file.fileName = m.getName();
                        file.fileId = ((FolderMetadata)m).getPathLower();
                        // Folder metadata carries no modification time or size, so null and 0 are
                        // used.
                        file.modified = null;
                        file.fileBytes = 0L;
                        file.isDir = true;
                        files.add(file);
                    }
                }
            }
            mLastErrorCode = 0;
        } catch (InvalidAccessTokenException e) {
            try {
                sDbxClient.refreshAccessToken();
                // Retries the whole listing with the refreshed token. For the root, folderPath has
                // already been turned into "" at this point.
                return getFilesInFolder(folderPath);
            } catch (DbxOAuthException ex) {
                Log.d(TAG, "getFilesInFolder refreshAccessToken fail , DbxOAuthException " + ex.getLocalizedMessage());
                mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
                mLastErrorCode = 1;   // not linked
            } catch (DbxException et) {
                Log.d(TAG, "getFilesInFolder refreshAccessToken fail , DbxException " + et.getLocalizedMessage());
                mLastError = et.getLocalizedMessage();
                if (mLastError == null)
                    mLastError = "Failed with " + CloudName + " error.";
                mLastErrorCode = 2; // failed
            }
            return files;
        } catch (DbxException e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if (mLastError == null)
                mLastError = "Failed with " + CloudName + " error.";
            mLastErrorCode = 2; // failed
            return files;
        }
        return files;
    }

    /**
     * fileName must be a full Dropbox path. No refresh is attempted, so an expired access token
     * reports code 1.
     */
    public int deleteFile(String fileName) {
        try {
            sDbxClient.files().delete(fileName);
            mLastErrorCode = 0;
        } catch (InvalidAccessTokenException e) {
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
            mLastErrorCode = 1;   // not linked
        }
        catch (DbxException e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if (mLastError == null)
                mLastError = "Failed with " + CloudName + " error.";
            mLastErrorCode = 2; // failed
        }
        return mLastErrorCode;
    }

    public int uploadFile(File file, String fileName, String folderPath) {
        FileInputStream inputStream = null;
        try {
            // The local file is opened before any network call, so a missing file returns code 3
            // without contacting the service.
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            mLastError = String.format(mContext.getString(R.string.fail_file_not_found), file.getAbsolutePath());
            mLastErrorCode = 3;
            return mLastErrorCode;
        }
        // A null folder means the root. A missing separator is added, so "/Apps/ExcelContacts/x"
        // with "a.xlsx" gives "/Apps/ExcelContacts/x/a.xlsx", and a folder already ending in "/"
        // gets no second slash.
        String filePath = folderPath == null ? "/" : folderPath;
        String filePath2 = filePath.endsWith("/") == false ? filePath + "/" : filePath;
        filePath2 += fileName;
        try {
            sDbxClient.files().uploadBuilder(filePath2)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
            mLastErrorCode = 0;
        } catch (InvalidAccessTokenException e) {
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
            mLastErrorCode = 1;   // not linked
        }
        catch (DbxException | IOException e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if (mLastError == null)
                mLastError = "Failed with " + CloudName + " error.";
            mLastErrorCode = 2; // failed
        } finally {
            // Runs after success and after every caught failure, so the input stream is closed on
            // each path past the open.
            try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return mLastErrorCode;
    }
    
    public int downloadFile(CloudStorageFile file, String localFilePath) {
    	File f = new File(localFilePath);
    	// Removes any earlier copy before writing; the result of delete is not checked.
    	f.delete();
    	FileOutputStream outputStream = null;
    	try {
    		outputStream = new FileOutputStream(localFilePath);
        } catch (FileNotFoundException e) {
            mLastError = String.format(mContext.getString(R.string.fail_file_not_found), localFilePath);
            // Code 3 is also used when the local path cannot be created, for example when its
            // directory does not exist.
            mLastErrorCode = 3;
            return mLastErrorCode;
        }
        try {
            // file.fileId must be the lowercased path that getFilesInFolder sets.
            sDbxClient.files().download(file.fileId).download(outputStream);
            mLastErrorCode = 0;
        } catch (InvalidAccessTokenException e) {
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
            mLastErrorCode = 1;   // not linked
        }
        catch (DbxException | IOException e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if (mLastError == null)
                mLastError = "Failed with " + CloudName + " error.";
            mLastErrorCode = 2; // failed
        } finally {
            try { outputStream.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return mLastErrorCode;
    }

    /**
     * An empty stored value counts as absent, which matches what clearKeys writes.
     */
    private String getAccessToken() {
        String accessToken = AppSharedPrefs.getDropboxAccessToken(mContext);
        if (accessToken == null || accessToken.length() <= 0)
            return null;
        return accessToken;
    }

    private String getRefreshToken() {
        String refreshToken = AppSharedPrefs.getDropboxRefreshToken(mContext);
        if (refreshToken == null || refreshToken.length() <= 0)
            return null;
        return refreshToken;
    }

    /**
     * Returned as stored and may be null; initSession passes it straight into DbxCredential.
     */
    private Long getExpiresAt() {
        Long expiresAt = AppSharedPrefs.getDropboxExpiresAt(mContext);
        return expiresAt;
    }
    /**
     * Writes empty strings and zero instead of removing the entries, and the getters above map
     * those values back to null.
     */
    private void clearKeys() {
        AppSharedPrefs.setDropboxAccessToken(mContext, "");
        AppSharedPrefs.setDropboxRefreshToken(mContext, "");
        AppSharedPrefs.setDropboxExpiresAt(mContext, Long.valueOf(0));
    }

    private void storeKeys(String accessToken, String refreshToken, Long expiresAt) {
       
        AppSharedPrefs.setDropboxAccessToken(mContext, accessToken);
        AppSharedPrefs.setDropboxRefreshToken(mContext, refreshToken);
        AppSharedPrefs.setDropboxExpiresAt(mContext, expiresAt);
    }
}
