/*
 * Downloads one CloudStorageFile through CloudStorageHelper into the cache directory while a
 * horizontal progress dialog shows percent done. The constructor shows the dialog at once, so it
 * must run on the UI thread before execute. When the task ends, the dialog is dismissed. The
 * Handler then receives what 8 with the local path, or what 9 with the helper's error text.
 */
package com.quasavo.excelcontacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import java.io.FileOutputStream;

public class DownloadFileFromCloud extends AsyncTask<Void, Long, Boolean>{

	private Context mContext;
	private String  mFilePath;
	private String	mErrorMsg;
	private CloudStorageFile mFileEntry;
	private FileOutputStream mFos;
	private long	mFileLen;
	private CloudStorageHelper mCloudHelper;
	private final ProgressDialog mDialog;
	private Handler mHandler;
	private String  mCachePath;

	public DownloadFileFromCloud(Context context, CloudStorageHelper cloudHelper, CloudStorageFile file, String cachePath, Handler h) {
		
		// Strings come from the application context, while the dialog is built on the caller's
		// context, themed.
		mContext = context.getApplicationContext();

		mCloudHelper = cloudHelper;
		mFileEntry = file;
		mFileLen = file.fileBytes;
		
		mHandler = h;
		mCachePath = cachePath;

		mDialog = new ProgressDialog(new ContextThemeWrapper(context, R.style.DialogTheme));
		mDialog.setMax(100);
		mDialog.setMessage(String.format(mContext.getString(R.string.downloading_file), file.fileName));
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		// Cancel dismisses the dialog and cancels the task. AsyncTask then calls onCancelled
		// instead of onPostExecute, so no message reaches the Handler.
		mDialog.setButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialog.dismiss();
				cancel(true);
			}
		});
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		mCloudHelper.setDownloadProgressListener(new CloudStorageProgressListener() {

			@Override
			public void onProgress(float progress) {
				// Adding 0.5 before the cast rounds to the nearest whole percent, so 42.6 becomes
				// 43.
				publishProgress((long)(progress + 0.5));
			}
		});
		
		mFilePath = mCachePath + "/" + mFileEntry.fileName;
		
		int	errno = mCloudHelper.downloadFile(mFileEntry, mFilePath);
		
		// Any nonzero code counts as failure.
		if (errno != 0) {
			mErrorMsg = mCloudHelper.getLastError();
			return false;
		}

		return true;
	}

    @Override
    protected void onProgressUpdate(Long... values) {
    	int	progress = (int)(long)values[0];
    	mDialog.setProgress(progress);
    }
    
    @Override
    protected void onPostExecute(final Boolean result) {
    	mDialog.dismiss();
    	Message msg = new Message();
    	if (result) {
        	msg.what = 8;
    		msg.obj = mFilePath;
    	} else {
        	msg.what = 9;
    		msg.obj = mErrorMsg;
    	}
    	mHandler.sendMessage(msg);
        super.onPostExecute(result);
    }
}
