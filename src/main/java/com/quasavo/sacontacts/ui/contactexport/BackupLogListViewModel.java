/*
 * Holds the log list for one contact source and a flag saying whether logs were deleted. loadLogs
 * wraps a native handle in a source object and reads that source's logs from the contact manager.
 * deleteAllLogs removes each listed log, sets the flag and reloads. The flag is mirrored into
 * SavedStateHandle so it survives recreation.
 */
package com.quasavo.sacontacts.ui.contactexport;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACBackupScheduleLog;
import com.quasavo.sacontacts.csdk.SACContactSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BackupLogListViewModel extends BaseViewModel {
    private static final String KEY_DATA_CHANGED = "data_changed";

    private MutableLiveData<List<SACBackupScheduleLog>> mLogArray = new MutableLiveData<>();
    private SACContactSource mSource;
    private boolean mDataChanged = false;

    public BackupLogListViewModel(@NonNull SavedStateHandle handle) {
        super(handle);

        // Restores the flag written by setDataChanged; it stays false when nothing was saved.
        Boolean dataChanged = mSavedStateHandle.get(KEY_DATA_CHANGED);
        if (dataChanged != null) {
            mDataChanged = dataChanged;
        }
    }

    public void loadLogs(long sourceHandle) {
        mSource = new SACContactSource(sourceHandle);
        mSource.setWeakReference(true);

        loadData();
    }

    public void loadData() {
        // Requires loadLogs to have run first, since mSource is only assigned there.
        String sourceId = mSource.identifier();

        SACBackupScheduleLog allLogArray[] = Globals.contactManager().getSourceBackupScheduleLogs(sourceId);
        // Copied into an ArrayList so observers receive a list they can change.
        List<SACBackupScheduleLog> log_array = new ArrayList<>(Arrays.asList(allLogArray));
        // postValue hands the list to the main thread, so observers see it after this call
        // returns, not during it.
        mLogArray.postValue(log_array);
    }

    public void deleteAllLogs() {
        // Works from the last list set on the LiveData. If none has arrived yet, nothing is
        // deleted, but the flag is still set and the list reloaded.
        List<SACBackupScheduleLog> logArray = mLogArray.getValue();

        for (int i = 0; logArray != null && i < logArray.size(); i++) {
            String identifier = logArray.get(i).identifier();

            Globals.contactManager().deleteBackupScheduleLog(identifier);
        }

        setDataChanged(true);

        loadData();
    }

    public void setDataChanged(boolean dataChanged) {
        mDataChanged = dataChanged;
        mSavedStateHandle.set(KEY_DATA_CHANGED, dataChanged);
    }

    public boolean isDataChanged() {
        return mDataChanged;
    }

    public SACContactSource getSource() {
        return mSource;
    }

    public LiveData<List<SACBackupScheduleLog>> getLogList() {
        return mLogArray;
    }

}
