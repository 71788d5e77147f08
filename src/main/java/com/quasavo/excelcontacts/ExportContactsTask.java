/*
 * Exports a range of contacts in the background through ContactsUtil into one file in the app's
 * cache directory, as Excel, CSV or VCF. It can then zip that file with extracted images and a
 * password, and rename the result under a dated name. A Handler gets the outcome: what=2 carries
 * error text, what=4 a status string, what=3 the final path, and the dialog's cancel button sends
 * what=1. The shared mStopProcess flag is set by cancelTask, checked between phases and polled by
 * ContactsUtil through a Callable. The phases run in a fixed order: properties, target files,
 * duplicate count, then begin/per-contact/end export, zip and rename.
 */
package com.quasavo.excelcontacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

public class ExportContactsTask extends AsyncTask<Object, Integer, Object> {
	private final String TAG = "ExportContactsTask";
	private Handler mHandler;
	private Context mContext;
	/**
	 * Null when the task is built without a progress dialog, so every use below checks for null
	 * first.
	 */
	private final ProgressDialog mDialog;
	private String mPropertyStyle;
	/**
	 * Set only by cancelTask. Read by doInBackground between phases and inside the export loop,
	 * and by ContactsUtil through the cancellation Callable.
	 */
	private Boolean mStopProcess;
	ContactsUtil mUtil;
	private int mTotalCount;
	private static final int BUFFER = 2048;

	public ExportContactsTask(Context context, String propertyStyle,
			ContactsUtil util, int totalCount, Boolean enableProgressDialog,
			Handler handler) {

		// The application context is kept for strings and preferences, while the dialog is themed
		// on the caller's context because a dialog needs a window-bearing context.
		this.mContext = context.getApplicationContext();
		mHandler = handler;
		mPropertyStyle = propertyStyle;
		mStopProcess = false;
		mUtil = util;
		mTotalCount = totalCount;

		if (enableProgressDialog) {

			mDialog = new ProgressDialog(
					new ContextThemeWrapper(context, R.style.DialogTheme));
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setMessage(mContext
					.getString(R.string.preparing_to_export_contacts));
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The button does not stop anything itself. It only posts what=1, leaving the
			// handler's owner to call cancelTask or continueTask.
			mDialog.setButton(mContext.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							Message m = new Message();
							m.what = 1;
							mHandler.sendMessage(m);

						}
					});
			// The dialog is shown as soon as the task is constructed, before execute is called.
			mDialog.show();
		} else {
			mDialog = null;
		}

	}

	public void cancelTask() {
		if (mDialog != null)
			mDialog.dismiss();
		mStopProcess = true;
		// cancel(true) also interrupts the worker thread, and the flag lets the loops exit at
		// their next check.
		this.cancel(true);

	}

	public void continueTask() {
		// Re-shows the dialog, e.g. after the cancel button's dialog click has closed it and the
		// export should go on.
		if (mDialog != null)
			mDialog.show();
	}

	public void setDialogMessage(String msg) {
		if (mDialog != null)
			mDialog.setMessage(msg);
	}

	public Boolean getStopFlag() {
		return mStopProcess;
	}

	@Override
	protected Object doInBackground(Object... arg0) {

		// Lets ContactsUtil poll the stop flag during its own long-running work.
		mUtil.setIsCancelledCallable(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return getStopFlag();
			}
		});

		mUtil.setGetPropertiesProgressCallable(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {

				int row = mUtil.getRowNo();

				if (mDialog != null) {
					// A row number of 0 marks the start of a pass, so the bar's maximum is reset
					// to the new row total before later rows advance it.
					if (row == 0) {

						mDialog.setMax(mUtil.getRowNum());
						mDialog.setProgress(0);
					} else {
						mDialog.setProgress(row);
					}
				}

				return true;
			}
		});

		String sortOrder = AppSharedPrefs.getSortOrder(mContext);

		mUtil.setSortType(sortOrder);

		// Begin phase one get properties
		Boolean exportAllEmbeddedPhotos = AppSharedPrefs
				.getEmbeddingPhotosInExcel(mContext);
		PropertyObject[] properties = null;
		if (mDialog != null) {

			mDialog.setMax(mTotalCount);
			mDialog.setProgress(0);
			// Hides the numeric counter during property gathering. It is turned back on as
			// "%1d/%2d" once contacts are exported.
			mDialog.setProgressNumberFormat(null);
		}
		int exportStyle = 0;
		Boolean hasAllPhoneNumberTypesChecked = AppSharedPrefs
				.getHasAllProperties(mContext);
		Boolean hasAllPhotosChecked = AppSharedPrefs.getHasPhotos(mContext);
		Boolean createdTimestampChecked = AppSharedPrefs
				.getExportCreated(mContext);
		Boolean modifiedTimestampChecked = AppSharedPrefs
				.getExportModified(mContext);

		String[] gmailProperties = null;

		// 1 = Mixed/Backup, 2 = Separated, 3 = Outlook, 4 = Gmail, 5 = VCF, 6 = Outlook.com
		if (mPropertyStyle.equalsIgnoreCase("Mixed")) {

			exportStyle = 1;
		} else if (mPropertyStyle.equalsIgnoreCase("Backup")) {
			exportStyle = 1;
			exportAllEmbeddedPhotos = false;
			hasAllPhoneNumberTypesChecked = true;

			hasAllPhotosChecked = true;
		} else if (mPropertyStyle.equalsIgnoreCase("Separated")) {
			exportStyle = 2;
		} else if (mPropertyStyle.equalsIgnoreCase("Outlook")) {
			exportStyle = 3;
		} else if (mPropertyStyle.equalsIgnoreCase("Outlook.com")) {
			exportStyle = 6;
		} else if (mPropertyStyle.equalsIgnoreCase("Gmail")) {
			exportStyle = 4;
		} else {
			exportStyle = 5;
		}

		mUtil.setEmbeddingPhotosInExcel(exportAllEmbeddedPhotos);

		// Only the Mixed/Separated layouts need a property list. A null result means failure,
		// reported as what=2 with the util's error text before the task ends.
		if (exportStyle == 1
				|| exportStyle == 2) {

			properties = mUtil.getProperties(exportStyle,
					hasAllPhoneNumberTypesChecked, hasAllPhotosChecked,
					createdTimestampChecked, modifiedTimestampChecked);

			if (properties == null) {
				String errorMsg = mUtil.getErrorMessage();

				Message mssgMsg = new Message();
				mssgMsg.what = 2;
				mssgMsg.obj = errorMsg;
				mHandler.sendMessage(mssgMsg);

				if (mDialog != null)
					mDialog.dismiss();
				return null;
			}
		} else if (exportStyle == 4) {

			gmailProperties = mUtil.getGmailProperties();
		}

		// end get properties

		if (mStopProcess) {
			if (mDialog != null)
				mDialog.dismiss();
			return null;
		}

		File dir = null;

		// Prefers the external cache when it is mounted writable, otherwise the internal cache. If
		// neither gives a directory, the task reports no_free_space and stops.
		if (CommonUtil.isExternalStorageAvailable()
				&& !CommonUtil.isExternalStorageReadOnly()) {
			dir = mContext.getExternalCacheDir();
		} else {
			dir = mContext.getCacheDir();
		}

		if (dir == null) {

			Message noFreeSpaceMsg = new Message();
			noFreeSpaceMsg.what = 2;
			noFreeSpaceMsg.obj = mContext.getString(R.string.no_free_space);
			mHandler.sendMessage(noFreeSpaceMsg);

			if (mDialog != null)
				mDialog.dismiss();
			return null;
		}

		String extension = ".xls";
		String contactFileName = null;
		// Removes any file left from an earlier export with the same base name and extension.
		if (exportStyle == 1
				|| exportStyle == 2
				|| exportStyle == 3) {
			contactFileName = "contacts" + extension;
			File file = new File(dir, "contacts" + extension);
			file.delete();
		} else if (exportStyle == 4
				|| exportStyle == 6) {
			contactFileName = "contacts"
					+ ".csv";
			File file = new File(dir, "contacts"
					+ ".csv");
			file.delete();
		} else {
			contactFileName = "contacts" + ".vcf";
			File file = new File(dir, "contacts"
					+ ".vcf");
			file.delete();

		}

		File file2 = new File(dir, contactFileName);
		// mkdirs followed by delete ensures the parent directory exists, while removing the empty
		// directory that mkdirs creates at the file's own path.
		file2.mkdirs();
		file2.delete();
		String filePath = file2.getPath();

		// Begin phase three clear images
		File imagesDir = new File(dir, "images/");

		imagesDir.mkdirs();

		String imageRootPath = null;

		// The images folder is emptied so that only images written by this export can end up in
		// the zip.
		if (imagesDir.listFiles() != null) {

			File[] files = imagesDir.listFiles();
			for (File f : files) {
				f.delete();
			}
		}

		imageRootPath = imagesDir.getPath();

		// Guarantees a trailing separator so the path can be used as a prefix for image file
		// names.
		if (!imageRootPath.endsWith("/")) {

			imageRootPath = imageRootPath + "/";

		}

		Log.d("ExportContacts", "filePath=" + filePath + " imageRootPath="
				+ imageRootPath);

		// begin phase four create contacts file

		int toIndex = mUtil.getToIndex();
		// count is min(toIndex, contactsCount) - fromIndex + 1. For example, toIndex 150, 120
		// contacts and fromIndex 11 give 120 - 11 + 1 = 110.
		int count = toIndex > mUtil.getContactsCount() ? mUtil
				.getContactsCount() : toIndex;
		count = count - mUtil.getFromIndex() + 1;

		// begin get sorted contacts
		int exportCount = count;

		boolean exportMergeDuplicates = AppSharedPrefs
				.getExportMergeDuplicates(mContext);
		// A dry run of the merge logic that only counts survivors, so the begin call gets the
		// exact number of rows. For X, Y, Z where Y contains X and Z is distinct, X counts 1, Y
		// replaces X without counting, and Z counts 2.
		if (exportMergeDuplicates) {

			// The sorted contact list is built once and reused if a previous run already filled
			// it.
			if (mUtil.briefContacts == null) {
				mUtil.genSortedContacts();
			}

			if (mDialog != null) {

				Message showMessageMsg = new Message();
				showMessageMsg.what = 4;
				showMessageMsg.obj = mContext
						.getString(R.string.merge_duplicates);
				mHandler.sendMessage(showMessageMsg);

				mDialog.setMax(count);
				mDialog.setProgress(0);
			}

			ContactObject lastContact = null;
			ContactObject thisContact = null;
			exportCount = 0;
			for (int i = 0; i < count; i++) {

				if (mDialog != null) {
					mDialog.setProgress(i);
				}

				thisContact = mUtil.getAContact(i);
				if (lastContact == null) {
					exportCount++;
				} else {
					if (mUtil.contactAContainsB(lastContact, thisContact)) {
						// thisContact is discarded, lastContact is kept
						continue;
					} else if (mUtil.contactAContainsB(thisContact, lastContact)) {
						// don't increase count
					} else {
						exportCount++;
					}
				}

				lastContact = thisContact;

			}

		}

		// end get sorted contacts

		Log.d("ExportContactsTask", "begin Access begin");

		// Every format's begin, per-contact and end calls run between beginAccess and endAccess.
		mUtil.beginAccess();
		Log.d("ExportContactsTask", "begin Access end");
		if (exportStyle == 1
				|| exportStyle == 2) {
			mUtil.exportExcelBegin(filePath, imageRootPath,
					properties, exportCount);
		} else if (exportStyle == 3) {
			mUtil.exportOutlookExcelBegin(filePath, exportCount);
		} else if (exportStyle == 4) {
			mUtil.exportGmailCSVBegin(filePath, exportCount, gmailProperties);
		} else if (exportStyle == 6) {
			mUtil.exportOutlookCSVBegin(filePath, exportCount, null);
		} else {
			mUtil.exportVCFBegin(filePath, exportCount);

		}

		Message showMessageMsg = new Message();
		showMessageMsg.what = 4;
		showMessageMsg.obj = mContext.getString(R.string.exporting_contacts);
		mHandler.sendMessage(showMessageMsg);
		if (mDialog != null) {

			mDialog.setMax(count);
			mDialog.setProgress(0);
			mDialog.setProgressNumberFormat("%1d/%2d");
		}

		ContactObject lastContact = null;
		ContactObject thisContact = null;
		// Uses the same comparisons as the counting pass. A contact is written only once the next
		// one proves distinct, so each written contact is the survivor of its run of contained
		// duplicates.
		for (int i = 0; i < count; i++) {

			if (mDialog != null) {
				mDialog.setProgress(i);
			}

			if (mStopProcess) {
				break;
			}

			if (exportMergeDuplicates) {

				thisContact = mUtil.getAContact(i);
				if (lastContact == null) {
					// The first contact is held back because it may still be absorbed by the one
					// after it.
					lastContact = thisContact;
					continue;
				}

				if (mUtil.contactAContainsB(lastContact, thisContact)) {
					// thisContact is discarded
					continue;
				} else if (mUtil.contactAContainsB(thisContact, lastContact)) {
					// lastContact is discarded
					// DONT write it

					lastContact = thisContact;
					continue;
				}

				if (exportStyle == 1
						|| exportStyle == 2) {
					mUtil.exportAContact(lastContact);
				} else if (exportStyle == 3) {
					mUtil.exportOutlookExcelAContact(lastContact);
				} else if (exportStyle == 4) {
					mUtil.exportGmailCSVAContact(lastContact);
				} else if (exportStyle == 6) {
					mUtil.exportOutlookCSVAContact(lastContact);
				} else {
					mUtil.exportVCFAContact(lastContact);
				}
				lastContact = thisContact;

			} else {
				if (exportStyle == 1
						|| exportStyle == 2) {
					// Without merging, contacts are exported directly by loop index.
					mUtil.exportAContact(i);
				} else if (exportStyle == 3) {
					mUtil.exportOutlookExcelAContact(i);
				} else if (exportStyle == 4) {
					mUtil.exportGmailCSVAContact(i);
				} else if (exportStyle == 6) {
					mUtil.exportOutlookCSVAContact(i);
				} else {
					mUtil.exportVCFAContact(i);
				}

			}
			if (mStopProcess) {
				break;
			}

		}

		// The contact still held back when the loop ends has no successor to compare with, so it
		// is written here.
		if (exportMergeDuplicates && lastContact != null) {

			if (exportStyle == 1
					|| exportStyle == 2) {
				mUtil.exportAContact(lastContact);
			} else if (exportStyle == 3) {
				mUtil.exportOutlookExcelAContact(lastContact);
			} else if (exportStyle == 4) {
				mUtil.exportGmailCSVAContact(lastContact);
			} else if (exportStyle == 6) {
				mUtil.exportOutlookCSVAContact(lastContact);
			} else {
				mUtil.exportVCFAContact(lastContact);
			}

		}

		// The end call runs even after a cancellation breaks the loop, so the file is finalized
		// before the stop check below returns.
		if (exportStyle == 1
				|| exportStyle == 2) {
			mUtil.exportExcelEnd();
		} else if (exportStyle == 3) {
			mUtil.exportOutlookExcelEnd();
		} else if (exportStyle == 4) {
			mUtil.exportGmailCSVEnd();
		} else if (exportStyle == 6) {
			mUtil.exportOutlookCSVEnd();
		} else {
			mUtil.exportVCFEnd();

		}

		Log.d("ExportContactsTask", "end Access begin");
		mUtil.endAccess();
		Log.d("ExportContactsTask", "end Access end");

		// end create contacts file

		if (mStopProcess) {
			if (mDialog != null)
				mDialog.dismiss();
			return null;
		}

		// begin phase five createzip

		boolean zipped = false;
		boolean pwdProtected = AppSharedPrefs.getPasswordProtected(mContext);

		String zipPath = (new File(dir, "contacts.zip")).getPath();
		// A zip is built for Mixed/Separated or whenever a password is set. The password is
		// applied only if it is non-blank after trimming.
		if (exportStyle == 1
				|| exportStyle == 2
				|| pwdProtected) {

			ZipCompressEncrypt zipFile = new ZipCompressEncrypt();

			zipFile.createZipFile(zipPath);

			if (pwdProtected) {
				String pwd = AppSharedPrefs.getProtectedPasswordValue(mContext);
				if (pwd != null && pwd.trim().length() > 0) {
					zipFile.setPassword(pwd);
				}

			}

			zipFile.addFileToZip(filePath, contactFileName, null);
			File imageList = new File(imageRootPath);

			if (imageList.listFiles() != null) {

				File[] files = imageList.listFiles();
				for (File f : files) {
					String pathName = f.getName();
					// Skips names starting with "." or "LOST", and subdirectories.
					if (!pathName.startsWith(".") && !pathName.startsWith("LOST")
							&& !f.isDirectory()) {

						zipFile.addFileToZip(f.getPath(), pathName, "images/");
						// zipped turns true only when at least one image is added. A Mixed export
						// with no images and no password therefore builds the zip but then renames
						// the plain file.
						zipped = true;

					}
				}
			}
			zipFile.closeZipFile();
		}

		// begin phase six move file
		String extraName = AppSharedPrefs.getFileNamePrefix(mContext);

		// A non-blank prefix is trimmed and joined with "_". A blank or missing prefix adds
		// nothing.
		if (extraName == null || extraName.trim().length() == 0) {
			extraName = "";
		} else {
			extraName = extraName.trim() + "_";
		}

		String fileName = "";
		// Names follow prefix + style tag + "_" + a six-digit yyMMdd date. Both Outlook styles
		// share the "Outlook_" tag.
		if (mPropertyStyle.equalsIgnoreCase("Mixed")) {

			fileName = extraName + "Mixed_"
					+ new SimpleDateFormat("yyMMdd").format(new Date());
		} else if (mPropertyStyle.equalsIgnoreCase("Backup")) {
			fileName = extraName + "Backup_"
					+ new SimpleDateFormat("yyMMdd").format(new Date());
		} else if (mPropertyStyle.equalsIgnoreCase("Separated")) {

			fileName = extraName + "Seped_"
					+ new SimpleDateFormat("yyMMdd").format(new Date());

		} else if (mPropertyStyle.equalsIgnoreCase("Outlook")
				|| mPropertyStyle.equalsIgnoreCase("Outlook.com")) {
			fileName = extraName + "Outlook_"
					+ new SimpleDateFormat("yyMMdd").format(new Date());

		} else if (mPropertyStyle.equalsIgnoreCase("Gmail")) {
			fileName = extraName + "Gmail_"
					+ new SimpleDateFormat("yyMMdd").format(new Date());

		} else {
			fileName = extraName + "VCF_"
					+ new SimpleDateFormat("yyMMdd").format(new Date());

		}

		// The extension follows what is actually renamed below: .zip for the archive, otherwise
		// the format's own extension.
		if (zipped || pwdProtected) {
			fileName += ".zip";
		} else {

			if (mPropertyStyle.equalsIgnoreCase("Gmail")
					|| mPropertyStyle.equalsIgnoreCase("Outlook.com")) {
				fileName += ".csv";
			} else if (mPropertyStyle.equalsIgnoreCase("VCF")) {
				fileName += ".vcf";
			} else {
				fileName += ".xls";
			}
		}

		// When external storage is writable, the name is made unique against the chosen export
		// folder, or the storage root if that folder is not a directory.
		if (CommonUtil.isExternalStorageAvailable()
				&& !CommonUtil.isExternalStorageReadOnly()) {
			// write to external storage
			String SDPath = AppSharedPrefs.getDefaultExportFolder(mContext);
			File sdFile = new File(SDPath);

			if (sdFile.isDirectory()) {
				// write to default directory

				fileName = CommonUtil.ununsedFileNameInPath(fileName, sdFile);

			} else {
				// write to root directory

				fileName = CommonUtil.ununsedFileNameInPath(fileName,
						Environment.getExternalStorageDirectory());

			}

		}

		// The result stays in the cache directory under the new name. Any file already at that
		// path is deleted so the rename can take its place.
		String resultPath = dir + "/" + fileName;
		File resultFile = new File(resultPath);
		resultFile.delete();

		if (zipped || pwdProtected) {

			(new File(zipPath)).renameTo(resultFile);

		} else {
			if (mPropertyStyle.equalsIgnoreCase("Gmail")
					|| mPropertyStyle.equalsIgnoreCase("Outlook.com")) {

				(new File(filePath)).renameTo(resultFile);

			} else {
				(new File(filePath)).renameTo(resultFile);

			}

		}

		// The completion message carries the cache path of the renamed file.
		Message completeMsg = new Message();
		completeMsg.what = 3;
		completeMsg.obj = resultPath;
		mHandler.sendMessage(completeMsg);

		if (mDialog != null)
			mDialog.dismiss();

		return null;
	}

	/**
	 * Shows msg as a long toast using the application context.
	 */
	private void showToast(String msg) {

		Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);

		toast.show();

	}

}
