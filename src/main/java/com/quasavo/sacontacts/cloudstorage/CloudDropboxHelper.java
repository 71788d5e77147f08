/*
 * Connects the app's cloud-storage layer to Dropbox through the Dropbox Java SDK v2. Sign-in uses
 * the PKCE OAuth flow, and the resulting access token, refresh token and expiry are saved in
 * Prefs. A shared static DbxClientV2 is built either from a fresh credential or from those saved
 * tokens. Every folder, listing, upload, download and delete call goes through that one client.
 * Failures are reported by setting mLastError and mLastErrorCode, which callers read after each
 * call, and several methods refresh an expired access token once and retry.
 */
package com.quasavo.sacontacts.cloudstorage;

import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxOAuthException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class CloudDropboxHelper extends CloudStorageHelper {

    final static String TAG = "CloudDropboxHelper";

    /**
     * Static, and rewritten by every constructor call from Globals.isLite, so all instances and
     * the shared client use the key pair chosen by whichever helper was constructed last.
     */
    private static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    /**
     * Public and mutable; realFolderPath prefixes caller folders with it, and the constructor
     * switches it between the two app folders.
     */
    public static String APP_ROOT_PATH = "/Apps/ExcelContacts/";

    /**
     * Static, so one client is shared by all instances of this helper; null means no usable
     * session, and most methods below dereference it without a null check.
     */
    private static DbxClientV2 sDbxClient;

    public CloudDropboxHelper(Context context) {
        super(context);
        mCloudType = CLOUD_DROPBOX;
        // Dropping the shared client here means a newly constructed helper is unlinked until
        // initSession or endAuthenticationOnResume builds a client again.
        sDbxClient = null;

        if(Globals.isLite(context)) {
            APP_KEY = "YOUR_DROPBOX_LITE_APP_KEY";
            APP_SECRET = "YOUR_DROPBOX_LITE_APP_SECRET";
            APP_ROOT_PATH = "/Apps/ExcelContactsLite/";
        }
        else {
            APP_KEY = "YOUR_DROPBOX_APP_KEY";
            APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
            APP_ROOT_PATH = "/Apps/ExcelContacts/";
        }
    }

    @Override
    public String cloudName() {
        return mContext.getString(R.string.dropbox);
    }

    @Override
    public Boolean supported() {
        return true;
    }

    /**
     * Places a caller folder under APP_ROOT_PATH, dropping one leading slash so no double slash
     * appears, and always ends the result with a slash. With root "/Apps/ExcelContacts/",
     * "/Backup" and "Backup/" both give "/Apps/ExcelContacts/Backup/", and null gives the root
     * itself.
     */
    @Override
    public String realFolderPath(String folderPath) {
        String realFolderPath = APP_ROOT_PATH;
        if(folderPath == null) {
            return realFolderPath;
        }
        if(folderPath.startsWith("/")) {
            realFolderPath = APP_ROOT_PATH + folderPath.substring(1);
        }
        else {
            realFolderPath = APP_ROOT_PATH + folderPath;
        }
        if(realFolderPath.endsWith("/")){
            return realFolderPath;
        }
        return realFolderPath + "/";
    }

    /**
     * The system property "dropbox.api.url" (for example http://localhost:8123) sends every Dropbox
     * request to a Dropbox-like server on this machine; unset, the SDK's own hosts are used.
     */
    private static DbxRequestConfig requestConfig() {
        // The string is the client identifier the SDK sends with its requests.
        DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("excelcontacts");
        final String apiUrl = System.getProperty("dropbox.api.url");
        if(apiUrl != null) {
            builder.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                @Override
                protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                    return super.prepRequest(url.replaceFirst("^https://[^/]+", apiUrl), headers, streaming);
                }
            });
        }
        return builder.build();
    }

    /**
     * Restores a session from stored tokens. If either token is missing, the shared client is left
     * as it was and 0 is still returned, so callers learn the outcome from link or isLinked, not
     * from this return value.
     */
    @Override
    public int initSession() {
        DbxRequestConfig requestConfig = requestConfig();
        String accessToken = getAccessToken();
        String refreshToken = getRefreshToken();
        Long expiresAt = getExpiresAt();
        if(accessToken == null || refreshToken == null) {
            return 0;
        }
        // Carrying the app key and secret in the credential lets the client call
        // refreshAccessToken with the stored refresh token when the access token has expired.
        DbxCredential credential =
                new DbxCredential(
                        accessToken,
                        expiresAt,
                        refreshToken,
                        APP_KEY,
                        APP_SECRET
                );
        sDbxClient = new DbxClientV2(requestConfig, credential);

        return 0;
    }

    /**
     * Only checks for an existing client and starts no sign-in. It returns 0 when a client exists;
     * otherwise it sets the unlinked message and returns ERROR_UNLINK_ACCOUNT.
     */
    @Override
    public int link() {
        if(sDbxClient != null){
            return 0;
        }

        // no linked account or cannot create.
        mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
        mLastErrorCode = ERROR_UNLINK_ACCOUNT;

        return mLastErrorCode;
    }

    /**
     * Forgets the session locally by emptying stored tokens and dropping the client; nothing is
     * sent to the server. With no client, stored tokens are left untouched.
     */
    @Override
    public int unlink() {
        if(sDbxClient == null) {
            return 0;
        }

        clearKeys();
        sDbxClient = null;

        return 0;
    }

    /**
     * Needs both a client and non-empty stored tokens. After clearKeys the tokens read back as
     * null, so this returns false even if another path left a client behind.
     */
    @Override
    public Boolean isLinked() {
        if(sDbxClient == null) {
            return false;
        }
        if(getAccessToken() == null) {
            return false;
        }
        if(getRefreshToken() == null) {
            return false;
        }
        return true;
    }

    /**
     * Auth.startOAuth2PKCE launches the Dropbox sign-in outside this activity, and param is not
     * used. The result arrives later, so the caller must call endAuthenticationOnResume when its
     * activity resumes.
     */
    @Override
    public int startAuthentication(Object param) {
        // Start the remote authentication
        DbxRequestConfig requestConfig =
                requestConfig();
        Auth.startOAuth2PKCE(mContext, APP_KEY, requestConfig);
        return 0;
    }

    @Override
    public int startAuthentication() {
        // Start the remote authentication
        return startAuthentication(null);
    }

    /**
     * Auth.getDbxCredential yields the credential from a just-finished OAuth flow, or null if
     * there is none. The tokens are stored before the client is built so that initSession can
     * rebuild the session on a later run.
     */
    @Override
    public Boolean endAuthenticationOnResume() {
        DbxCredential credential = Auth.getDbxCredential();
        if(credential != null) {
            storeKeys(credential.getAccessToken(), credential.getRefreshToken(), credential.getExpiresAt());
            // Authentication complete.
            DbxRequestConfig requestConfig =
                    requestConfig();
            sDbxClient = new DbxClientV2(requestConfig, credential);
            return true;
        }
        return false;
    }

    /**
     * The Dropbox flow finishes in endAuthenticationOnResume, so activity results are never
     * consumed here.
     */
    @Override
    public Boolean endAuthenticationOnActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Returns the account email, or "" on any failure with the error fields set; refresh is not
     * used. The error code is reset first so a code left by an earlier call is not mistaken for
     * this one.
     */
    @Override
    public String getAccountName(Boolean refresh) {
        mLastErrorCode = 0;
        String accName = "";

        if(sDbxClient == null || sDbxClient.users() == null){
            // can not account.
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());;
            mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            return accName;
        }

        try {
            FullAccount account = sDbxClient.users().getCurrentAccount();
            accName = account.getEmail();
        }
        catch (InvalidAccessTokenException e1) {
            try {
                LogUtil.d(TAG, "getAccountName InvalidAccessTokenException call refreshAccessToken");
                sDbxClient.refreshAccessToken();
                FullAccount account = sDbxClient.users().getCurrentAccount();
                accName = account.getEmail();
            }
            catch (DbxOAuthException e) {
                LogUtil.d(TAG, "getAccountName refreshAccessToken fail , DbxOAuthException " + e.getLocalizedMessage());
                // need re-linked.
                mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());;
                mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            }
            catch (DbxException e2) {
                LogUtil.d(TAG, "getAccountName refreshAccessToken fail , DbxException " + e2.getLocalizedMessage());
                mLastError = e2.getLocalizedMessage();
                if(mLastError == null) {
                    mLastError = "Failed with Dropbox error.";
                }
                mLastErrorCode = ERROR_GENERIC;
            }
        }
        catch (DbxException e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if(mLastError == null) {
                mLastError = "Failed with Dropbox error.";
            }
            mLastErrorCode = ERROR_GENERIC;
        }

        return accName;
    }

    /**
     * Normalises the id to a Dropbox path with one leading slash and no trailing slash, so
     * "Backup/" becomes "/Backup". It returns the existing path as normalised, the lower-cased
     * path of a newly created folder, or null with the error fields set. Empty, blank or "/" input
     * returns "/" without contacting the server.
     */
    @Override
    public String createFolder(String folderId) {
        if(folderId == null || folderId.trim().isEmpty() || folderId.equals("/")) {
            return "/";
        }

        if(!folderId.startsWith("/")) {
            folderId = "/" + folderId;
        }
        if(folderId.length() > 1 && folderId.endsWith("/")) {
            folderId = folderId.substring(0, folderId.length() - 1);
        }

        try {
            Metadata metadata = sDbxClient.files().getMetadata(folderId);
            if(metadata instanceof FolderMetadata) {
                // folder already exist
                return folderId;
            }
            // Something exists at the path but it is a file, so no folder can be created there.
            mLastError = String.format(mContext.getString(R.string.file_exists_at_folder_with_param), folderId);
            mLastErrorCode = ERROR_GENERIC;
            return null;
        }
        catch (GetMetadataErrorException e1) {
            // Only a path not_found error leads to creating the folder; any other lookup error is
            // reported as is.
            if(e1.errorValue.isPath() && e1.errorValue.getPathValue().isNotFound()) {
                try {
                    FolderMetadata metadata = sDbxClient.files().createFolderV2(folderId).getMetadata();
                    return metadata.getPathLower();
                }
                catch (DbxException e2) {
                    mLastError = e2.getLocalizedMessage();
                    mLastErrorCode = ERROR_GENERIC;
                    return null;
                }
            }
            else {
                mLastError = e1.getLocalizedMessage();
                mLastErrorCode = ERROR_GENERIC;
                return null;
            }
        }
        catch (DbxException e) {
            mLastError = e.getLocalizedMessage();
            mLastErrorCode = ERROR_GENERIC;
            return null;
        }
    }

    /**
     * Normalises the id the same way createFolder does. A false result covers both "absent" and
     * "failed": code 0 means the path is missing or is a file, while ERROR_GENERIC or
     * ERROR_UNLINK_ACCOUNT means the check itself failed. The root and blank ids count as
     * existing.
     */
    @Override
    public boolean existFolder(String folderId) {
        if(folderId == null || folderId.trim().isEmpty() || folderId.equals("/")) {
            mLastErrorCode = 0;
            return true;
        }

        try {
            if(!folderId.startsWith("/")) {
                folderId = "/" + folderId;
            }
            if(folderId.length() > 1 && folderId.endsWith("/")) {
                folderId = folderId.substring(0, folderId.length() - 1);
            }

            Metadata metadata = sDbxClient.files().getMetadata(folderId);
            if(metadata instanceof FolderMetadata) {
                mLastErrorCode = 0;
                return true;
            }
            mLastErrorCode = 0;
            return false;
        }
        catch (GetMetadataErrorException e1) {
            if(e1.errorValue.isPath() && e1.errorValue.getPathValue().isNotFound()) {
                mLastErrorCode = 0;
                return false;
            }
            else {
                mLastError = e1.getLocalizedMessage();
                mLastErrorCode = ERROR_GENERIC;
                return false;
            }
        }
        catch (InvalidAccessTokenException e1) {
            // After a successful refresh the whole check is repeated with the already-normalised
            // id. A failed refresh falls through to return false with the error fields set.
            try {
                sDbxClient.refreshAccessToken();
                return existFolder(folderId);
            }
            catch (DbxOAuthException e) {
                // need re-linked.
                mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());;
                mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            }
            catch (DbxException e2) {
                mLastError = e2.getLocalizedMessage();
                if(mLastError == null) {
                    mLastError = "Failed with Dropbox error.";
                }
                mLastErrorCode = ERROR_GENERIC;

            }
            return false;
        }
        catch (DbxException e) {
            mLastError = e.getLocalizedMessage();
            if(mLastError == null) {
                mLastError = "Failed with Dropbox error.";
            }
            mLastErrorCode = ERROR_GENERIC;
            return false;
        }
    }

    /**
     * Lists one folder and turns each file and folder entry into a CloudStorageFile; entries of
     * other metadata kinds are skipped. For any folder other than the root, a ".." directory entry
     * is placed first for navigating up. On failure the list built so far is returned, which may
     * be empty or hold only "..".
     */
    @Override
    public ArrayList<CloudStorageFile> getFilesInFolder(String folder) {
        ArrayList<CloudStorageFile> files = new ArrayList<CloudStorageFile>();
        try {
            // The listing call takes "" for the Dropbox root, not "/", so the root is rewritten
            // before the call.
            if(folder.compareTo("/") == 0) {
                folder = "";
            }

            ListFolderResult result = sDbxClient.files().listFolder(folder);
            if(result != null) {

                if(folder.compareTo("") != 0) {
                    // has previous folder
                    CloudStorageFile fileInfo = new CloudStorageFile();
                    fileInfo.fileName = "..";
                    fileInfo.modified = null;
                    fileInfo.fileBytes = 0;
                    fileInfo.isDir = true;
                    files.add(fileInfo);
                }

                ArrayList<Metadata> entries = new ArrayList<Metadata>(result.getEntries());
                // Each call returns one page; cursors are followed until getHasMore is false, so
                // the list is complete before any conversion.
                while(result.getHasMore()) {
                    result = sDbxClient.files().listFolderContinue(result.getCursor());
                    entries.addAll(result.getEntries());
                }
                for(Metadata matadata : entries) {
                    if(matadata instanceof FileMetadata) {
                        CloudStorageFile fileInfo = new CloudStorageFile();
                        fileInfo.fileName = matadata.getName();
                        // fileId holds the lower-cased full path, which downloadFile and
                        // deleteFile later pass back to Dropbox as the path.
                        fileInfo.fileId = ((FileMetadata) matadata).getPathLower();
                        fileInfo.modified = ((FileMetadata) matadata).getServerModified();
                        fileInfo.fileBytes = ((FileMetadata) matadata).getSize();
                        fileInfo.isDir = false;
                        files.add(fileInfo);
                    }
                    else if(matadata instanceof FolderMetadata) {
                        CloudStorageFile fileInfo = new CloudStorageFile();
                        fileInfo.fileName = matadata.getName();
                        fileInfo.fileId = ((FolderMetadata) matadata).getPathLower();
                        fileInfo.modified = null;
                        fileInfo.fileBytes = 0;
                        fileInfo.isDir = true;
                        files.add(fileInfo);
                    }
                }
            }
            mLastErrorCode = 0;
        }
        catch (InvalidAccessTokenException e1) {
            try {
                sDbxClient.refreshAccessToken();
                // The retry repeats the listing from scratch, so entries gathered before the token
                // expired are discarded.
                return getFilesInFolder(folder);
            }
            catch (DbxOAuthException e) {
                LogUtil.d(TAG, "getFilesInFolder refreshAccessToken fail , DbxOAuthException " + e.getLocalizedMessage());
                // need re-linked.
                mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
                mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            }
            catch (DbxException e2) {
                LogUtil.d(TAG, "getFilesInFolder refreshAccessToken fail , DbxException " + e2.getLocalizedMessage());
                mLastError = e2.getLocalizedMessage();
                if(mLastError == null) {
                    mLastError = "Failed with Dropbox error.";
                }
                mLastErrorCode = ERROR_GENERIC;
            }
        }
        catch (DbxException e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if(mLastError == null) {
                mLastError = "Failed with Dropbox error.";
            }
            mLastErrorCode = ERROR_GENERIC;
        }

        return files;
    }

    /**
     * fileId is a Dropbox path such as a listing's fileId. No token refresh is tried here, so an
     * expired token is reported as unlinked. The return value equals mLastErrorCode, 0 on success.
     */
    @Override
    public int deleteFile(String fileId) {
        try {
            sDbxClient.files().delete(fileId);
            mLastErrorCode = 0;
        }
        catch (InvalidAccessTokenException e1) {
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
            mLastErrorCode = ERROR_UNLINK_ACCOUNT;
        }
        catch (DbxException e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if(mLastError == null) {
                mLastError = "Failed with Dropbox error.";
            }
            mLastErrorCode = ERROR_GENERIC;
        }

        return mLastErrorCode;
    }

    /**
     * Uploads through an upload session in 1 MiB chunks: the first chunk starts the session,
     * middle chunks append at their start offset, and the chunk that reaches the file size
     * finishes and commits with OVERWRITE. For a 2.5 MiB file, start sends 1048576 bytes, append
     * sends 1048576 at offset 1048576, and finish sends 524288 at offset 2097152.
     */
    @Override
    public int uploadFile(File inputFile, String saveAsName, String cloudToFolder) {

        FileInputStream in = null;
        try {
            in = new FileInputStream(inputFile);
        }
        catch (FileNotFoundException e) {
            mLastError = String.format(mContext.getString(R.string.fail_file_not_found), inputFile.getAbsolutePath());
            mLastErrorCode = ERROR_FILE_NOT_FOUND;
            return mLastErrorCode;
        }

        // The target is the folder (default "/") plus exactly one slash plus the name, so
        // "/Backup" and "a.xlsx" give "/Backup/a.xlsx". It is not passed through realFolderPath,
        // so the caller supplies the full Dropbox folder.
        String filePath = cloudToFolder;
        if(filePath == null) {
            filePath = "/";
        }
        if(!filePath.endsWith("/")){
            filePath = filePath + "/";
        }
        filePath = filePath + saveAsName;

        long fileSize = inputFile.length();
        int chunkSize = 1024 * 1024;
        long offset = 0;
        byte[] buffer = new byte[chunkSize];
        String sessionId = null;
        CommitInfo commitInfo;
        UploadSessionCursor sessionCursor;
        try {
            int bytesReadCount = in.read(buffer);
            UploadSessionStartResult sessionResult =
                    sDbxClient.files()
                            .uploadSessionStart()
                            .uploadAndFinish(new ByteArrayInputStream(buffer, 0, bytesReadCount));
            sessionId = sessionResult.getSessionId();
            // offset counts bytes actually read, so a short read still yields correct cursor
            // offsets for later chunks.
            offset = bytesReadCount;
            if(mUploadProgressListener != null) {
                mUploadProgressListener.onProgress(Math.min( offset / (float)fileSize, 1.0F));
            }
            // When the first chunk held the whole file, the session is committed with an empty
            // finish at offset equal to the file size.
            if(offset >= fileSize) {
                sessionCursor =
                        new UploadSessionCursor(sessionId, offset);
                commitInfo =
                        CommitInfo.newBuilder(filePath)
                                .withMode(WriteMode.OVERWRITE)
                                .withAutorename(false)
                                .withMute(false)
                                .withStrictConflict(false)
                                .build();
                sDbxClient.files().uploadSessionFinish(sessionCursor, commitInfo)
                        .uploadAndFinish(new ByteArrayInputStream(buffer, 0, 0));
                mLastErrorCode = 0;
                return mLastErrorCode;
            }
            while((bytesReadCount = in.read(buffer)) != -1) {
                // The cursor is built before offset advances because it must carry the position
                // where this chunk starts.
                sessionCursor = new UploadSessionCursor(sessionId, offset);
                offset = offset + bytesReadCount;
                // The chunk that reaches the file size is sent with the finish call, so its bytes
                // and the commit go in one request.
                if(offset >= fileSize) {
                    // last time.
                    commitInfo =
                            CommitInfo.newBuilder(filePath)
                                    .withMode(WriteMode.OVERWRITE)
                                    .withAutorename(false)
                                    .withMute(false)
                                    .withStrictConflict(false)
                                    .build();
                    sDbxClient.files().uploadSessionFinish(sessionCursor, commitInfo)
                            .uploadAndFinish(new ByteArrayInputStream(buffer, 0, bytesReadCount));
                }
                else {
                    sDbxClient.files()
                            .uploadSessionAppendV2(sessionCursor)
                            .uploadAndFinish(new ByteArrayInputStream(buffer,0, bytesReadCount));
                }
                if(mUploadProgressListener != null) {
                    // Progress is bytes sent over file size, capped at 1; with 1 MiB of a 2.5 MiB
                    // file sent it reports 0.4.
                    mUploadProgressListener.onProgress(Math.min( offset / (float)fileSize, 1.0F));
                }
            }
            mLastErrorCode = 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if(mLastError == null) {
                mLastError = "Failed with Dropbox error.";
            }
            mLastErrorCode = ERROR_GENERIC;
        }
        finally {
            try { in.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        return mLastErrorCode;
    }

    /**
     * Removes any existing target file, then streams the Dropbox file named by file.fileId into
     * saveToFile in 4 KiB blocks. Progress is bytes received over file.fileBytes, the size
     * recorded when the folder was listed. It returns 0 or the error code, and the output stream
     * is closed in finally on every path after it opens.
     */
    @Override
    public int downloadFile(CloudStorageFile file, String saveToFile) {
        FileOutputStream outputStream;
        (new File(saveToFile)).delete();
        try {
            outputStream = new FileOutputStream(saveToFile);
        }
        catch (FileNotFoundException e) {
            mLastError = String.format(mContext.getString(R.string.fail_file_not_found), saveToFile);
            mLastErrorCode = ERROR_FILE_NOT_FOUND;
            return mLastErrorCode;
        }

        try {
            DbxDownloader<FileMetadata> fileDnloader = sDbxClient.files().downloadBuilder(file.fileId).start();
            InputStream inputStream = fileDnloader.getInputStream();
            int bufferLen = 4096;
            byte[] buff = new byte[bufferLen];
            int readLen = 0;
            long readedSize = 0;
            long fileLen = file.fileBytes;
            while((readLen = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, readLen);
                readedSize += readLen;
                if(mDownloadProgressListener != null) {
                    mDownloadProgressListener.onProgress((float) (readedSize * 1.0 / fileLen));
                }
            }
            inputStream.close();
            fileDnloader.close();
            mLastErrorCode = 0;
        }
        catch (InvalidAccessTokenException e1) {
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());;
            mLastErrorCode = ERROR_UNLINK_ACCOUNT;
        }
        catch (DbxException e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if(mLastError == null) {
                mLastError = "Failed with Dropbox error.";
            }
            mLastErrorCode = ERROR_GENERIC;
        }
        catch (IOException e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if(mLastError == null) {
                mLastError = "Failed with Dropbox error.";
            }
            mLastErrorCode = ERROR_GENERIC;
        }
        finally {
            try { outputStream.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        return mLastErrorCode;
    }

    /**
     * An empty stored value counts as missing, so the "" written by clearKeys reads back as null
     * and isLinked and initSession treat the account as unlinked.
     */
    private String getAccessToken() {
        String at = Prefs.getDropboxAccessToken(mContext);
        if(at != null && at.length() > 0) {
            return at;
        }
        return null;
    }
    private String getRefreshToken() {
        String rt = Prefs.getDropboxRefreshToken(mContext);
        if(rt != null && rt.length() > 0) {
            return rt;
        }
        return null;
    }
    private Long getExpiresAt() {
        return Prefs.getDropboxExpiresAt(mContext);
    }
    /**
     * Clears the tokens by overwriting them with "" and 0 rather than removing the keys, so the
     * two token getters turn them back into null.
     */
    private void clearKeys () {
        Prefs.setDropboxAccessToken(mContext, "");
        Prefs.setDropboxRefreshToken(mContext, "");
        Prefs.setDropboxExpiresAt(mContext, 0L);
    }
    /**
     * Persists the credential from a finished sign-in so initSession can rebuild the client in a
     * later session.
     */
    private void storeKeys(String at, String rt, Long ea) {
        Prefs.setDropboxAccessToken(mContext, at);
        Prefs.setDropboxRefreshToken(mContext, rt);
        Prefs.setDropboxExpiresAt(mContext, ea);
    }

    /**
     * No cancel mechanism exists here; it returns 0 without touching any running upload session.
     */
    @Override
    public int uploadAbort() {

        return 0;
    }

}
