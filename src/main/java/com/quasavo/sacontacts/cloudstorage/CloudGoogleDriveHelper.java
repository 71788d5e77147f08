/*
 * Connects the shared cloud-storage abstraction to Google Drive through the Drive v3 client. An
 * account name, either saved in Prefs or picked in the account chooser, is attached to an OAuth2
 * credential, and getDriveService builds from it the static Drive client that every other
 * operation uses, so link, isLinked or a chooser result must come first. Slash-separated paths are
 * resolved one folder at a time with getFolderId, starting from Drive's "root" alias, and
 * createFolder adds missing levels. Listing, upload, download and delete then work on Drive file
 * ids. Each operation records its outcome in mLastErrorCode and mLastError, and most map
 * UserRecoverableAuthIOException to ERROR_UNLINK_ACCOUNT and any other failure to ERROR_GENERIC.
 */
package com.quasavo.sacontacts.cloudstorage;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CloudGoogleDriveHelper extends CloudStorageHelper {
    static final String TAG = "CloudGoogleDriveHelper";

    /**
     * Request codes for startActivityForResult; endAuthenticationOnActivityResult tells the
     * chooser result (901) from the consent-screen result (902) by them, so they must not clash
     * with other request codes used by the hosting screen.
     */
    static final int REQUEST_ACCOUNT_PICKER = 901;
    static final int REQUEST_AUTHORIZATION = 902;
    /**
     * Applied to both the connect and the read timeout of every Drive request in getDriveService,
     * in milliseconds.
     */
    static final int HTTP_REQUEST_TIMEOUT = 30 * 1000;  // 30 seconds

    /**
     * OAuth2 scopes given to GoogleAccountCredential; drive.file covers only files the app creates
     * or opens, so items made elsewhere in the Drive are not returned by the queries below.
     */
    private static final List<String> googleDriveSCOPES =
            Arrays.asList(
                    "https://www.googleapis.com/auth/drive.file",
                    "https://www.googleapis.com/auth/userinfo.email",
                    "https://www.googleapis.com/auth/userinfo.profile"
            );

    /**
     * Account name attached to the credential; set from Prefs or from the chooser result, and
     * written back to Prefs only after an authorized call or consent succeeds.
     */
    private String googleDriveAccountName;
    private GoogleAccountCredential googleDriveCredential;
    /**
     * Static, so one Drive client is shared by every instance; link, isLinked and a successful
     * chooser result each replace it, and the file operations expect it to be set already.
     */
    private static Drive googleDriveService = null;

    public CloudGoogleDriveHelper(Context context) {
        super(context);
        mCloudType = CLOUD_GOOGLEDRIVE;
    }

    @Override
    public String cloudName() {
        return mContext.getString(R.string.google_drive);
    }

    @Override
    public Boolean supported() {
        try {
            // Any status other than SUCCESS, or an exception from the check, yields false.
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
		    if (result == ConnectionResult.SUCCESS) {
			    return true;
		    }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int initSession() {
        // No session setup is needed; authorization travels with each request through the
        // credential attached in getDriveService.
        return 0;
    }

    @Override
    public String realFolderPath(String path) {
        // Normalizes to a trailing slash: null gives "/", "Backup" gives "Backup/", and "Backup/"
        // is returned unchanged.
        if (path == null)
            return "/";
        else if (path.endsWith("/"))
            return path;
        else
            return path + "/";
    }

    @Override
    public int link() {
        // Same flow as isLinked, but failure is reported through mLastError and
        // ERROR_UNLINK_ACCOUNT; an empty saved name means no account has been confirmed yet.
        googleDriveAccountName = Prefs.getGoogleDriveAccountName(mContext);
        if (googleDriveAccountName.length() == 0) {
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
            mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            return mLastErrorCode;
        }

        // A fresh credential is built on each call, so the rebuilt shared service uses the account
        // currently saved in Prefs.
        googleDriveCredential = GoogleAccountCredential.usingOAuth2(mContext, googleDriveSCOPES);
        googleDriveCredential.setSelectedAccountName(googleDriveAccountName);
        
        try {
            // Any failure while building the transport or client counts as not linked, the same as
            // having no saved account.
            googleDriveService = getDriveService(googleDriveCredential);
            return 0;
        } catch (Exception e) {
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
            mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            return mLastErrorCode;
        }
    }

    @Override
    public int unlink() {
        return 0;
    }

    @Override
    public Boolean isLinked() {
        googleDriveAccountName = Prefs.getGoogleDriveAccountName(mContext);
        if (googleDriveAccountName.length() == 0) {
            return false;
        }

        googleDriveCredential = GoogleAccountCredential.usingOAuth2(mContext, googleDriveSCOPES);
        googleDriveCredential.setSelectedAccountName(googleDriveAccountName);
        
        try {
            googleDriveService = getDriveService(googleDriveCredential);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int startAuthentication(Object params) {
        // Only opens the account chooser; the choice comes back through
        // endAuthenticationOnActivityResult with REQUEST_ACCOUNT_PICKER, which needs this
        // credential to still be in the field.
        googleDriveCredential = GoogleAccountCredential.usingOAuth2(mContext, googleDriveSCOPES);
        
        // The result goes to whatever started the intent, so a Fragment or Activity caller
        // receives it in its own onActivityResult; with null params mContext itself is cast to
        // Activity, and any other params type starts nothing.
        if (params != null) {
            if (params instanceof Fragment)
                ((Fragment)params).startActivityForResult(googleDriveCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            else if (params instanceof Activity)
                ((Activity)params).startActivityForResult(googleDriveCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        }
        else {
            ((Activity)mContext).startActivityForResult(googleDriveCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        }
        
        return 0;
    }

    @Override
    public int startAuthentication() {
        return startAuthentication(null);
    }

    @Override
    public Boolean endAuthenticationOnResume() {
        // Google sign-in completes through onActivityResult, so nothing is finished on resume and
        // false is returned.
        return false;
    }

    @Override
    public Boolean endAuthenticationOnActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked account only sets the name and rebuilds the shared service; it is saved to
        // Prefs later, when getAccountName succeeds or the consent screen returns RESULT_OK. A
        // cancelled picker still returns true, as does any REQUEST_AUTHORIZATION result; only an
        // unknown request code or a failed service build returns false.
        if (requestCode == REQUEST_ACCOUNT_PICKER) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                googleDriveAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                googleDriveCredential.setSelectedAccountName(googleDriveAccountName);
                
                try {
                    googleDriveService = getDriveService(googleDriveCredential);
                } catch (Exception e) {
                    return false;
                }
            }
        }
        else if (requestCode == REQUEST_AUTHORIZATION) {
            if (resultCode == Activity.RESULT_OK)
                Prefs.setGoogleDriveAccountName(mContext, googleDriveAccountName);
        }
        else
            return false;
        return true;
    }

    @Override
    public String getAccountName(Boolean promptIfNeed) {
        mLastErrorCode = 0;
        
        try {
            // The request serves as an authorization check; the name saved and returned is the one
            // already held in googleDriveAccountName.
            About about = googleDriveService.about().get().setFields("user").execute();
            Prefs.setGoogleDriveAccountName(mContext, googleDriveAccountName);
            return googleDriveAccountName;
        } catch (UserRecoverableAuthIOException e) {
            // Drive needs the user's consent: with promptIfNeed the consent screen is started
            // under REQUEST_AUTHORIZATION, whose OK result saves the account in
            // endAuthenticationOnActivityResult; either way the account is reported as unlinked
            // for now.
            if (e.getIntent() != null) {
                if (promptIfNeed)
                    ((Activity)mContext).startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
                mLastErrorCode = ERROR_UNLINK_ACCOUNT;
            }
            else {
                e.printStackTrace();
                mLastError = e.getLocalizedMessage();
                if (mLastError == null)
                    mLastError = "Failed with Google Drive error.";
                mLastErrorCode = ERROR_GENERIC;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if (mLastError == null)
                mLastError = "Failed with Google Drive error.";
            mLastErrorCode = ERROR_GENERIC;
        }
        // Null on every failure; callers tell the cause by mLastErrorCode.
        return null;
    }

    @Override
    public String createFolder(String path) {
        // Returns the id of the deepest folder, or null for a blank path. Example:
        // "/Backup/Contacts/" splits into Backup and Contacts; if Backup exists with id A but
        // Contacts does not, Contacts is created under A and its new id is returned.
        String folderId = null;
        
        try {
            String folderPath = path.trim();
            if (folderPath.length() > 0) {
                if (folderPath.startsWith("/"))
                    folderPath = folderPath.substring(1);
                if (folderPath.endsWith("/"))
                    folderPath = folderPath.substring(0, folderPath.length() - 1);
                String[] folderNames = folderPath.split("/");

                Boolean notFound = true;
                for (int i = 0; i < folderNames.length; i++) {
                    String folderName = folderNames[i].trim();
                    // Empty components from doubled slashes, such as "a//b", are skipped rather
                    // than creating unnamed folders.
                    if (folderName.length() == 0) continue;

                    String tmpFolderId = null;
                    if (notFound) {
                        // The first level is looked up under the "root" alias, each later one
                        // under the id of the level before it.
                        tmpFolderId = folderId == null ?
                                getFolderId("root", folderName) : getFolderId(folderId, folderName);
                    }
                    if (tmpFolderId == null) {
                        if (folderId == null)
                            tmpFolderId = createFolder("root", folderName);
                        else
                            tmpFolderId = createFolder(folderId, folderName);
                        // once a folder is created, its subfolders cannot exist yet
                        notFound = false;
                    }
                    // A failed creation stops the walk, and the id of the last folder reached is
                    // returned.
                    if (tmpFolderId == null)
                        break;  // fail

                    folderId = tmpFolderId;
                }
            }

            mLastErrorCode = 0;
        } catch (UserRecoverableAuthIOException e) {
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
            mLastErrorCode = ERROR_UNLINK_ACCOUNT;
        } catch (Exception e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if (mLastError == null)
                mLastError = "Failed with Google Drive error.";
            mLastErrorCode = ERROR_GENERIC;
        }
        return folderId;
    }

    @Override
    public boolean existFolder(String path) {
        String folderId = null;
        // A null or blank path names the Drive root, which is reported as existing without a
        // request.
        if (path == null || path.trim().isEmpty()) {
            mLastErrorCode = 0;
            return true;
        }

        Boolean result = true;
        try {
            String folderPath = path.trim();
            if (folderPath.startsWith("/"))
                folderPath = folderPath.substring(1);
            if (folderPath.endsWith("/"))
                folderPath = folderPath.substring(0, folderPath.length() - 1);
            String[] folderNames = folderPath.split("/");
            // Each level is looked up inside the previous one, starting from the root alias, and
            // the first missing level ends the walk with false. Example: "Backup/Contacts" is true
            // only if Contacts is a folder directly inside Backup, which is directly in the root.
            folderId = "root";

            for (int i = 0; i < folderNames.length; i++) {
                String folderName = folderNames[i].trim();
                if (folderName.length() == 0) continue;

                folderId = getFolderId(folderId, folderName);
                if (folderId == null) { // fail
                    result = false;
                    break;
                }
            }

            mLastErrorCode = 0;
            return result;
        } catch (UserRecoverableAuthIOException e) {
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
            mLastErrorCode = ERROR_UNLINK_ACCOUNT;
        } catch (Exception e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if (mLastError == null)
                mLastError = "Failed with Google Drive error.";
            mLastErrorCode = ERROR_GENERIC;
        }
        // Reached only after an exception, with the cause in mLastErrorCode, so false here does
        // not by itself mean the folder is absent.
        return false;
    }

	@Override
    public ArrayList<CloudStorageFile> getFilesInFolder(String path) {
        ArrayList<CloudStorageFile> fileList = new ArrayList<>();
        
        try {
            // folderId ends at the deepest folder found, so a missing level makes the listing fall
            // back to its deepest existing ancestor; parentFolderId stays null only when the root
            // itself is listed.
            String folderPath = path.trim(), folderId = "root", parentFolderId = null;
            if (folderPath.length() > 0) {
                if (folderPath.startsWith("/"))
                    folderPath = folderPath.substring(1);
                if (folderPath.endsWith("/"))
                    folderPath = folderPath.substring(0, folderPath.length() - 1);
                String[] folderNames = folderPath.split("/");
    
                for (int i = 0; i < folderNames.length; i++) {
                    String folderName = folderNames[i].trim();
                    if (folderName.length() == 0) continue;

                    String subFolderId = getFolderId(folderId, folderName);
                    if (subFolderId == null)
                        break;

                    // The ".." entry's id tells the caller where to go up: "/" marks the root as
                    // parent, otherwise it is the parent's real id. Example: for "A/B" the entry
                    // carries A's id and B is listed; for "A" it carries "/".
                    if (i == 0)
                        parentFolderId = "/";  // flag
                    else
                        parentFolderId = folderId;
                    folderId = subFolderId;
                }
            }

            // Matches every non-trashed item, files and folders alike, whose parents include
            // folderId.
            String listQuery = String.format(Locale.US,
                    "trashed = false and '%s' IN parents",
                    folderId);

            // Requests only the fields read below and up to 1000 items per page; the loop follows
            // nextPageToken until Drive returns none.
            Drive.Files.List request = googleDriveService.files().list()
                    .setQ(listQuery)
                    .setFields("nextPageToken, files(id, name, mimeType, modifiedTime, size)")
                    .setPageSize(1000);

            do {
                FileList files = request.execute();
                
                if (parentFolderId != null) {   // folderId is not root
                    CloudStorageFile folder = new CloudStorageFile();
                    folder.fileName = "..";
                    folder.isDir = true;
                    folder.fileId = parentFolderId;
                    fileList.add(folder);
                }

                for (File f :files.getFiles()) {
                    String mimeType = f.getMimeType();
                    CloudStorageFile file = new CloudStorageFile();
                    file.fileName = f.getName();
                    file.fileId = f.getId();
                    file.fileUrl = f.getWebContentLink();
                    if (f.getModifiedTime() != null)
                        file.modified = new Date(f.getModifiedTime().getValue());
                    // Drive leaves size unset for folders and other items without stored content;
                    // those are reported as 0 bytes.
                    Long fileSize = f.getSize();
                    if (fileSize == null)
                        file.fileBytes = 0;
                    else
                        file.fileBytes = fileSize.longValue();
                    // Folders are recognised only by Drive's folder MIME type, compared
                    // case-insensitively.
                    if (mimeType.compareToIgnoreCase("application/vnd.google-apps.folder") == 0)
                        file.isDir = true;
                    else
                        file.isDir = false;

                    fileList.add(file);
                }
                
                // A null or empty token means this was the last page.
                request.setPageToken(files.getNextPageToken());
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
            
            mLastErrorCode = 0;
        } catch (UserRecoverableAuthIOException e) {
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
            mLastErrorCode = ERROR_UNLINK_ACCOUNT;
        } catch (Exception e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if (mLastError == null)
                mLastError = "Failed with Google Drive error.";
            mLastErrorCode = ERROR_GENERIC;
        }
        return fileList;
    }

    @Override
    public int deleteFile(String fileId) {
        try {
            // Drive's delete call removes the item permanently rather than moving it to trash; the
            // result is reported through mLastErrorCode.
            googleDriveService.files().delete(fileId).execute();
            mLastErrorCode = 0;
        } 
        catch (UserRecoverableAuthIOException e) {
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
            mLastErrorCode = ERROR_UNLINK_ACCOUNT;
        } 
        catch (Exception e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if (mLastError == null)
                mLastError = "Failed with Google Drive error.";
            mLastErrorCode = ERROR_GENERIC;
        }
        // On success mLastErrorCode is reset to 0 before it is returned.
        return mLastErrorCode;
    }

    @Override
    public int uploadFile(java.io.File fromFile, String toFileName, String folderId) {
        try {
            String mimeType;
            // The MIME type is chosen by suffix alone, with no dot check: names ending in xlsx or
            // xls share the Excel type, csv and vcf get their text types, and any other name, such
            // as "contacts.bak", is sent as zip.
            if (toFileName.endsWith("xlsx") || toFileName.endsWith("xls"))
                mimeType = "application/vnd.ms-excel";
            else if (toFileName.endsWith("csv"))
                mimeType = "text/csv";
            else if (toFileName.endsWith("vcf"))
                mimeType = "text/vcard";
            else
                mimeType = "application/zip";

            FileContent content = new FileContent(mimeType, fromFile);
            File fileMetadata = new File();
            fileMetadata.setName(toFileName);
            fileMetadata.setMimeType(mimeType);
            // The string "null" is treated like null, leaving the file without an explicit parent,
            // in the root.
            if (folderId != null && !folderId.equals("null"))
                fileMetadata.setParents(Arrays.asList(folderId));

            // Single quotes are backslash-escaped for the query, so "it's.vcf" is searched as name
            // = 'it\'s.vcf'; the query looks for a non-trashed file of that name in the same
            // folder.
            String listQuery = "name = '" + toFileName.replace("'", "\\'") + "'" + " and trashed = false";
            if (folderId == null || folderId.equals("null"))
                listQuery += " and 'root' in parents";
            else
                listQuery += " and '" + folderId + "' in parents";
            FileList files = googleDriveService.files().list()
                    .setQ(listQuery).setFields("files(id, name)")
                    .execute();

            // Created only when a caller registered mUploadProgressListener; getProgress gives the
            // fraction of bytes sent, from 0 to 1.
            com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener listener = null;
            if (mUploadProgressListener != null) {
                listener = new com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener() {
                    @Override
                    public void progressChanged(com.google.api.client.googleapis.media.MediaHttpUploader uploader) throws IOException {
                        float fileProgress = (float) uploader.getProgress();
                        mUploadProgressListener.onProgress(fileProgress);
                    }
                };
            }
            // An existing file of that name is overwritten in place by update, keeping its id, so
            // repeated uploads do not pile up copies; with several matches only the first is
            // updated.
            if (files.getFiles() != null && !files.getFiles().isEmpty()) {  // existed file
                File file_item = files.getFiles().get(0); // file
                String fileId = file_item.getId();
                Drive.Files.Update updater = googleDriveService.files().update(fileId, fileMetadata, content);
                if (listener != null) {
                    com.google.api.client.googleapis.media.MediaHttpUploader mediaHttpUploader = updater.getMediaHttpUploader();
                    // Progress callbacks need a resumable upload, so single-request upload is
                    // turned off and the file goes in 256 KiB chunks, the unit the uploader
                    // requires chunk sizes to be multiples of.
                    mediaHttpUploader.setDirectUploadEnabled(false);
                    mediaHttpUploader.setChunkSize(256 * 1024);
                    mediaHttpUploader.setProgressListener(listener);
                }
                file_item = updater.execute();
                if (file_item == null) {
                    mLastErrorCode = ERROR_GENERIC;
                } else {
                    mLastErrorCode = 0;
                }
            } else {    // non-existed file
                // No match: a new file is created in the folder named by the metadata's parents.
                Drive.Files.Create creater = googleDriveService.files().create(fileMetadata, content);
                if (listener != null) {
                    com.google.api.client.googleapis.media.MediaHttpUploader mediaHttpUploader = creater.getMediaHttpUploader();
                    mediaHttpUploader.setDirectUploadEnabled(false);
                    mediaHttpUploader.setChunkSize(256 * 1024);
                    mediaHttpUploader.setProgressListener(listener);
                }
                File file_item = creater.execute();
                if (file_item == null) {
                    mLastErrorCode = ERROR_GENERIC;
                } else {
                    mLastErrorCode = 0;
                }
            }
        } catch (UserRecoverableAuthIOException e) {
            mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), cloudName());
            mLastErrorCode = ERROR_UNLINK_ACCOUNT;
        } catch (Exception e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if (mLastError == null)
                mLastError = "Failed with Google Drive error.";
            mLastErrorCode = ERROR_GENERIC;
        }
        return mLastErrorCode;
    }

    @Override
    public int uploadAbort() {
        return 0;
    }

    @Override
    public int downloadFile(CloudStorageFile fromCloudFile, String toFilePath) {
        // remove local file
        java.io.File localFile = new java.io.File(toFilePath);
        // Removes any previous local copy before writing; a false return from delete, as for a
        // file that does not exist, is ignored.
        localFile.delete();

        FileOutputStream stream;
        try {
            // Failing to open the destination is reported as file-not-found before any network
            // call.
            stream = new FileOutputStream(toFilePath);
        } catch (FileNotFoundException e) {
            mLastError = String.format(mContext.getString(R.string.fail_file_not_found), toFilePath);
            mLastErrorCode = ERROR_FILE_NOT_FOUND;
            return mLastErrorCode;
        }
         
        try {
            // An entry without an id cannot be fetched; the empty output file opened above remains
            // in that case.
            if (fromCloudFile.fileId == null || fromCloudFile.fileId.length() == 0) {
                mLastErrorCode = ERROR_FILE_NOT_FOUND;
                mLastError = "The file doesn't have any content stored on Google Drive.";
            }
            else {
                com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener listener = null;
                if (mDownloadProgressListener != null) {
                    final long fileSize = fromCloudFile.fileBytes;
                    listener = new com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener() {
                        // Holds the last value passed on, so listener calls are throttled.
                        private float lastReportedProgress = 0.0f;

                        @Override
                        public void progressChanged(com.google.api.client.googleapis.media.MediaHttpDownloader downloader) throws IOException {
                            float fileProgress = (float) downloader.getProgress();
                            if (fileProgress < 0.0f)
                                fileProgress = 0.0f;
                            if (fileProgress > 1.0f)
                                fileProgress = 1.0f;
                            // Clamped progress is forwarded only when it has advanced by 0.01 or
                            // more, or has reached 1. Example: after 0.20 was reported, 0.205 is
                            // dropped and 0.212 is passed on.
                            if (fileProgress - lastReportedProgress >= 0.01 || fileProgress >= 1.0) {
                                lastReportedProgress = fileProgress;
                                mDownloadProgressListener.onProgress(fileProgress);
                            }
                        }
                    };
                }
                
                // Built from the service's transport and request initializer, so each chunk
                // request carries the OAuth credential and the timeouts set in getDriveService.
                com.google.api.client.googleapis.media.MediaHttpDownloader mediaHttpDownloader = 
                        new com.google.api.client.googleapis.media.MediaHttpDownloader(
                                googleDriveService.getRequestFactory().getTransport(),
                                googleDriveService.getRequestFactory().getInitializer());
                // With direct download off, the file is fetched in ranged requests of 1 MiB, which
                // is what produces the progress callbacks.
                mediaHttpDownloader.setDirectDownloadEnabled(false);
                mediaHttpDownloader.setChunkSize(1024 * 1024);
                if (listener != null)
                    mediaHttpDownloader.setProgressListener(listener);

                // Media endpoint of the v3 API under the service root URL, which must end with a
                // slash for the path to form; alt=media returns the file's bytes rather than its
                // metadata.
                String downloadUrl = String.format("%sdrive/v3/files/%s?alt=media", googleDriveService.getRootUrl(), fromCloudFile.fileId);
                if (mDownloadProgressListener != null) {
                    // Explicit 0 and 1 reports frame the transfer, so a listener sees both ends of
                    // the range however many chunk callbacks arrive.
                    mDownloadProgressListener.onProgress(0.0f);
                }

                mediaHttpDownloader.download(new GenericUrl(downloadUrl), stream);

                if (mDownloadProgressListener != null) {
                    mDownloadProgressListener.onProgress(1.0f);
                }

                mLastErrorCode = 0;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            mLastError = e.getLocalizedMessage();
            if (mLastError == null)
                mLastError = "Failed with Google Drive error.";
            mLastErrorCode = ERROR_GENERIC;
        }
        finally {
            // Runs on every path once the stream is open, including the empty-id case.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return mLastErrorCode;
    }

    /**
     * Builds a new transport and Drive client on each call.
     */
    private Drive getDriveService(final GoogleAccountCredential credential) throws IOException, GeneralSecurityException {
        NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();

        Drive.Builder builder = new Drive.Builder(httpTransport, new GsonFactory(), 
                new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest httpRequest) {
                        try {
                            credential.initialize(httpRequest);
                            httpRequest.setConnectTimeout(HTTP_REQUEST_TIMEOUT);
                            httpRequest.setReadTimeout(HTTP_REQUEST_TIMEOUT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // The system property "google.drive.api.url" (for example http://localhost:8124/) sends
        // the Drive requests to a Drive-like server on this machine; unset, Google's own host.
        String rootUrl = System.getProperty("google.drive.api.url");
        if (rootUrl != null)
            builder.setRootUrl(rootUrl);
        return builder.build();
    }

    /**
     * Search the "name" folder in "parentFolderId".
     * @param parentFolderId
     * @param name
     * @return the id of "name" folder
     * @throws IOException
     * @throws UserRecoverableAuthIOException
     */
    public String getFolderId(String parentFolderId, String name)
            throws IOException, UserRecoverableAuthIOException{
        // Only the parent and the folder type go into the query; the name is matched here with an
        // exact, case-sensitive compareTo, so "backup" does not find "Backup". The first matching
        // folder's id is returned, or null if none matches.
        String listQuery = String.format(Locale.US,
                "mimeType = 'application/vnd.google-apps.folder' and trashed = false and '%s' IN parents",
                parentFolderId);

        FileList hierarchyFileList = googleDriveService.files().list()
                .setQ(listQuery).execute();
        for (File p : hierarchyFileList.getFiles())
            if (p.getMimeType().compareToIgnoreCase("application/vnd.google-apps.folder") == 0 && p.getName().compareTo(name) == 0)
                return p.getId();

        return null;
    }

    /**
     * Create a "name" folder in "parentFolderId".
     * @param parentFolderId
     * @param name
     * @return the id of "name" folder
     * @throws IOException
     * @throws UserRecoverableAuthIOException
     */
    public String createFolder(String parentFolderId, String name)
            throws IOException, UserRecoverableAuthIOException{

        // Creates a folder whose only parent is parentFolderId, which may be the "root" alias; no
        // check for an existing folder of the same name is made here, so the path-based
        // createFolder looks one up first.
        File folderMetadata = new File();
        folderMetadata.setName(name);
        folderMetadata.setMimeType("application/vnd.google-apps.folder");
        folderMetadata.setParents(Arrays.asList(parentFolderId));

        File newFolder = googleDriveService.files().create(folderMetadata).execute();
        if (newFolder != null) {
            return newFolder.getId();
        } else {
            return null;
        }
    }
}
