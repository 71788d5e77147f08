/*
 * Backs a screen that creates, shows, edits and deletes a scheduled contact backup for one contact
 * source. loadData must run first: it either fetches a stored schedule by id or builds a new one
 * with defaults, then publishes a settings list. Each setter changes one field on the held
 * SACBackupSchedule and calls reloadData, which rebuilds the whole list from that schedule.
 * createSchedule, updateSchedule and deleteSchedule validate, write through the contact manager
 * and keep one WorkManager job per schedule under the name "backup_schedule_" plus its identifier.
 * Results reach the view through setError from BaseViewModel and the success LiveData.
 */
package com.quasavo.sacontacts.ui.contactexport;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quasavo.sacontacts.AppArrays;
import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.cloudstorage.CloudBoxHelper;
import com.quasavo.sacontacts.cloudstorage.CloudDropboxHelper;
import com.quasavo.sacontacts.cloudstorage.CloudGoogleDriveHelper;
import com.quasavo.sacontacts.cloudstorage.CloudStorageHelper;
import com.quasavo.sacontacts.csdk.SACBackupSchedule;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACError;
import com.quasavo.sacontacts.csdk.SACLanguageHelper;
import com.quasavo.sacontacts.data.model.SettingItem;
import com.quasavo.sacontacts.service.BackupScheduleWorker;
import com.quasavo.sacontacts.utils.FileUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditBackupScheduleViewModel extends BaseViewModel {
    /**
     * Keys under which the schedule's instance handle, the changed flag and the editing flag are
     * copied into the SavedStateHandle.
     */
    private static final String KEY_BACKUP_SCHEDULE_HANDLE = "backup_schedule_handle";
    private static final String KEY_DATA_CHANGED = "data_changed";
    private static final String KEY_IS_EDITTING = "is_editting";

    /**
     * Row ids for the settings list, so the view can tell which row was tapped; the ranges 1–6,
     * 10–13 and 20–21 match the schedule, file and target sections that reloadData builds.
     */
    public static final int SCHEDULEITEM_START_AT = 1;
    public static final int SCHEDULEITEM_REPEAT = 2;
    public static final int SCHEDULEITEM_KEEP_OLD = 3;
    public static final int SCHEDULEITEM_FILENAME_PREFIX = 4;
    public static final int SCHEDULEITEM_UPLOAD_ON_WIFI = 5;
    public static final int SCHEDULEITEM_STATUS = 6;

    public static final int SCHEDULEITEM_FILE_TYPE = 10;
    public static final int SCHEDULEITEM_PHOTOS_IN_EXCEL = 11;
    public static final int SCHEDULEITEM_SELECT_LANGUAGE = 12;
    public static final int SCHEDULEITEM_DATE_FORMAT = 13;

    public static final int SCHEDULEITEM_TARGET_CLOUD_STORAGE = 20;
    public static final int SCHEDULEITEM_TARGET_FOLDER = 21;

    private final MutableLiveData<List<SettingItem>> mSectionList = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mCreateSuccess = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mDeleteSuccess = new MutableLiveData<>();
    /**
     * Source the schedule belongs to; only its identifier and title are read here.
     */
    private SACContactSource mSource;
    private SACBackupSchedule mBackupSchedule;
    private boolean mDataChanged = false;
    /**
     * Set only when loadData gets a non-empty id; cancelUpdateSchedule reloads the stored schedule
     * from it to drop unsaved edits.
     */
    private String mOrigScheduleId;

    /**
     * Folder last chosen for each cloud provider during this screen's life, so switching providers
     * and back restores the earlier choice; each starts empty until setTargetCloudStorage fills
     * it.
     */
    private String mDropboxBackupFolder = "";
    private String mGoogleDriveBackupFolder = "";
    private String mBoxBackupFolder = "";
    private boolean mIsEditting = false;

    public EditBackupScheduleViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
    }

    /**
     * A null or empty scheduleId means a new schedule; any other value is looked up through the
     * contact manager.
     */
    public void loadData(long sourceHandle, String scheduleId) {
        mSource = new SACContactSource(sourceHandle);
        mSource.setWeakReference(true);
        if (scheduleId != null && scheduleId.length() > 0) {
            mOrigScheduleId = scheduleId;
        }

        if (scheduleId != null && scheduleId.length() > 0) {
            mBackupSchedule = Globals.contactManager().getBackupSchedule(scheduleId);
            // A stored schedule opens read-only, and its rows show as not editable until the
            // editing flag is set; a new schedule opens in editing mode.
            setIsEditting(false);
        } else {
            setIsEditting(true);
            mBackupSchedule = new SACBackupSchedule(mSource.identifier());
            Date today = new Date();
            mBackupSchedule.setStartAt(today);
            // The default prefix is built by FileUtil from the source title with a limit of 13,
            // then "-backup" is appended. Index 0 picks the first file type and date format entry,
            // and the preferred language code is mapped to its AppArrays index.
            String filePrefix = FileUtil.getPrefixFromName(mSource.title(), 13);
            filePrefix = filePrefix + "-backup";
            mBackupSchedule.setTargetFilenamePrefix(filePrefix);
            mBackupSchedule.setTargetFileType(0);
            mBackupSchedule.setTargetFilePhotoInExcel(false);
            String languageCode = SACLanguageHelper.preferedLanguageCode();
            int langIdex = AppArrays.getLanguageIndexFromCode(languageCode);
            mBackupSchedule.setTargetFileLanguage(langIdex);
            mBackupSchedule.setTargetDateFormat(0);
        }
        // Runs for both branches, so the saved handle always points at the schedule now held.
        mSavedStateHandle.set(KEY_BACKUP_SCHEDULE_HANDLE, mBackupSchedule.getInstanceHandle());
        reloadData();
    }

    /**
     * Rebuilds the list in a fixed order: a header row, then the rows for that section. Every
     * row's editable flag is the current editing flag, so calling setIsEditting alone does not
     * redraw anything until reloadData runs again.
     */
    public void reloadData() {
        boolean isEditting = mIsEditting;
        List<SettingItem> newSectionList = new ArrayList<>();

        newSectionList.add(new SettingItem(SAContactsApplication.sContext.getString(R.string.schedule_options)));
        // The status row appears only for stored schedules; Paused shows "paused" and any other
        // status shows "started".
        if (!isNewSchedule()) {
            String status = SAContactsApplication.sContext.getString(R.string.started);
            if (mBackupSchedule.status() == SACContants.SACBackupScheduleStatus_Paused) {
                status = SAContactsApplication.sContext.getString(R.string.paused);
            }
            newSectionList.add(new SettingItem(SCHEDULEITEM_STATUS, SAContactsApplication.sContext.getString(R.string.status), status, false));
        }
        newSectionList.add(new SettingItem(SCHEDULEITEM_START_AT, SAContactsApplication.sContext.getString(R.string.title_schedule_start_at), mBackupSchedule.localizedStartAt(SAContactsApplication.sContext), isEditting));
        newSectionList.add(new SettingItem(SCHEDULEITEM_REPEAT, SAContactsApplication.sContext.getString(R.string.title_schedule_repeat_every), mBackupSchedule.localizedNextInterval(SAContactsApplication.sContext), isEditting));
        newSectionList.add(new SettingItem(SCHEDULEITEM_KEEP_OLD, SAContactsApplication.sContext.getString(R.string.title_keep_old_backups), mBackupSchedule.localizedKeepOldInterval(SAContactsApplication.sContext), isEditting));
        newSectionList.add(new SettingItem(SCHEDULEITEM_UPLOAD_ON_WIFI, SAContactsApplication.sContext.getString(R.string.title_only_upload_on_wifi), mBackupSchedule.uploadOnWiFi(), isEditting));


        newSectionList.add(new SettingItem(SAContactsApplication.sContext.getString(R.string.file_options)));
        newSectionList.add(new SettingItem(SCHEDULEITEM_FILE_TYPE, SAContactsApplication.sContext.getString(R.string.file_type), AppArrays.getFileTypeString(SAContactsApplication.sContext, mBackupSchedule.targetFileType()), isEditting));
        newSectionList.add(new SettingItem(SCHEDULEITEM_PHOTOS_IN_EXCEL, SAContactsApplication.sContext.getString(R.string.photos_in_excel), mBackupSchedule.targetFilePhotoInExcel(), isEditting));
        newSectionList.add(new SettingItem(SCHEDULEITEM_FILENAME_PREFIX, SAContactsApplication.sContext.getString(R.string.filename_prefix_short), mBackupSchedule.targetFilenamePrefix(), isEditting));
        newSectionList.add(new SettingItem(SCHEDULEITEM_SELECT_LANGUAGE, SAContactsApplication.sContext.getString(R.string.language), AppArrays.getLanguageString(mBackupSchedule.targetFileLanguage()), isEditting));
        newSectionList.add(new SettingItem(SCHEDULEITEM_DATE_FORMAT, SAContactsApplication.sContext.getString(R.string.date_format), AppArrays.getDateFormatterString(mBackupSchedule.targetDateFormat()), isEditting));

        newSectionList.add(new SettingItem(SAContactsApplication.sContext.getString(R.string.target_options)));
        // Provider codes here are 0 Dropbox, 1 Google Drive and 2 Box; any other code leaves the
        // folder row empty. Each helper turns the stored folder value into the path that is shown.
        int targetClouldStorage = mBackupSchedule.targetClouldStorage();
        String targetFolder = mBackupSchedule.targetFolder();
        newSectionList.add(new SettingItem(SCHEDULEITEM_TARGET_CLOUD_STORAGE, SAContactsApplication.sContext.getString(R.string.export_to), AppArrays.getBackupToString(SAContactsApplication.sContext, targetClouldStorage), isEditting));
        String folderPath = "";
        if (targetClouldStorage == 1) {
            CloudGoogleDriveHelper googleDriveHelper = new CloudGoogleDriveHelper(SAContactsApplication.sContext);
            folderPath = googleDriveHelper.realFolderPath(targetFolder);
        } else if (targetClouldStorage == 0) {
            CloudDropboxHelper dropBoxHelper = new CloudDropboxHelper(SAContactsApplication.sContext);
            folderPath = dropBoxHelper.realFolderPath(targetFolder);
        } else if (targetClouldStorage == 2) {
            CloudBoxHelper boxHelper = new CloudBoxHelper(SAContactsApplication.sContext);
            folderPath = boxHelper.realFolderPath(targetFolder);
        }
        newSectionList.add(new SettingItem(SCHEDULEITEM_TARGET_FOLDER, SAContactsApplication.sContext.getString(R.string.folder), folderPath, isEditting));

        // setValue must be called on the main thread, so reloadData and every setter that calls it
        // need the main thread too.
        mSectionList.setValue(newSectionList);
    }

    public SACBackupSchedule getBackupSchedule() {
        return mBackupSchedule;
    }

    public Date getStartAt(){
        return mBackupSchedule.startAt();
    }

    public void setStartAt(Date startAt){
        mBackupSchedule.setStartAt(startAt);
        reloadData();
    }

    public void setRepeatInterval(int interval, int unit) {
        mBackupSchedule.setNextInterval(interval);
        mBackupSchedule.setNextIntervalUnit(unit);
        reloadData();
    }

    public void setKeepOldInterval(int interval, int unit) {
        mBackupSchedule.setKeepOldsInterval(interval);
        mBackupSchedule.setKeepOldsIntervalUnit(unit);
        reloadData();
    }

    /**
     * Surrounding spaces are dropped, so "  team-backup " is stored as "team-backup". A null
     * argument throws here.
     */
    public void setTargetFilenamePrefix(String filenamePrefix){
        String newFilePrefix = filenamePrefix.trim();
        mBackupSchedule.setTargetFilenamePrefix(newFilePrefix);
        reloadData();
    }

    public void setUploadOnWifi(boolean uploadOnWiFI){
        mBackupSchedule.setUploadOnWiFi(uploadOnWiFI);
        reloadData();
    }

    public void setTargetFilePhotoInExcel(boolean photoInExcel){
        mBackupSchedule.setTargetFilePhotoInExcel(photoInExcel);
        reloadData();
    }

    public void setTargetFiletype(int fileType){
        mBackupSchedule.setTargetFileType(fileType);
        reloadData();
    }

    public void setTargetDateFormat(int format){
        mBackupSchedule.setTargetDateFormat(format);
        reloadData();
    }

    public void setTargetFileLanguage(int language){
        mBackupSchedule.setTargetFileLanguage(language);
        reloadData();
    }

    /**
     * Choosing the provider already set returns at once, so the remembered folders are not
     * overwritten with the current value.
     */
    public void setTargetCloudStorage(int cloudStorage){
        if (cloudStorage == mBackupSchedule.targetClouldStorage()){
            return;
        }

        // The folder for the new provider is read before the old provider's folder is saved.
        // Example: with Dropbox (0) and folder "/A", choosing Google Drive (1) sets the folder to
        // "" and stores "/A" for Dropbox; choosing Dropbox again restores "/A". An unknown code
        // gets an empty folder.
        String newTargetFolder = "";
        if (cloudStorage == 0){
            newTargetFolder = mDropboxBackupFolder;
        }
        else if (cloudStorage == 1){
            newTargetFolder = mGoogleDriveBackupFolder;
        }
        else if (cloudStorage == 2){
            newTargetFolder = mBoxBackupFolder;
        }

        // backup existing target folder
        int oldTargetCloudStorage = mBackupSchedule.targetClouldStorage();
        if (oldTargetCloudStorage == 0){
            mDropboxBackupFolder = mBackupSchedule.targetFolder();
        }
        else if (oldTargetCloudStorage == 1){
            mGoogleDriveBackupFolder = mBackupSchedule.targetFolder();
        }
        else if (oldTargetCloudStorage == 2){
            mBoxBackupFolder = mBackupSchedule.targetFolder();
        }

        mBackupSchedule.setTargetClouldStorage(cloudStorage);
        mBackupSchedule.setTargetFolder(newTargetFolder);

        reloadData();
    }

    public void setTargetFolder(String targetFolder){
        mBackupSchedule.setTargetFolder(targetFolder);
        reloadData();
    }

    public LiveData<List<SettingItem>> getSectionList() {
        return mSectionList;
    }

    /**
     * Returns false after posting a message through setError, and stops at the first rule that
     * fails.
     */
    public boolean scheduleIsValid() {
        // file prefix: minimum length
        if (mBackupSchedule.targetFilenamePrefix().length() < 6) {
            String msg = String.format(SAContactsApplication.sContext.getString(R.string.msg_file_prefix_too_short_with_param), 6);
            setError(msg);
            return false;
        }

        String cloudStorageString = AppArrays.getBackupToString(SAContactsApplication.sContext, mBackupSchedule.targetClouldStorage());
        CloudStorageHelper storageHelper = null;
        // Unlike reloadData, any code other than 1 or 2 falls back to the Dropbox helper, so a
        // helper always exists here.
        if (mBackupSchedule.targetClouldStorage() == 1) {
            storageHelper = new CloudGoogleDriveHelper(SAContactsApplication.sContext);
        }
        else if (mBackupSchedule.targetClouldStorage() == 2) {
            storageHelper = new CloudBoxHelper(SAContactsApplication.sContext);
        }
        else {
            storageHelper = new CloudDropboxHelper(SAContactsApplication.sContext);
        }
        // The session is started before asking whether the account is linked.
        storageHelper.initSession();
        if ( ! storageHelper.isLinked()) {
            String msg = String.format(SAContactsApplication.sContext.getString(R.string.msg_no_connection_to_cloud_storage_with_param), cloudStorageString);
            setError(msg);
            return false;
        }

        return true;
    }

    /**
     * Does nothing for a stored schedule or one that fails validation.
     */
    public void createSchedule() {
        if ( ! isNewSchedule()) return;
        if ( ! scheduleIsValid()) return;

        // A non-zero result stops only when the manager also reports an SACError; a non-zero
        // result with no error object goes on to schedule the job.
        if (Globals.contactManager().addBackupSchedule(mBackupSchedule) != 0) {
            SACError saError = Globals.contactManager().saError();
            if (saError != null) {
                setError(saError.localizedMessage());
                return;
            }
        }

        // One BackupScheduleWorker run gets the schedule id as input; REPLACE drops any pending
        // job with the same unique name.
        Data workerData = new Data.Builder()
                .putString("schedule_id", mBackupSchedule.identifier())
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BackupScheduleWorker.class)
                .setInputData(workerData).build();
        WorkManager.getInstance(SAContactsApplication.sContext).enqueueUniqueWork("backup_schedule_" + mBackupSchedule.identifier(), ExistingWorkPolicy.REPLACE, workRequest);

        setDataChanged(true);
        // postValue hands the value to the main thread later, so observers see it after this
        // method returns.
        mCreateSuccess.postValue(true);
    }

    /**
     * Applies only to a stored schedule that is in editing mode and passes validation.
     */
    public void updateSchedule() {
        if (isNewSchedule()) return;
        if ( ! mIsEditting) return;
        if (!scheduleIsValid()) return;

        // Name of the unique work chain for this schedule, shared by createSchedule,
        // updateSchedule and deleteSchedule.
        String uniqueWorkName = "backup_schedule_" + mBackupSchedule.identifier();
        // The queued job is cancelled before the manager is updated. A new job is queued
        // afterwards under the same name.
        WorkManager.getInstance(SAContactsApplication.sContext).cancelUniqueWork(uniqueWorkName);

        // As in createSchedule, a non-zero result with no SACError still continues to requeue the
        // job and leave editing mode.
        if (Globals.contactManager().updateBackupSchedule(mBackupSchedule) != 0) {
            SACError saError = Globals.contactManager().saError();
            if (saError != null) {
                setError(saError.localizedMessage());
                return;
            }
        }

        Data workerData = new Data.Builder()
                .putString("schedule_id", mBackupSchedule.identifier())
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BackupScheduleWorker.class)
                .setInputData(workerData).build();
        WorkManager.getInstance(SAContactsApplication.sContext).enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, workRequest);

        setDataChanged(true);
        // Written to the field directly, then reloadData redraws every row as read-only.
        mIsEditting = false;
        reloadData();
    }

    /**
     * Drops unsaved edits by fetching the stored schedule again by its original id and leaving
     * editing mode. The remembered per-provider folders are kept.
     */
    public void cancelUpdateSchedule() {
        if (isNewSchedule()) return;
        if ( ! mIsEditting) return;

        mBackupSchedule = Globals.contactManager().getBackupSchedule(mOrigScheduleId);
        mIsEditting = false;
        reloadData();
    }

    /**
     * The job is cancelled before the delete is attempted, so it stays cancelled even when the
     * delete fails.
     */
    public void deleteSchedule() {
        if (isNewSchedule()) return;

        String uniqueWorkName = "backup_schedule_" + mBackupSchedule.identifier();
        WorkManager.getInstance(SAContactsApplication.sContext).cancelUniqueWork(uniqueWorkName);

        // Any non-zero result returns before the success flag, whether or not an SACError is
        // present.
        if (Globals.contactManager().deleteBackupSchedule(mBackupSchedule.identifier()) != 0) {
            SACError saError = Globals.contactManager().saError();
            if (saError != null) {
                setError(saError.localizedMessage());
            }
            return;
        }

        setDataChanged(true);
        mDeleteSuccess.setValue(true);
    }

    /**
     * A schedule counts as new while its identifier is empty. loadData builds new schedules from
     * only the source identifier, and stored ones come from the manager.
     */
    public boolean isNewSchedule() {
        return mBackupSchedule.identifier().isEmpty();
    }

    public boolean isEditting() {
        return mIsEditting;
    }

    /**
     * Also copies the flag into saved state, which the direct assignments in updateSchedule and
     * cancelUpdateSchedule do not do.
     */
    public void setIsEditting(boolean isEditting){
        mIsEditting = isEditting;
        mSavedStateHandle.set(KEY_IS_EDITTING, mIsEditting);
    }

    public LiveData<Boolean> getCreateSuccess() {
        return mCreateSuccess;
    }

    public LiveData<Boolean> getDeleteSuccess() {
        return mDeleteSuccess;
    }

    /**
     * Set after each successful create, update or delete, so callers can tell whether any schedule
     * changed while this screen was open; also copied into saved state.
     */
    public void setDataChanged(boolean dataChanged) {
        mDataChanged = dataChanged;
        mSavedStateHandle.set(KEY_DATA_CHANGED, mDataChanged);
    }

    public boolean isDataChanged() {
        return mDataChanged;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    /**
     * Null checks allow both view callbacks to run before loadData has set a schedule. They only
     * toggle the schedule's saved-instance flag, true here and false in onViewFinish.
     */
    public void onViewSaveInstanceState() {
        if (mBackupSchedule != null) {
            mBackupSchedule.setIsSavedInstanceState(true);
        }
    }

    public void onViewFinish() {
        if (mBackupSchedule != null) {
            mBackupSchedule.setIsSavedInstanceState(false);
        }
    }
}
