/*
 * Keeps the export options for one contact container in LiveData, rebuilds a list of SettingItem
 * rows from them for the screen, writes the contacts to a VCF or Excel file on a background
 * executor, and can upload that file to Dropbox, Box or Google Drive. loadExportOptions must run
 * first: it fills every option, and the getters and loadData unbox those values. Each change
 * method stores one option and then calls loadData, so the row list always matches the options.
 * exportToFile posts mExportedFilePath, which the upload needs. If the service is not linked,
 * authentication starts, and the screen reports its end through endAuthenticationOnResume or
 * endAuthenticationOnActivityResult, which lead back to startUploadToCloud.
 */
package com.quasavo.sacontacts.ui.contactexport;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.AppArrays;
import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.cloudstorage.CloudBoxHelper;
import com.quasavo.sacontacts.cloudstorage.CloudDropboxHelper;
import com.quasavo.sacontacts.cloudstorage.CloudGoogleDriveHelper;
import com.quasavo.sacontacts.cloudstorage.CloudStorageEndAuthListener;
import com.quasavo.sacontacts.cloudstorage.CloudStorageHelper;
import com.quasavo.sacontacts.cloudstorage.CloudStorageProgressListener;
import com.quasavo.sacontacts.csdk.SACDateFormatter;
import com.quasavo.sacontacts.csdk.SACError;
import com.quasavo.sacontacts.csdk.SACExportToExcelTask;
import com.quasavo.sacontacts.csdk.SACExportToVCFTask;
import com.quasavo.sacontacts.csdk.SACLanguage;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SettingItem;
import com.quasavo.sacontacts.utils.DateUtil;
import com.quasavo.sacontacts.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Uses isProcessing, mExecutorService, setError and the progress setters inherited from
 * BaseViewModel.
 */
public class ExportMainViewModel extends BaseViewModel {
    /**
     * Row ids are stored in each SettingItem so the screen can tell which option a row edits. They
     * are ids, not list positions, because the timestamp-format and folder rows come and go.
     */
    public static final int MAINITEM_EXPORT_FILE_NAME = 1;
    public static final int MAINITEM_EXPORT_FILE_TYPE = 2;
    public static final int MAINITEM_PHOTOS_IN_EXCEL = 3;
    public static final int MAINITEM_APPEND_TIMESTAMP = 4;
    public static final int MAINITEM_TIMESTAMP_FORMAT = 5;
    public static final int MAINITEM_SELECT_CONTACTS = 6;
    public static final int MAINITEM_SELECT_LANGUAGE = 7;
    public static final int MAINITEM_DATE_FORMAT = 8;
    public static final int MAINITEM_EXPORT_TO = 9;
    public static final int MAINITEM_EXPORT_TO_FOLDER = 10;

    private final MutableLiveData<List<SettingItem>> mSectionList = new MutableLiveData<>();

    /**
     * Wraps the native container handle given to loadExportOptions, and both exporters read their
     * contacts from it.
     */
    private MutableLiveData<SACSourceContainer> mSourceContainer = new MutableLiveData<>();

    private MutableLiveData<String> mFilename = new MutableLiveData<>();
    private MutableLiveData<Integer> mFiletype = new MutableLiveData<>();
    private MutableLiveData<Boolean> mPhotoInExcel = new MutableLiveData<>();
    private MutableLiveData<Boolean> mAppendTimestamp = new MutableLiveData<>();
    /**
     * The index fields select entries from AppArrays lists, and all of them start at 0 in
     * loadExportOptions.
     */
    private MutableLiveData<Integer> mTimestampFormatIndex = new MutableLiveData<> ();
    private MutableLiveData<Integer> mLanguageIndex = new MutableLiveData<>();
    private MutableLiveData<Integer> mDateFormatterIndex = new MutableLiveData<> ();
    private MutableLiveData<Integer> mExportToIndex = new MutableLiveData<> ();
    /**
     * Remote folder for the chosen cloud service; when it is null, loadData leaves out the folder
     * row.
     */
    private MutableLiveData<String> mExportToFolder = new MutableLiveData<> ();

    /**
     * Set only by a successful exportToFile; startUploadToCloud builds the upload File from it.
     */
    private MutableLiveData<String> mExportedFilePath = new MutableLiveData<>();
    private MutableLiveData<Boolean> mUploadToCloudSuccess = new MutableLiveData<>();

    /**
     * Set by uploadToCloud and reused by the authentication callbacks and startUploadToCloud, so
     * those must only run after uploadToCloud.
     */
    private CloudStorageHelper mCloudHelper;
    private int mCloudType;
    /**
     * Becomes true once uploadToCloud starts authentication; endAuthenticationOnResume does
     * nothing while it is false.
     */
    private boolean mCloudAuthenticating = false;

    public ExportMainViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);

    }

    /**
     * Resets every option to its default: the filename comes from the source title, all indexes
     * are 0, the flags are off and there is no folder. It then marks all contacts selected and
     * rebuilds the rows. It uses setValue, so it must run on the main thread.
     */
    public void loadExportOptions(long containerHandle) {
        SACSourceContainer container = new SACSourceContainer(containerHandle);
        container.setWeakReference(true);

        mSourceContainer.setValue(container);
        mFilename.setValue(container.source().title());
        mFiletype.setValue(0);
        mPhotoInExcel.setValue(false);
        mAppendTimestamp.setValue(false);
        mTimestampFormatIndex.setValue(0);
        mDateFormatterIndex.setValue(0);
        mLanguageIndex.setValue(0);
        mExportToIndex.setValue(0);
        mExportToFolder.setValue(null);

        container.setAllContactsSelected(true);

        loadData();
    }

    public LiveData<SACSourceContainer> getSourceContainer() {
        return mSourceContainer;
    }

    public LiveData<List<SettingItem>> getSectionList() {
        return mSectionList;
    }

    public LiveData<String> getExportedFilePath() {
        return mExportedFilePath;
    }

    public LiveData<Boolean> getUploadToCloudSuccess() {
        return mUploadToCloudSuccess;
    }

    /**
     * Rebuilds the whole row list from the current options and publishes it with setValue, so it
     * must run on the main thread. With no container loaded it leaves the list unchanged.
     */
    public void loadData() {
        SACSourceContainer container = mSourceContainer.getValue();
        if (container == null) {
            return;
        }

        // Section headers use the one-argument SettingItem constructor; option rows carry a
        // MAINITEM id, a label and the current value text.
        List<SettingItem> settings = new ArrayList<>();
        /**
         * file options
         */
        settings.add(new SettingItem(SAContactsApplication.sContext.getString(R.string.file_options)));
        settings.add(new SettingItem(MAINITEM_EXPORT_FILE_NAME, SAContactsApplication.sContext.getString(R.string.filename), mFilename.getValue(), true));
        settings.add(new SettingItem(MAINITEM_EXPORT_FILE_TYPE, SAContactsApplication.sContext.getString(R.string.file_type), AppArrays.getFileTypeString(SAContactsApplication.sContext, mFiletype.getValue()), true));
        settings.add(new SettingItem(MAINITEM_PHOTOS_IN_EXCEL, SAContactsApplication.sContext.getString(R.string.photos_in_excel), mPhotoInExcel.getValue()));
        settings.add(new SettingItem(MAINITEM_APPEND_TIMESTAMP, SAContactsApplication.sContext.getString(R.string.append_timestamp_to_filename), mAppendTimestamp.getValue()));
        // The timestamp format row exists only while appending is on. For example, turning
        // appending off drops that row and shifts every later row up by one.
        if (mAppendTimestamp.getValue()) {
            settings.add(new SettingItem(MAINITEM_TIMESTAMP_FORMAT, SAContactsApplication.sContext.getString(R.string.timestamp_format), AppArrays.getTimestampFormat(SAContactsApplication.sContext, mTimestampFormatIndex.getValue()), true));
        }
        // The contacts row always shows the fixed text "All", which matches
        // setAllContactsSelected(true) in loadExportOptions.
        settings.add(new SettingItem(MAINITEM_SELECT_CONTACTS, SAContactsApplication.sContext.getString(R.string.contacts), "All", false));
        settings.add(new SettingItem(MAINITEM_SELECT_LANGUAGE, SAContactsApplication.sContext.getString(R.string.language), AppArrays.getLanguageString(mLanguageIndex.getValue()), true));
        settings.add(new SettingItem(MAINITEM_DATE_FORMAT, SAContactsApplication.sContext.getString(R.string.date_format), AppArrays.getDateFormatterString(mDateFormatterIndex.getValue()), true));

        /**
         * export options
         */
        settings.add(new SettingItem(SAContactsApplication.sContext.getString(R.string.export_options)));

        int exportToIndex = mExportToIndex.getValue();
        settings.add(new SettingItem(MAINITEM_EXPORT_TO, SAContactsApplication.sContext.getString(R.string.export_to), AppArrays.getExportToString(SAContactsApplication.sContext, exportToIndex), true));

        // A folder row is added only when a folder is stored; changeExportToIndex sets the folder
        // to null for index 0 or any index outside 1 to 3.
        String exportToFolder = mExportToFolder.getValue();
        if (exportToFolder != null) {
            String exportToFolderDesc = "";

            // export target index: 1 = Dropbox, 2 = Box, 3 = Google Drive
            CloudStorageHelper cloudHelper;
            // A helper is built here only to turn the stored folder into display text through
            // realFolderPath, and it is not kept. Any other index leaves the text empty.
            if (exportToIndex == 3) {
                cloudHelper = new CloudGoogleDriveHelper(SAContactsApplication.sContext);
            } else if (exportToIndex == 1) {
                cloudHelper = new CloudDropboxHelper(SAContactsApplication.sContext);
            } else if (exportToIndex == 2) {
                cloudHelper = new CloudBoxHelper(SAContactsApplication.sContext);
            } else {
                cloudHelper = null;
            }
            if (cloudHelper != null) {
                exportToFolderDesc = cloudHelper.realFolderPath(exportToFolder);
            }

            settings.add(new SettingItem(MAINITEM_EXPORT_TO_FOLDER, SAContactsApplication.sContext.getString(R.string.folder), exportToFolderDesc, true));
        }

        mSectionList.setValue(settings);
    }

    /**
     * Only one export can run at a time, guarded by isProcessing. The work runs on the executor,
     * so results come back through postValue.
     */
    public void exportToFile() {
        // Returns early while isProcessing is true, so export requests made during a running
        // export are ignored. A null value counts as idle.
        if (isProcessing.getValue() != null && isProcessing.getValue()) {
            return;
        }
        isProcessing.postValue(true);

        mExecutorService.execute(() -> {
            // The temp folder is created if it is missing and emptied before each run, so it holds
            // only the newest export's files.
            String exportDir = Globals.getCacheRootPath() + "/export_tmp/";
            File tmpExportDir = new File(exportDir);
            tmpExportDir.mkdirs();
            FileUtil.clearDir(tmpExportDir);

            // Example: filename "Work" with appending on becomes "Work-" followed by the current
            // time in the chosen timestamp format.
            String filename = mFilename.getValue();
            if (mAppendTimestamp.getValue()) {
                filename += String.format("-%s", DateUtil.format(new Date(), AppArrays.getTimestampFormat(SAContactsApplication.sContext, mTimestampFormatIndex.getValue())));
            }

            // file type: 1 = xlsx, 2 = vcf, otherwise xls
            if (mFiletype.getValue() == 2) {
                SACExportToVCFTask exporter = new SACExportToVCFTask(tmpExportDir.getAbsolutePath(), filename);
                // A nonzero return means the task did not start. The code then falls through to
                // the final isProcessing reset, posts no path and sets no error.
                int ret = exporter.exportFromContainer(mSourceContainer.getValue());
                if (ret == 0) {
                    // Polls every 200 ms until the task stops running. The total and progress
                    // values are read but discarded, and any exception, including an interrupt
                    // during sleep, is ignored, so polling continues.
                    do {
                        try {
                            Thread.sleep(200);
                            exporter.getTotal();
                            exporter.getProgress();
                        } catch (Exception ex) {
                        }
                    } while (exporter.running());

                    // A nonzero result resets isProcessing, reports the task's error if it has
                    // one, and returns without posting a path.
                    int result = exporter.waitTillFinish();
                    if (result != 0) {
                        isProcessing.postValue(false);
                        SACError error = exporter.error();
                        if (error != null) {
                            setError(error.localizedMessage());
                        }
                        return;
                    }
                    mExportedFilePath.postValue(exporter.exportedFilePath());
                }
            } else {
                // File type 1 passes format flag 1; file type 0 or any other value passes 0.
                boolean isXLSX = mFiletype.getValue() == 1;

                SACLanguage language = AppArrays.getLanguage(mLanguageIndex.getValue());
                // An index with no matching language leaves the locale as an empty string.
                String locale = "";
                if (language != null) {
                    locale = language.languageCode();
                }

                SACDateFormatter dateFormat = AppArrays.getDateFormatter(mDateFormatterIndex.getValue());
                SACExportToExcelTask exporter = new SACExportToExcelTask(tmpExportDir.getAbsolutePath(), filename, locale, dateFormat, isXLSX ? 1 : 0, mPhotoInExcel.getValue());
                // From here the Excel task follows the same start, poll, wait and error steps as
                // the VCF branch.
                int ret = exporter.exportFromContainer(mSourceContainer.getValue());
                if (ret == 0) {
                    do {
                        try {
                            Thread.sleep(200);
                            exporter.getTotal();
                            exporter.getProgress();
                        } catch (Exception ex) {
                        }
                    } while (exporter.running());

                    int result = exporter.waitTillFinish();
                    if (result != 0) {
                        isProcessing.postValue(false);
                        SACError error = exporter.error();
                        if (error != null) {
                            setError(error.localizedMessage());
                        }
                        return;
                    }
                    mExportedFilePath.postValue(exporter.exportedFilePath());
                }
            }
            // Reached after a successful export, or when the task failed to start.
            isProcessing.postValue(false);
        });
    }

    /**
     * Each get method unboxes the stored value. Each change method stores the new value and calls
     * loadData to refresh the rows, so changes belong on the main thread.
     */
    public String getFilename() {
        return mFilename.getValue();
    }
    public void changeFilename(String filename) {
        mFilename.setValue(filename);
        loadData();
    }

    public int getFiletype() {
        return mFiletype.getValue();
    }
    public void changeFiletype(int filetype) {
        mFiletype.setValue(filetype);
        loadData();
    }

    public boolean getPhotoInExcel() {
        return mPhotoInExcel.getValue();
    }
    public void changePhotoInExcel(boolean use) {
        mPhotoInExcel.setValue(use);
        loadData();
    }

    public boolean getAppendTimestamp() {
        return mAppendTimestamp.getValue();
    }
    public void changeAppendTimestamp(boolean append) {
        mAppendTimestamp.setValue(append);
        loadData();
    }

    public int getTimestampFormatIndex() {
        return mTimestampFormatIndex.getValue();
    }
    public void changeTimestampFormatIndex(int index) {
        mTimestampFormatIndex.setValue(index);
        loadData();
    }

    public int getDateFormatterIndex() {
        return mDateFormatterIndex.getValue();
    }
    public void changeDateFormatterIndex(int index) {
        mDateFormatterIndex.setValue(index);
        loadData();
    }

    public int getLanguageIndex() {
        return mLanguageIndex.getValue();
    }
    public void changeLanguageIndex(int index) {
        mLanguageIndex.setValue(index);
        loadData();
    }

    public int getExportToIndex() {
        return mExportToIndex.getValue();
    }
    /**
     * Switching service restores that service's last export folder from Prefs, and index 0 or any
     * other index clears the folder. For example, choosing Box (2) shows the folder saved by the
     * last changeExportToFolder made while Box was selected.
     */
    public void changeExportToIndex(int index) {
        mExportToIndex.setValue(index);
        String folder = null;
        if (mExportToIndex.getValue() == 1) {
            folder = Prefs.getDropboxLastExportFolder(SAContactsApplication.sContext);
        } else if (mExportToIndex.getValue() == 2) {
            folder = Prefs.getBoxLastExportFolder(SAContactsApplication.sContext);
        } else if (mExportToIndex.getValue() == 3) {
            folder = Prefs.getGoogleDriveLastExportFolder(SAContactsApplication.sContext);
        }
        mExportToFolder.setValue(folder);
        loadData();
    }

    public String getExportToFolder() {
        return mExportToFolder.getValue();
    }
    /**
     * Saves the folder under the currently selected service, so a later changeExportToIndex back
     * to that service restores it. With no service selected, the folder is only kept in memory.
     */
    public void changeExportToFolder(String folder) {
        mExportToFolder.setValue(folder);

        if (mExportToIndex.getValue() == 1) {
            Prefs.setDropboxLastExportFolder(SAContactsApplication.sContext, folder);
        } else if (mExportToIndex.getValue() == 2) {
            Prefs.setBoxLastExportFolder(SAContactsApplication.sContext, folder);
        } else if (mExportToIndex.getValue() == 3) {
            Prefs.setGoogleDriveLastExportFolder(SAContactsApplication.sContext, folder);
        }
        loadData();
    }

    /**
     * Remembers the helper for the callbacks. It starts the upload at once if initSession finds
     * the account linked, and begins authentication otherwise. It needs a finished export because
     * startUploadToCloud reads mExportedFilePath.
     */
    public void uploadToCloud(CloudStorageHelper cloudHelper) {
        mCloudType = cloudHelper.cloudType();
        mCloudHelper = cloudHelper;

        String exportedFilePath = mExportedFilePath.getValue();
        if (exportedFilePath != null && exportedFilePath.isEmpty()) {

        }

        // Only helpers that ask for it get a listener, which routes the end of authentication to
        // onEndAuthentication.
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
            startUploadToCloud();
        } else {
            mCloudAuthenticating = true;
            mCloudHelper.startAuthentication();
        }
    }

    /**
     * Serves helpers that finish authentication when the screen resumes. Returns true, and
     * continues the upload, only if uploadToCloud started authentication and the helper reports it
     * complete.
     */
    public boolean endAuthenticationOnResume() {
        if (mCloudHelper != null && mCloudAuthenticating) {
            boolean ret = mCloudHelper.endAuthenticationOnResume();
            if (ret) {
                onEndAuthentication();
                return true;
            }
        }
        return false;
    }

    /**
     * Serves helpers that finish through an activity result. Unlike the resume path, it does not
     * check mCloudAuthenticating, only that a helper was set.
     */
    public boolean endAuthenticationOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCloudHelper != null) {
            boolean ret = mCloudHelper.endAuthenticationOnActivityResult(requestCode, resultCode, data);
            if (ret) {
                onEndAuthentication();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the executor and reads the account name and the last error code. On 0 it saves the
     * name for the matching service and posts startUploadToCloud to the main looper.
     * ERROR_UNLINK_ACCOUNT is dropped silently, and any other code is reported through setError.
     */
    protected void onEndAuthentication() {
        mExecutorService.execute(() -> {
            String devAccountName = mCloudHelper.getAccountName(true);
            int errorCode = mCloudHelper.getLastErrorCode();
            if (errorCode == 0) {
                /**
                 * save account name
                 */
                switch (mCloudHelper.cloudType()) {
                    case CloudStorageHelper.CLOUD_GOOGLEDRIVE:
                        Prefs.setGoogleDriveAccountName(SAContactsApplication.sContext, devAccountName);
                        break;
                    case CloudStorageHelper.CLOUD_DROPBOX:
                        Prefs.setDropboxAccountName(SAContactsApplication.sContext, devAccountName);
                        break;
                    case CloudStorageHelper.CLOUD_BOX:
                        Prefs.setBoxAccountName(SAContactsApplication.sContext, devAccountName);
                        break;
                }

                new Handler(Looper.getMainLooper()).post(() -> {
                    startUploadToCloud();
                });
            } else if (errorCode != CloudStorageHelper.ERROR_UNLINK_ACCOUNT) {
                setError(mCloudHelper.getLastError());
            }
        });
    }

    /**
     * Resets the success flag and shows "uploading" progress at 0. Then, on the executor, it
     * creates or finds the remote folder and uploads the exported file. The listener maps the
     * ratio to a percent: for example, 0.456 rounds to 46.
     */
    public void startUploadToCloud() {
        mUploadToCloudSuccess.postValue(false);

        mCloudHelper.setUploadProgressListener(new CloudStorageProgressListener() {
            @Override
            public void onProgress(float ratio) {
                setProgress((int) Math.round(ratio * 100.0));
            }
        });
        setProgressMessage(SAContactsApplication.sContext.getString(R.string.uploading));
        setProgress(0);

        mExecutorService.execute(() -> {
            // The folder path is used only when getLastErrorCode is 0. Otherwise progress is
            // hidden, the error is reported and no upload is tried.
            String remoteFolderPath = mCloudHelper.createFolder(mExportToFolder.getValue());
            if (mCloudHelper.getLastErrorCode() != 0) {
                hideProgress();
                setError(mCloudHelper.getLastError());
                return;
            }

            // The upload keeps the local file name. A null exported path would make this
            // constructor throw, so an export must have finished first.
            File file = new File(mExportedFilePath.getValue());
            int retCode = mCloudHelper.uploadFile(file, file.getName(), remoteFolderPath);

            hideProgress();
            // hideProgress runs before the check, so progress is cleared on both success and
            // failure. Only a zero return posts true.
            if (retCode != 0) {
                setError(mCloudHelper.getLastError());
                return;
            }
            mUploadToCloudSuccess.postValue(true);
        });
    }
}
