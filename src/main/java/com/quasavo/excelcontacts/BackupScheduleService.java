/*
 * Runs one scheduled contacts backup per start request and chains the next one. onStartCommand
 * loads the task named by the "taskid" extra, marks it in progress, books a follow-up task through
 * AlarmManager, and starts an export whose result comes back to mHandler. On success the handler
 * starts SaveThread, which copies the file to a device folder and uploads it to up to three cloud
 * stores, pruning older backups, then posts HANDLER_SAVE_END so backupEnd records status, error
 * text and log. mTaskId, mErrorMessage, mLogs and the export path are shared between the handler,
 * SaveThread and backupEnd. The wake lock taken at start is released on the early returns, in
 * backupEnd and in onDestroy.
 */
package com.quasavo.excelcontacts;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BackupScheduleService extends Service {

	public static final String TAG = "BackupScheduleService";
	/**
	 * Posted by SaveThread once every destination has been tried, so that backupEnd runs on the
	 * handler's thread rather than the worker thread.
	 */
	public static final int HANDLER_SAVE_END = 101;

	private long mTaskId;
	private ScheduleObject mTask;
	private Context mContext;
	private long mExportFileLength;
	private String mExportFileName;
	private String mExportFilePath;
	private String mFileNamePrefix;
	/**
	 * Null after a successful export; SaveThread resets it to "" and appends one line per failed
	 * destination, and backupEnd treats null or empty as success.
	 */
	private String mErrorMessage;
	/**
	 * Created lazily by addLog, reset to null at each start, and joined by logToString into the
	 * task description.
	 */
	private ArrayList<String> mLogs;

	/**
	 * Built without a Looper argument, so it binds to the thread that constructs the service and
	 * handleMessage runs there.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_SAVE_END:
				backupEnd();
				break;
			case 3:  // export finished
				mExportFilePath = new String((String) msg.obj);
				AppSharedPrefs.setExportFilePath(BackupScheduleService.this, mExportFilePath);
				// The last path segment becomes the file name, e.g. "/a/b/c.xlsx" splits into "",
				// "a", "b", "c.xlsx" and gives "c.xlsx".
				String[] parts = mExportFilePath.split("[/]");
				mExportFileName = parts[parts.length - 1];

				File f = new File(mExportFilePath);
				mExportFileLength = f.length();
				
				mErrorMessage = null;
				// save to sd card in background
				SaveThread thread = new SaveThread();
				thread.start();

				break;
			case 2:  // export failed
				// An export failure skips saving entirely; the failure text becomes the task's
				// error.
				mErrorMessage = (String) msg.obj;
				backupEnd();
				break;
			}
		}// handleMessage
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		WakeLocker.acquire(this);

		if (CommonUtil.forcedLanguage != null) CommonUtil.changeLanguage(this, CommonUtil.forcedLanguage);
		Log.e(TAG, "start onStart~~~");

		long taskId = intent.getLongExtra("taskid", -1);
		Log.e(TAG, "taskid="+taskId);

		// Fetch task
		mTaskId = taskId;
		AppDBHelper db = AppDBHelper.Shared(this);
		mTask = db.fetchTask(mTaskId);
		// A missing task only releases the wake lock; nothing is exported or rescheduled.
		if (mTask == null){
			WakeLocker.release();
			return Service.START_REDELIVER_INTENT;
		}

		// confirm backup is not started before
		if (mTask.mStatus != 0){
			WakeLocker.release();
			return Service.START_REDELIVER_INTENT;
		}

		mContext = this;
		// Status is set to 1 before scheduling and exporting, which is what the check above relies
		// on if the intent is redelivered.
		mTask.mStatus = 1;  // doing
		db.updateTaskStatus(mTask);
		sendRefreshBoardcast();

		// start next schedule
		startNextSchedule();

		// do backup
		mErrorMessage = null;
		mLogs = null;
		// Returns as soon as the export is queued; completion arrives later through mHandler.
		backupContacts();

		return Service.START_REDELIVER_INTENT;
	}

	@Override
	@SuppressWarnings("UnnecessaryReturnStatement")
	public void onDestroy(){
		Log.e(TAG, "start onDestroy~~~");
		WakeLocker.release();
		super.onDestroy();
		return;
	}

	public boolean isLite(){
		return CommonUtil.isLite(this);
	}
	public void sendRefreshBoardcast(){
		// Send boardcast
		Intent intent=new Intent();
		intent.setAction("ExcelContactsBackupTask_Status");
		// Ordered broadcast with no permission and no result receiver, used only to tell listening
		// screens to reload task status.
		sendOrderedBroadcast(intent, null,null, null, Activity.RESULT_OK, null, null);
		return;
	}


	public void backupEnd(){
		AppDBHelper db = AppDBHelper.Shared(this);

		if (mErrorMessage != null){
			Log.d(TAG , "backupSMS " + mErrorMessage);
		}

		// Re-fetched because SaveThread wrote description and error updates to the database; if
		// the task was deleted meanwhile, only the wake lock is released.
		mTask = db.fetchTask(mTaskId);
		if (mTask == null){
			WakeLocker.release();
			return ;
		}

		mTask.mErrorMessage = mErrorMessage;

		mTask.mDescription = logToString();
		// Status 2 is set whether or not any destination failed; failures show only through
		// mErrorMessage.
		mTask.mStatus = 2;  // done
		db.updateTaskStatus(mTask);
		Log.d(TAG , "backup done.");
		sendRefreshBoardcast();

		// The success notification needs null or empty, and SaveThread leaves "" when no
		// destination reported an error.
		if (mErrorMessage == null || mErrorMessage.length() == 0){

			String text = getString(R.string.backup_success);
			AppUtil.toastOnStatusBar(getApplicationContext(), getString(R.string.succeed_save_backups), text);
		}

		WakeLocker.release();

		return;
	}

	public void startNextSchedule(){
		AppDBHelper db = AppDBHelper.Shared(this);
		// create next schedule object
		int n = 0;
		int frequency = AppSharedPrefs.getBackupFrequency(this);
		int days = AppSharedPrefs.getBackupInterval(this);
		// The stored interval is zero-based: with interval 2, frequency 0 gives n = 3 days and any
		// other frequency gives 3 * 7 = 21 days.
		if (frequency == 0){
			n = (days+1);
		}else{
			days ++;
			n = days*7;   // in weeks
		}
		ScheduleObject task = new ScheduleObject();
		task.mTaskName = mTask.mTaskName;
		task.mStatus = 0;   // created
		task.mErrorMessage = null;
		task.mDescription = null;
		task.mModified = new Date();
		int startTime = AppSharedPrefs.getBackupStartAt(this);
		// Start time is stored as hour*100+minute; only the hour is kept, so 1430 gives 14 and
		// minutes become 0.
		int hours = startTime/100;  // two digits
		Calendar c = Calendar.getInstance();
		// Only the hour and minute of mStartTime are read later, so the date fields here carry no
		// meaning.
		c.set(1970, 1, 1, hours, 0, 0);
		task.mStartTime = c.getTime();
		Date start = new Date();
		c = Calendar.getInstance();
		// Adds n days at least once; it repeats only while the result is still before the current
		// time.
		do{
			c.add(Calendar.HOUR, n*24); 
		}while(c.getTime().getTime() < start.getTime());
		task.mStartDate = c.getTime();

		// save task
		task.mTaskId = db.createTask(task);
		// A negative id means the task row was not created, so no alarm is set.
		if (task.mTaskId < 0) return ;

		// start in future
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		Intent newIntent = new Intent(this, com.quasavo.excelcontacts.BackupScheduleService.class);
		newIntent.putExtra("taskid", task.mTaskId);
		Log.d(TAG, "Created backup schedule, taskid = " + task.mTaskId);
		PendingIntent pendingIntent;
		// On API 31 and above a mutability flag is required; the task id as request code keeps
		// each task's PendingIntent distinct.
		if (Build.VERSION.SDK_INT >= 31)    //Build.VERSION_CODES.S
			pendingIntent = PendingIntent.getService(this, (int)task.mTaskId, newIntent, PendingIntent.FLAG_IMMUTABLE);
		else
			pendingIntent = PendingIntent.getService(this, (int)task.mTaskId, newIntent, 0);

		Calendar now = Calendar.getInstance();
		Calendar calSet = Calendar.getInstance();

		// Combines the calendar day of mStartDate with the hour of mStartTime; e.g. a date three
		// days ahead with start 1430 gives 14:00:00 on that day.
		calSet.set(task.mStartDate.getYear()+1900, task.mStartDate.getMonth(), task.mStartDate.getDate(),
				task.mStartTime.getHours(), task.mStartTime.getMinutes(), 0);

		long delay = calSet.getTimeInMillis() - now.getTimeInMillis();
		// Floored at one second so a moment already past still fires shortly after instead of
		// being scheduled in the past.
		if (delay < 1000) delay = 1000;
		now.setTimeInMillis(now.getTimeInMillis() + delay);
		Log.d(TAG, "Backup schedule will start at " + now.getTime());

		AlarmUtil.setAlarm(alarmManager, now, pendingIntent);
		sendRefreshBoardcast();

		return ;
	}

	public Boolean backupContacts(){
		Boolean onlyVisible = true;
		boolean backupAccountByAccount = false;
		ContactsUtil contactsUtil = new ContactsUtil();
		contactsUtil.setContext(BackupScheduleService.this);
		contactsUtil.setAccountAll(onlyVisible);
		// Exports visible contacts from index 1 to the count, so contactsCount equals maxIndex;
		// the returned true says nothing about the export outcome.
		int maxIndex = contactsUtil.getContactsCount();
		int minIndex = 1;
		contactsUtil.setFromIndex(minIndex);
		contactsUtil.setToIndex(maxIndex);
		int contactsCount = maxIndex - minIndex + 1;

		String fileFormat = AppSharedPrefs.getScheduledBackupFileFormat(this);
		/*
		 * Export contacts to xls file
		 */
		new ExportContactsTask(BackupScheduleService.this, fileFormat,
				contactsUtil, contactsCount, backupAccountByAccount, mHandler).execute();

		return true;
	}

	/**
	 * Each entry is prefixed with the default locale's date and time; null messages are dropped,
	 * though the list is still created.
	 */
	public void addLog(String msg){
		if (mLogs == null) mLogs = new ArrayList<String>();
		SimpleDateFormat formatter  = new SimpleDateFormat();
		Date today = new Date();  
		String dateAndTime =  formatter .format(today);
		if (msg != null) mLogs.add(dateAndTime + " " + msg);
		return;
	}
	/**
	 * Returns "" when nothing was logged, otherwise entries joined by newlines.
	 */
	public String logToString(){
		if (mLogs == null) return "";
		String result = "";
		for (String log : mLogs){
			if (result.length() > 0)
				result += "\n" + log;
			else
				result = log;
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means the service cannot be bound; it is driven only by start intents.
		return null;
	}

	/**
	 * Save generated file to SD card and cloud storage in background
	 *
	 */
	class SaveThread extends Thread{

		public SaveThread(){
			super();
		}

		@Override
		public void run() {
			// save generated file to sd card in background
			saveExportFile();
		}

		/**
		 * Reads the retention and destination preferences, computes the pruning cutoff, then tries
		 * the device folder and each enabled cloud in turn, collecting failures in mErrorMessage
		 * before posting HANDLER_SAVE_END.
		 */
		public void saveExportFile(){

			String prompt = null;
			String msg = "";
			int failTimes = 0;
			AppDBHelper db = AppDBHelper.Shared(BackupScheduleService.this);
			// If the task was deleted, nothing is saved and the end message is posted straight
			// away.
			if(db.fetchTask(mTaskId) == null){
				mHandler.sendEmptyMessage(HANDLER_SAVE_END);
				return ;
			}

			mFileNamePrefix = AppSharedPrefs.getScheduledBackupPrefix(BackupScheduleService.this);
			int keepBackups = AppSharedPrefs.getBackupKeepOldBackups(BackupScheduleService.this);
			Boolean toSdCard = AppSharedPrefs.getBackupSaveToSD(BackupScheduleService.this);
			int days = AppSharedPrefs.getBackupInterval(BackupScheduleService.this);
			int frequency = AppSharedPrefs.getBackupFrequency(BackupScheduleService.this);
			Calendar c = Calendar.getInstance();
			// keepBackups 0 keeps every old backup; c stays at the current time and the helpers
			// skip pruning.
			if (keepBackups == 0){
				;
			}else{
				int n = 0;
				if (frequency == 0){
					n = (days+1); 
				}else{
					days ++;
					n = days*7;   // in weeks
				}
				// Cutoff is (n*keepBackups+1) days back; a daily interval (n = 1) keeping 7 gives
				// 8 days, and backups dated before that day are deleted.
				c.add(Calendar.HOUR, (n*keepBackups+1)*-1*24);
				String suffix = new SimpleDateFormat("yyyyMMdd").format(c.getTime());
				Log.d(TAG , "Have to delete old backups, suffix = " + suffix);
			}

			// An empty string marks a run with no failures so far; each failure below appends a
			// line.
			mErrorMessage = "";

			ArrayList<File> files = new ArrayList<File>();
			files.add( new File(mExportFilePath) );

			// save to device pictures folder
			if (toSdCard){
				msg = saveToSD(files, keepBackups, c.getTime()); 
				// A device failure is written to the task right away so screens show it before the
				// uploads finish.
				if (msg  != null){
					prompt = getString(R.string.error_save_backups);
					AppUtil.toastOnStatusBar(getApplicationContext(), prompt, msg);
					addLog(msg);
					// back up fails
					if (mErrorMessage == null) mErrorMessage = "";
						if (mErrorMessage.length() > 0) mErrorMessage += "\n";
						mErrorMessage += msg;
						mTask.mErrorMessage = mErrorMessage;
						AppDBHelper.Shared(BackupScheduleService.this).updateTaskStatus(mTask);
						sendRefreshBoardcast();
				}
			}

			// do upload in background
			Boolean saveToDropbox = AppSharedPrefs.getBackupSaveToDropbox(BackupScheduleService.this);
			saveToDropbox = Boolean.valueOf(saveToDropbox);
			if (saveToDropbox){
				failTimes = 0;
				msg = null;
				// At most two attempts, five minutes apart; the current log is saved to the task
				// before each so progress is visible, and a deleted task ends the loop.
				while(true){            // retry on fail
					ScheduleObject task = db.fetchTask(mTaskId);
					if(task == null){
						break;
					}
					task.mDescription = logToString();
					db.updateTaskStatus(task);
					Log.d(TAG, "upload to Dropbox ");

					msg = uploadToCloud(1, files, 
							AppSharedPrefs.getDropboxDefaultFolder(BackupScheduleService.this), 
							keepBackups, c.getTime()); 
					if (msg == null){
						break;
					}

					prompt = getString(R.string.error_save_backups);
					AppUtil.toastOnStatusBar(getApplicationContext(), prompt, msg);
					addLog(msg);
					Log.d(TAG, "upload to Dropbox fails. " + msg);
					failTimes++;
					if(failTimes >= 2){
						break;
					}else{
						doSomeWork(300*1000);
					}
				}
				// Only the last attempt's message is added to the error text.
				if (msg  != null ){
					// back up fails
					if (mErrorMessage == null) mErrorMessage = "";
						if (mErrorMessage.length() > 0) mErrorMessage += "\n";
						mErrorMessage += msg;
				}
			}

			// do upload in background
			Boolean saveToGoogleDrive = AppSharedPrefs.getBackupSaveToGoogleDrive(BackupScheduleService.this);
			saveToGoogleDrive = Boolean.valueOf(saveToGoogleDrive);
			// Same two-attempt pattern as above; destinations run one after another, so their
			// waits add up.
			if (saveToGoogleDrive){
				failTimes = 0;
				msg = null;
				while(true){
					ScheduleObject task = db.fetchTask(mTaskId);
					if(task == null){
						break;
					}
					task.mDescription = logToString();
					db.updateTaskStatus(task);

					Log.d(TAG, "upload to " + "Google Drive" );
					msg = uploadToCloud(2, files, 
							AppSharedPrefs.getGoogleDriveDefaultFolder(BackupScheduleService.this), 
							keepBackups, c.getTime());
					if(msg == null){
						break;
					}else{
						prompt = getString(R.string.error_save_backups);
						AppUtil.toastOnStatusBar(getApplicationContext(), prompt, msg);
						addLog(msg);
						Log.d(TAG, "upload to " + "Google Drive" + " fails. " + msg);
						failTimes++;
						if(failTimes >= 2){
							break;
						}else{
							doSomeWork(300*1000);
						}
					}
				}
				if (msg  != null ){
					// back up fails
					if (mErrorMessage == null) mErrorMessage = "";
						if (mErrorMessage.length() > 0) mErrorMessage += "\n";
						mErrorMessage += msg;
				}
			}

			// do upload in background
			Boolean saveToBox = AppSharedPrefs.getBackupSaveToBox(BackupScheduleService.this);
			saveToBox = Boolean.valueOf(saveToBox);
			// Same pattern once more; whether or not it fails, control falls through to the end
			// message.
			if (saveToBox){
				failTimes = 0;
				msg = null;
				while(true){
					ScheduleObject task = db.fetchTask(mTaskId);
					if(task == null){
						break;
					}
					task.mDescription = logToString();
					db.updateTaskStatus(task);

					Log.d(TAG, "upload to " + "Box" );
					msg = uploadToCloud(4, files, 
							AppSharedPrefs.getBoxDefaultFolder(BackupScheduleService.this), 
							keepBackups, c.getTime());
					if(msg == null){
						break;
					}else{
						prompt = getString(R.string.error_save_backups);
						AppUtil.toastOnStatusBar(getApplicationContext(), prompt, msg);
						addLog(msg);
						Log.d(TAG, "upload to " + "Box" + " fails. " + msg);
						failTimes++;
						if(failTimes >= 2){
							break;
						}else{
							doSomeWork(300*1000);
						}
					}
				}
				if (msg  != null ){
					// back up fails
					if (mErrorMessage == null) mErrorMessage = "";
						if (mErrorMessage.length() > 0) mErrorMessage += "\n";
						mErrorMessage += msg;
				}
			}

			Message message = new Message();
			message.what = HANDLER_SAVE_END;
			mHandler.sendMessage(message);

		}// saveExportFile
		
		/**
		 * An interrupt is logged and swallowed, so the retry loop simply goes on early.
		 */
		private int doSomeWork(int millis){
			try{
				Thread.sleep( millis);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
			return 0;
		}

		private String saveToSD(ArrayList<File> files, int keepBackups, Date before){
			SimpleDateFormat formatter  = new SimpleDateFormat("yyyyMMdd");
			String suffix = formatter.format(before);
			int total = files.size();

			String folderPath = AppSharedPrefs.getDefaultExportFolder(BackupScheduleService.this);
			File dir = new File(folderPath);
			// When the configured folder is not a directory, external storage is used for both
			// pruning and saving.
			if (!dir.isDirectory()){
				dir = new File(CommonUtil.getExternalStoragePath(mContext));
			}

			if (keepBackups != 0){
				File[] files1 = dir.listFiles();
				if (files1 == null) files1 = new File[0];
				for(File f : files1){
					String name = f.getName();
					if (name.startsWith(".") || name.startsWith("LOST")) continue;
					if (f.isDirectory()) continue;
					if (!name.startsWith(mFileNamePrefix)) continue;
					// Needs room for the prefix, eight date digits and a four-character extension
					// before the substrings below are taken.
					if (name.length() < mFileNamePrefix.length()+8+4) continue;
					if (!(name.endsWith(".xlsx") || name.endsWith(".xls") || name.endsWith(".zip"))) continue;
					String fileSuffix;
					if (name.endsWith(".xlsx")){
						// For ".xlsx" the eight characters just before the extension are taken,
						// e.g. a 20-character name gives substring(7, 15); yyyyMMdd text sorts in
						// date order, so compareTo works as a date comparison.
						fileSuffix = name.substring(name.length() - 8 - 5, name.length() - 5);
					}else{
						fileSuffix = name.substring(name.length() - 8 - 4, name.length() - 4);
					}
					if (fileSuffix.compareTo(suffix) < 0){
						Log.d(TAG, "Delete old backup " + f.getAbsolutePath());
						f.delete();
					}
				}
			}

			String extName;
			String[] filePathSaved = new String[total];
			int index = 0;
			for(File f : files){
				String name = f.getName();
				String fileName = mFileNamePrefix;
				// Several files get "(i of n)" after the prefix, e.g. "(1 of 2)"; Locale.US keeps
				// the digits ASCII. A single file gets no counter.
				if (total != 1){
					fileName += String.format(Locale.US, "(%d of %d)", index+1, total);
				}
				// Uses today's date, so a second run on the same day targets the same name, which
				// is why the file is deleted before copying.
				fileName += "_" + formatter.format(new Date());
				// The source name's extension, dot included, is used as the extension.
				extName = name.endsWith(".xlsx") ? name.substring(name.length() - 5) : name.substring(name.length() - 4);
				fileName += extName;
				File outputFile = new File(dir, fileName);
				// delete old file
				outputFile.delete();
				CommonUtil.copyFile(f.getAbsolutePath(), outputFile.getAbsolutePath());
				filePathSaved[index] = outputFile.getAbsolutePath();
				addLog(String.format("Save backup to %s on your device.", outputFile.getAbsolutePath()));
				Log.d(TAG, "Save backup to SD " + outputFile.getAbsolutePath());
				index++;
			}

			return null;
		}

		/**
		 * Upload backup files to the cloud
		 * @return error message, or null on success
		 */
		private String uploadToCloud(int type, ArrayList<File> files, String uploadFolder, int keepBackups, Date before){

			SimpleDateFormat formatter  = new SimpleDateFormat("yyyyMMdd");
			String suffix = formatter.format(before);

			boolean shouldContinue = true;
			int total = files.size();
			// When upload is limited to Wi-Fi, shouldContinue starts false and only a suitable
			// connection sets it true.
			boolean onlyUpOnWifi = AppSharedPrefs.getBackupUploadOnWiFi(BackupScheduleService.this);
			if (onlyUpOnWifi){
				String ssid1 = AppSharedPrefs.getConnectToWiFiSSID1(BackupScheduleService.this);
				String ssid2 = AppSharedPrefs.getConnectToWiFiSSID2(BackupScheduleService.this);

				// Upload on Wifi connection
				int tries = 0 ;
				shouldContinue = false;
				while(true){
					ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
							networkInfo.isConnected()){

						WifiManager cManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

						String infoSsid = null;
						WifiInfo info = cManager.getConnectionInfo();
						if (info != null)   infoSsid = info.getSSID();

						// With both SSIDs empty, any connected Wi-Fi network is accepted.
						if (ssid1.length() == 0 && ssid2.length() == 0){
							Log.d(TAG, "WiFi connected");
							shouldContinue = true;
							break;
						}
						if (infoSsid!=null && infoSsid.length() > 0){
							Log.d(TAG, "WiFi ssid " + infoSsid);
							// The connection's SSID must equal a stored one exactly, case
							// included.
							if (infoSsid.compareTo(ssid1) == 0 || infoSsid.compareTo(ssid2) == 0) {
								shouldContinue = true;
								Log.d(TAG, "WiFi connected to " + infoSsid);
								break;
							}
						}
						// connected to another WiFi network
						shouldContinue = false;
						break;
					}else{
						// With no Wi-Fi connection it waits one minute once; a second miss gives
						// up.
						if(tries >= 1){
							shouldContinue = false;
							break;
						}else{
							tries++;
							Log.d(TAG, "WiFi disconnected, retry " + tries);
							doSomeWork(60*1000);
						}
					}
				}// while
			}// if onlyUpOnWifi

			// The caller counts this as a failed attempt, so it may wait again five minutes later.
			if (!shouldContinue){
				String msg =mContext.getString(R.string.backup_fail_wifi_disconnect);
				return msg;
			}

			CloudStorageHelper helper = CloudStorageHelper.getCloudStorageHelper(type, BackupScheduleService.this);
			// Both session setup and linking must return 0; otherwise the helper's last error
			// becomes the result.
			int ret = helper.initSession();
			if (ret != 0){
				return helper.mLastError;
			}
			ret = helper.link();
			if (ret != 0){
				return helper.mLastError;
			}

			// Uploads go to the path returned here, while listing for pruning and the log use the
			// folder name as given.
			String uploadFolderPath = helper.createFolder(uploadFolder);
			// delete old files
			if (keepBackups != 0 ){
				// Same name, length and date rule as on the device; each remote deletion is also
				// logged to the task.
				ArrayList<CloudStorageFile> files1 = helper.getFilesInFolder(uploadFolder);
				for(CloudStorageFile f :  files1){
					if (f.isDir) continue;
					String name = f.fileName;
					if (!name.startsWith(mFileNamePrefix)) continue;
					if (name.length() < mFileNamePrefix.length()+8+4) continue;
					if (!(name.endsWith(".xlsx") || name.endsWith(".xls") || name.endsWith(".zip"))) continue;
					String fileSuffix;
					if (name.endsWith(".xlsx")){
						fileSuffix = name.substring(name.length() - 8 - 5, name.length() - 5);
					}else{
						fileSuffix = name.substring(name.length() - 8 - 4, name.length() - 4);
					}
					if (fileSuffix.compareTo(suffix) < 0){
						Log.d(TAG, "delete old file " + f.fileName + " from " + helper.cloudName());
						helper.deleteFile(f.fileId);
						addLog(String.format("Delete %s on %s.", f.fileName, helper.cloudName()));
					}
				}
			}
			int index = 0;
			String extName;
			for(File f : files){
				String fileName = f.getName();
				String baseName = mFileNamePrefix;
				if (total != 1){
					baseName += String.format(Locale.US, "(%d of %d)", index+1, total);
				}
				baseName += "_" + formatter.format(new Date());
				extName = fileName.endsWith(".xlsx") ? fileName.substring(fileName.length() - 5) : fileName.substring(fileName.length() - 4);
				baseName += extName;
				// The first failing upload returns its error, and later files are not tried.
				ret = helper.uploadFile(f, baseName,uploadFolderPath);
				if (ret != 0){
					return helper.getLastError();
				}
				Log.d(TAG, "Upload backup to " + helper.cloudName() + " " + uploadFolder + "/" + baseName );
				addLog(String.format("Upload backup to %s on %s.", 
						helper.realFolderPath(uploadFolder) + baseName, helper.cloudName()));
				index++;
			}

			return null;
		}

	}// SaveThread

}
