/*
 * Connects the app's cloud-storage layer to Box for sign-in, account lookup, folder resolution and
 * creation, listing, upload, download and deletion. The constructor writes the client settings
 * into BoxConfig and then builds the single BoxSession that all later requests share. Path-based
 * operations walk the folder tree one name at a time through getFolderId, starting from the root
 * id "0". Failures are recorded in mLastError and mLastErrorCode: 1 for an invalid or expired
 * token, 2 for other Box errors, and 3 for a local file that cannot be opened.
 */
package com.quasavo.excelcontacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CloudBoxHelper extends CloudStorageHelper implements BoxAuthentication.AuthListener {
	static final String TAG = "CloudBoxHelper";
	static final String CloudName= "Box";
	private String appRootPath;
    private static final int AUTH_REQUEST = 1001;
    private static final int UPLOAD_REQUEST = 1002;
    private static final int DOWNLOAD_REQUEST = 1003;

    public static final String REDIRECT_URL = "https://localhost/";
	private final static String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
    private final static String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";

	/**
	 * Every API object the methods create wraps this session, and its auth info decides isLinked.
	 */
	private BoxSession mSession;
	
	public CloudBoxHelper(Context context) {
		super(context);
		mCloudType = 4;
		// Setup BoxConfig before BoxSession is created.
        appRootPath = "/";
        BoxConfig.CLIENT_ID = CLIENT_ID;
        BoxConfig.CLIENT_SECRET = CLIENT_SECRET;
        BoxConfig.REDIRECT_URL = REDIRECT_URL;
        
		mSession = new BoxSession(context);
	}
	
	/**
	 * Does not start sign-in. It only reports whether a token is already present, returning 0, or
	 * else setting code 1 and a message.
	 */
	@Override
	public int link() {
		if ( isLinked()) {
			return 0;
		}
		mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
		return mLastErrorCode = 1;
	}

    @Override
    public boolean needEndAuthListener() {
        return true;
    }

	@Override
	public Boolean supported() {
		return true;
	}

	@Override
	public int startAuthentication() {
        // Runs asynchronously and returns 0 at once, so callers see the outcome only through
        // mEndAuthListener.
        mSession.authenticate(mContext, new BoxFutureTask.OnCompletedListener<BoxSession>(){
        	@Override
             public void onCompleted(final BoxResponse<BoxSession> response) {
                 Log.d(TAG, response.toString());
        		 
                 // The callback casts mContext to Activity, so authentication needs a helper built
                 // with an Activity. endAuthentication is posted to the UI thread and fires
                 // whatever the response was, because the response is only logged.
                 Activity activityT =(Activity)mContext;
                 activityT.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         if ( mEndAuthListener !=null ) mEndAuthListener.endAuthentication();
                     }
                 });
             }
         });
		
		return 0;
	}

	/**
	 * Treats authentication as finished as soon as the session holds an access token.
	 */
	@Override
	public Boolean endAuthenticationOnResume() {
        return isLinked();
	}

	@Override
	public Boolean endAuthenticationOnActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	@Override
	public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo info) {
	}

	@Override
    public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
        if (ex != null) ex.printStackTrace();
    }

    @Override
    public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo info) {
	}

	/**
	 * Re-registers this object as the session's auth listener once logout is reported.
	 */
	@Override
	public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
        initSession();
	}

	@Override
	public int initSession() {
        mSession.setSessionAuthListener(this);
		return 0;
	}

	@Override
	public int unlink() {
		if ( ! isLinked() ) return 0;
        mSession.logout();
        return 0;
	}

	/**
	 * Linked means a session with auth info holding a non-null access token. Expiry is not checked
	 * here, so an expired token shows up later as code 1 from an API call.
	 */
	@Override
	public Boolean isLinked() {
		if ( mSession == null) return false;
       	BoxAuthentication.BoxAuthenticationInfo info = mSession.getAuthInfo();
    	if (info == null) return false;
       	String token = info.accessToken();
       	if (token == null) return false;
 		return true;
	}

	@Override
	public String getAccountName(Boolean startIfUnLinked) {
		String sResult = "";
		// Reset first so that a successful lookup reports 0; any failure returns the empty string.
		mLastErrorCode = 0;
		BoxApiUser userApi = new BoxApiUser(mSession);
		try {
 			BoxUser user = userApi.getCurrentUserInfoRequest().send();
 			sResult = user.getLogin();
		} catch (BoxException e) {
			if (e.getErrorType() == BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN || 
					e.getErrorType() == BoxException.ErrorType.INVALID_GRANT_TOKEN_EXPIRED) {
				// Sign-in restarts only for token errors and only when the caller asks for it. The
				// error is still recorded because the new sign-in completes asynchronously.
				if ( startIfUnLinked)
				startAuthentication();
				mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
				mLastErrorCode = 1;
			} else {
				e.printStackTrace();
				mLastError = e.getLocalizedMessage();
				if ( mLastError == null ) mLastError = "Failed with Box error.";
				mLastErrorCode = 2;
			}
		}
		return sResult;
	}

	/**
	 * Returns the Box id of the folder at folderPath and creates any missing levels. "/" maps to
	 * the root "0", and an empty path returns null with code 0.
	 */
	@Override
	public String createFolder(String folderPath) {
		String folderId = null;
		try {
			String path = folderPath.trim();
			if ( path.compareTo("/") == 0 ) return "0"; // root folder id
			if ( path.length() > 0 ) {
				// Stripping the leading and trailing slash keeps split from producing empty edge
				// segments. Empty inner segments, such as those from "//", are skipped in the
				// loops.
				if ( path.startsWith("/") ) path = path.substring(1);
				if ( path.endsWith("/") ) path = path.substring(0, path.length() - 1);
				String[] segments = path.split("/");
				String parentId = "0";
				// start ends as the index after the deepest folder found. For "a/b/c" where only a
				// exists, parentId becomes a's id and start becomes 1.
				int start = 0;
				// look up the whole path first
				for (int i=0; i<segments.length; i++ ) {
					String name = segments[i].trim();
					if ( name.length() == 0) continue;
					folderId = getFolderId(parentId, name);
					if (folderId == null) break;
					parentId = folderId;
					start = i + 1;
				}
				// not found, create the missing part starting from the deepest existing folder
				if ( folderId == null ) {
					for (int i=start; i<segments.length; i++ ) {
						String name = segments[i].trim();
						if ( name.length() == 0) continue;
						// The first creation goes under parentId and each later one under the
						// folder just created, so the example creates b inside a, then c inside b.
						folderId = createFolder(folderId == null ? parentId : folderId, name);
						if (folderId == null) break;
					}
				}
			}
			// Reached only when no Box request threw.
			mLastErrorCode = 0;
		} catch (BoxException e) {
			if (e.getErrorType() == BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN || 
					e.getErrorType() == BoxException.ErrorType.INVALID_GRANT_TOKEN_EXPIRED) {
				mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
				mLastErrorCode = 1;
			} else {
				e.printStackTrace();
				mLastError = e.getLocalizedMessage();
				if ( mLastError == null ) mLastError = "Failed with Box error.";
				mLastErrorCode = 2;
			}
		}
		return folderId;
	}

    /**
     * Lists the parent's items and returns the id of the first whose name matches exactly,
     * case-sensitively. Item type is not checked, and null means no match.
     */
    public String getFolderId(final String parentFolderId, final String folderName) throws BoxException{
		String folderId = null;
		BoxApiFolder folderApi = new BoxApiFolder(mSession);
 		BoxIteratorItems folderList = folderApi.getItemsRequest(parentFolderId).send();
 		if (folderList != null) {
 			for ( BoxItem item : folderList) {
 				if ( item.getName().compareTo(folderName) == 0 ) {
 					folderId = item.getId(); // found
 					break;
 				}
 			}
 		}
 		return folderId;
    }
    
    public String createFolder(final String parentFolderId, final String folderName) throws BoxException {
		String folderId = null;
		BoxApiFolder folderApi = new BoxApiFolder(mSession);
		BoxFolder folder = folderApi.getCreateRequest(parentFolderId, folderName).send();
		if (folder != null) {
			folderId = folder.getId();
		}
		return folderId;
    }

    public ArrayList<CloudStorageFile>getFilesInFolderId(final String folderId) throws BoxException {
		ArrayList<CloudStorageFile> result = new ArrayList<CloudStorageFile>();
		BoxApiFolder folderApi = new BoxApiFolder(mSession);
		// Only these fields are requested. Folders report created_at as their time and size 0,
		// files report modified_at and their size when present, and other item types are dropped.
		String[] fields = {"name","size", "created_at", "modified_at"};
		BoxIteratorItems folderList = folderApi.getItemsRequest(folderId).setFields(fields).send();
		if (folderList != null) {
    		for ( BoxItem item : folderList) {
    			CloudStorageFile storageFile = new CloudStorageFile();
    			if ( item.getType().compareTo("folder") == 0) {
    				storageFile.fileName = item.getName();
    				storageFile.fileId = item.getId();
    				storageFile.modified = item.getCreatedAt();
    				storageFile.fileBytes = 0;
    				storageFile.isDir = true;
    				result.add(storageFile);
     			} else if ( item.getType().compareTo("file") == 0) {
    				storageFile.fileName = item.getName();
    				storageFile.fileId = item.getId();
    				storageFile.modified = item.getModifiedAt();
    				storageFile.fileBytes = 0;
    				if ( item.getSize() !=null ) storageFile.fileBytes = item.getSize();
    				storageFile.isDir = false;
    				result.add(storageFile);
    			}
    		}
       		// Reset only when a listing came back; a null listing leaves the previous code in
       		// place.
       		mLastErrorCode = 0;
    	}

		return result;
    }
	
	/**
	 * A missing path segment is not an error, because descent stops at the first name not found.
	 * "/a/x" with a present but no x lists a, and an unknown top-level name lists the root.
	 */
	@Override
	public ArrayList<CloudStorageFile> getFilesInFolder(String path) {
 		ArrayList<CloudStorageFile> result = new ArrayList<CloudStorageFile>();
 		try {
        	String folderId=null;
     		folderId = "0"; // root folder id
     		String[] segments = path.trim().split("/");
    		if ( segments != null) {
    			for (int i=0; i<segments.length; i++ ) {
	   				segments[i] = segments[i].trim();
	   				if ( segments[i].length() == 0) continue;
	   				// stop at the deepest existing folder
	   				String childId = getFolderId(folderId, segments[i]);
	   				if (childId == null) break;
	   				folderId = childId;
 	   			}
    		}
    		result = getFilesInFolderId(folderId);
    		mLastErrorCode = 0;
		} catch (BoxException e) {
			if (e.getErrorType() == BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN || 
					e.getErrorType() == BoxException.ErrorType.INVALID_GRANT_TOKEN_EXPIRED) {
				mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
				mLastErrorCode = 1;
			} else {
				e.printStackTrace();
				mLastError = e.getLocalizedMessage();
				if ( mLastError == null ) mLastError = "Failed with Box error.";
				mLastErrorCode = 2;
			}
		}
 		return result;		
	}

	@Override
	public int deleteFile(String fileId) {
		try {
			BoxApiFile fileApi = new BoxApiFile(mSession);
			fileApi.getDeleteRequest(fileId).send();
	   		mLastErrorCode = 0;
		} catch (BoxException e) {
			if (e.getErrorType() == BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN || 
					e.getErrorType() == BoxException.ErrorType.INVALID_GRANT_TOKEN_EXPIRED) {
				mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
				mLastErrorCode = 1;
			} else {
				e.printStackTrace();
				mLastError = e.getLocalizedMessage();
				if ( mLastError == null ) mLastError = "Failed with Box error.";
				mLastErrorCode = 2;
			}
		}
		return mLastErrorCode;
	}

	/**
	 * Replaces rather than duplicates: the first item in folderId with the same name is deleted
	 * before the upload starts.
	 */
	@Override
	public int uploadFile(File file, String remoteFileName, String folderId) {
         FileInputStream fileStream = null;
	    try {
		    fileStream = new FileInputStream(file);

 	        BoxApiFile fileApi = new BoxApiFile(mSession);

        	String fileId=null;

  	        // Check file existence
           ArrayList<CloudStorageFile> fileList = getFilesInFolderId(folderId);
    	   if ( fileList != null ) {
	           for ( CloudStorageFile f : fileList) {
 	    			// check existence
	    			if ( f.fileName.compareTo(remoteFileName)==0 ) {
	    				fileId = f.fileId;
	    				break;
	    			}
	    		}
    	   }
    	   if ( fileId !=null ) {
    		   // delete old
    		   deleteFile(fileId);
    	   }

     		ProgressListener listener = new ProgressListener() {
	    		@Override
	    	    public void onProgressChanged(long numBytes, long totalBytes) {
	     			// Upload progress goes to the same listener as downloads, as
	     			// numBytes/totalBytes; 512 of 2048 gives 0.25. A zero total gives NaN or
	     			// Infinity rather than an exception.
	     			if ( mDownloadProgressListener != null ) mDownloadProgressListener.onProgress((float)(numBytes*1.0/totalBytes));
	    		}
	    	};

	        BoxFile uploadedFile = fileApi.getUploadRequest(fileStream, remoteFileName, folderId)
            .setProgressListener(listener)
            .send();
	       
		} catch (FileNotFoundException e) {
			mLastError = String.format(mContext.getString(R.string.fail_file_not_found), file.getAbsolutePath());
			mLastErrorCode = 3;
	    } catch (BoxException e) {
			if (e.getErrorType() == BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN || 
					e.getErrorType() == BoxException.ErrorType.INVALID_GRANT_TOKEN_EXPIRED) {
				mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
				mLastErrorCode = 1;
			} else {
				e.printStackTrace();
				mLastError = e.getLocalizedMessage();
				if ( mLastError == null ) mLastError = "Failed with Box error.";
				mLastErrorCode = 2;
			}						
		} finally {
    		// The stream is closed whether the upload succeeded or failed, and a failure to close
    		// is only logged.
    		if ( fileStream != null)
				try {
					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
    	    
 		// Returns whatever code the listing, the deletion or a catch block last stored.
 		return mLastErrorCode;
	}

    @Override
	public int uploadAbort() {
        // upload in box is synchronous, have no idea of cancel.
        return 0;
	}


	@Override
	public int downloadFile(CloudStorageFile file, String localName) {
		FileOutputStream outStream;
		// The result of deleting an earlier copy is ignored; opening the stream below decides
		// whether the target can be written.
		new File(localName).delete();
		try {
            outStream = new FileOutputStream(localName);
        } catch (FileNotFoundException e) {
			mLastError = String.format(mContext.getString(R.string.fail_file_not_found), localName);
			mLastErrorCode = 3;
			return mLastErrorCode;
		}
		
		try {
			BoxApiFile fileApi = new BoxApiFile(mSession);
			
    		ProgressListener listener = new ProgressListener() {
	    		@Override
	    	    public void onProgressChanged(long numBytes, long totalBytes) {
			   		// Reports the same fraction as uploads to mDownloadProgressListener.
			   		if ( mDownloadProgressListener != null ) mDownloadProgressListener.onProgress((float)(numBytes*1.0/totalBytes));
	    		}
	    	};
    		
	    	BoxDownload downloader = fileApi.getDownloadRequest(outStream, file.fileId).setProgressListener(listener).send();
	    	mLastErrorCode = 0;
	    } catch (BoxException e) {
			if (e.getErrorType() == BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN || 
					e.getErrorType() == BoxException.ErrorType.INVALID_GRANT_TOKEN_EXPIRED) {
				mLastError = String.format(mContext.getString(R.string.fail_cloud_unlink), CloudName);
				mLastErrorCode = 1;
			} else {
				e.printStackTrace();
				mLastError = e.getLocalizedMessage();
				if ( mLastError == null ) mLastError = "Failed with Box error.";
				mLastErrorCode = 2;
			}
		}
    		
		// On success mLastErrorCode is reset to 0.
		return mLastErrorCode;
	}

	/**
	 * Normalises the path to end in a slash: null gives "/", "backup" gives "backup/", and
	 * "backup/" is returned unchanged.
	 */
	@Override
	public String realFolderPath(String folderPath) {
		if ( folderPath == null)
			return "/";
		if ( folderPath.endsWith("/")) return folderPath;
		return folderPath+"/";
	}

	@Override
	public String cloudName() {
		return CloudName;
	}

}
