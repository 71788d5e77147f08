/*
 * Holds the state of the copy-to-phone screen and does the copy on a background executor. loadData
 * wraps the native container handle, sets the default target index and backup choice, and lists
 * the device accounts. doCopy runs doCopyInBackground, which can first save the target account
 * into a new local source with a unique title, then clears that account's contacts and groups,
 * recreates the source groups, and inserts each contact with its group memberships through batched
 * inserts. Results go out through LiveData for keep-screen-on, success and the backup title, and
 * through the BaseViewModel setters for progress and errors.
 */
package com.quasavo.sacontacts.ui.contactexport;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContactGroup;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACError;
import com.quasavo.sacontacts.csdk.SACLocalDB;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.ContactAccount;
import com.quasavo.sacontacts.data.model.SAOperationResult;
import com.quasavo.sacontacts.utils.LogUtil;
import com.quasavo.sacontacts.utils.NativeContactUtil;

import java.util.ArrayList;
import java.util.List;

public class ExportToDeviceViewModel extends BaseViewModel {
    private MutableLiveData<SACSourceContainer> mSourceContainer = new MutableLiveData<>();
    private final MutableLiveData<List<SACContactSource>> mDeviceSources = new MutableLiveData<>();
    private final MutableLiveData<Integer> mSelectedDeviceSourceIndex = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mBackupPhoneContacts = new MutableLiveData<>();
    private final MutableLiveData<String> mBackupTitle = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mKeepScreenOn = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mExportSuccess = new MutableLiveData<>();
    /**
     * Becomes true once a backup is attempted; the activity returns it as data_changed.
     */
    private boolean mDataChanged = false;

    public ExportToDeviceViewModel(@NonNull SavedStateHandle state) {
        super(state);
    }

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    public void loadData(long sourceContainerHandle) {
        SACSourceContainer sourceContainer = new SACSourceContainer(sourceContainerHandle);
        sourceContainer.setWeakReference(true);
        mSourceContainer.setValue(sourceContainer);

        mSelectedDeviceSourceIndex.setValue(0);
        mBackupPhoneContacts.setValue(true);

        reloadData();
    }

    /**
     * Makes one source per device account, each with its own image folder; a null account array
     * gives an empty list.
     */
    public void reloadData() {
        List<SACContactSource> sources = new ArrayList<>();
        ContactAccount[] accounts = NativeContactUtil.getAllContactAccounts(SAContactsApplication.sContext);
        for (int i = 0; accounts != null && i < accounts.length; i++) {
            String imageFolder = SACLocalDB.getInstance().getDevContactsImageFolder(accounts[i].identifier);
            SACContactSource source = new SACContactSource(
                    SAContactsApplication.sContext,
                    accounts[i],
                    imageFolder
            );
            sources.add(source);
        }
        mDeviceSources.setValue(sources);
    }

    /**
     * The progress message and value are set on the calling thread, and the work runs on
     * mExecutorService. The worker uses postValue because setValue is main-thread only.
     * hideProgress runs after the success flag is posted.
     */
    public void doCopy() {
        setProgressMessage(SAContactsApplication.sContext.getString(R.string.copying));
        setProgress(0);
        mExecutorService.execute(() -> {
            mKeepScreenOn.postValue(true);
            boolean ok = doCopyInBackground();
            mKeepScreenOn.postValue(false);
            mExportSuccess.postValue(ok);
            hideProgress();
        });
    }

    /**
     * Returns false at the first failing step, usually after setError; steps already done are not
     * undone. It reads every LiveData value once at start, so changing the selection during a copy
     * does not affect it.
     */
    public boolean doCopyInBackground() {
        SACSourceContainer sourceContainer = mSourceContainer.getValue();
        List<SACContactSource> sources = mDeviceSources.getValue();
        if (sourceContainer == null ||
            sources == null ||
            mSelectedDeviceSourceIndex.getValue() == null) {
            return false;
        }
        int idx = mSelectedDeviceSourceIndex.getValue();
        if (idx < 0 || idx >= sources.size()) {
            return false;
        }

        SACContactSource deviceSource = sources.get(idx);
        LogUtil.d("TAG0530", "loadContactAccount");
        // The loaded target account is used both as the backup content and as the list of groups
        // to delete.
        SACSourceContainer deviceContainer = NativeContactUtil.loadContactAccount(
                SAContactsApplication.sContext,
                deviceSource);

        // Backs up only when the checkbox is on.
        if (mBackupPhoneContacts.getValue()) {
            LogUtil.d("TAG0530", "backing up");
            setProgressMessage(SAContactsApplication.sContext.getString(R.string.backingup));

            SACContactSource[] allSources = Globals.contactManager().getAllContactSources();

            int length;
            // Adds a number until no local-type source has the same title. With base title T,
            // where T and "T 2" both exist: length goes from 1 to 2 and the title becomes "T 2",
            // the scan restarts, then length 3 gives "T 3", which matches nothing, so the loop
            // breaks.
            String backupTitle = String.format(
                    SAContactsApplication.sContext.getString(R.string.title_copy_with_param),
                    deviceContainer.source().title()
            );
            String originalTitle = backupTitle;
            // length is reused below to hold the result codes of the add and rewrite calls.
            length = 1;
            // Append an increasing number until no source of type 0 has the same title
            titleCheckLoop: for (int i = 0; ; i++) {
                for (int j = 0; j < allSources.length; j++) {
                    if (allSources[j].sourceType() == SACContants.SACContactSourceType_Local &&
                            allSources[j].title().compareTo(backupTitle) == 0) {
                        length++;
                        backupTitle = originalTitle + " " + String.valueOf(length);
                        continue titleCheckLoop;
                    }
                }
                break;
            }
            // Posted so the success screen can name the backup.
            mBackupTitle.postValue(backupTitle);

            SACSourceContainer backupSourceContainer = new SACSourceContainer();
            backupSourceContainer.source().setTitle(backupTitle);
            LogUtil.d("TAG0530", "保存备份到数据库");
            // Zero counts as success. Only after the new container is added is it filled from the
            // target account and rewritten; any nonzero code from either call fails the copy.
            length = Globals.contactManager().addSourceContainer(backupSourceContainer);
            if (length == 0) {
                backupSourceContainer.importFrom(deviceContainer);
                length = Globals.contactManager().rewriteSourceContainer(backupSourceContainer);
            }
            // Marked before the result check, since a source may already have been added even if
            // the rewrite fails.
            setDataChanged(true);
            if (length != 0) {
                SACError saError = Globals.contactManager().saError();
                if (saError != null) {
                    setError(saError.localizedMessage());
                }
                return false;
            }
            backupSourceContainer.close();
        }


        // The target account's contacts and groups are deleted only after the backup step has
        // passed or been skipped.
        setProgressMessage(String.format(
                SAContactsApplication.sContext.getString(R.string.deleting_contacts_under_with_param),
                deviceSource.title()));
        LogUtil.d("TAG0530", "deleteAllContacts");
        SAOperationResult opResult = NativeContactUtil.deleteAllContacts(
                SAContactsApplication.sContext,
                deviceSource.devAccountName(), deviceSource.devAccountType());
        if (!opResult.success) {
            setError(opResult.localizedMessage());
            return false;
        }

        LogUtil.d("TAG0530", "deleteAllGroups");
        // The groups come from the container loaded earlier, which is closed right after deletion
        // because it is no longer needed.
        SACContactGroup[] groups = deviceContainer.getAllGroups("");
        for (int i = 0; groups != null && i < groups.length; i++) {
            SAOperationResult opResult2 = NativeContactUtil.deleteGroup(
                    SAContactsApplication.sContext,
                    groups[i].devGroupId());
            if (!opResult2.success) {
                setError(opResult2.localizedMessage());
                return false;
            }
        }

        LogUtil.d("TAG0530", "start copying");
        setProgressMessage(SAContactsApplication.sContext.getString(R.string.copying));
        deviceContainer.close();

        // The count is read once and bounds the insert loop and the progress figure.
        int contactNumber = sourceContainer.getContactsCount();
        SACContactGroup[] sourceGroups = sourceContainer.getAllGroups("");
        for (int i = 0; sourceGroups != null && i < sourceGroups.length; i++) {
            SACContactGroup sacContactGroup = sourceGroups[i];
            // All source groups are added before any contacts, because the membership step below
            // reads devGroupId() from these same group objects.
            SAOperationResult opResult3 = NativeContactUtil.addGroup(
                    SAContactsApplication.sContext,
                    deviceSource.devAccountName(),
                    deviceSource.devAccountType(),
                    sacContactGroup
            );
            if (!opResult3.success) {
                setError(opResult3.localizedMessage());
                return false;
            }
        }

        NativeContactUtil.batchInsertBegin(SAContactsApplication.sContext);

        for (int i = 0; i < contactNumber; i++) {
            // Integer percentage: i=1 with 3 contacts gives 100/3 = 33. With 0 contacts the loop
            // never runs, so there is no division.
            setProgress(Math.round(i * 100 / contactNumber));

            SACContact sacContact = sourceContainer.getContactByIndex(i);

            SAOperationResult opResult4 = NativeContactUtil.addContact(
                    SAContactsApplication.sContext,
                    deviceSource.devAccountName(),
                    deviceSource.devAccountType(),
                    sacContact);
            if (!opResult4.success) {
                setError(opResult4.localizedMessage());
                return false;
            }


            // Each of the contact's groups is matched to a source group by index(), and the first
            // match is used.
            SACContactGroup[] contactGroups = sourceContainer.getContactGroups(i);
            for (int j = 0; contactGroups != null && j < contactGroups.length; j++) {
                for (int k = 0; sourceGroups != null && k < sourceGroups.length; k++) {
                    if (contactGroups[j].index() == sourceGroups[k].index()) {
                        SAOperationResult opResult5 = NativeContactUtil.addGroupMember(
                                SAContactsApplication.sContext,
                                sourceGroups[k].devGroupId(),
                                sacContact.devContactId());
                        if (!opResult5.success) {
                            setError(opResult5.localizedMessage());
                            return false;
                        }
                        break;
                    }
                }
            }
            // Called after each contact with false; the call with true after the loop ends the
            // batch.
            SAOperationResult opResult6 = NativeContactUtil.batchInsert(
                    SAContactsApplication.sContext, false);
            if (!opResult6.success) {
                setError(opResult6.localizedMessage());
                return false;
            }
        }

        SAOperationResult opResult7 = NativeContactUtil.batchInsert(SAContactsApplication.sContext, true);
        if (!opResult7.success) {
            setError(opResult7.localizedMessage());
            return false;
        }

        LogUtil.d("TAG0530", "copying completed");
        return true;
    }

    public LiveData<String> getBackupTitle() {
        return mBackupTitle;
    }

    public LiveData<Integer> getSelectedDeviceSourceIndex() {
        return mSelectedDeviceSourceIndex;
    }

    public void setSelectedDeviceSourceIndex(int value) {
        mSelectedDeviceSourceIndex.setValue(value);
    }


    public LiveData<Boolean> getBackupPhoneContacts() {
        return mBackupPhoneContacts;
    }

    public void setBackupPhoneContacts(boolean en) {
        // Sets the value only when it changes, which avoids a redundant notification to the
        // checkbox observer.
        if (mBackupPhoneContacts.getValue() != en) {
            mBackupPhoneContacts.setValue(en);
        }
    }

    /**
     * Returns null for an index outside the list. The device source list must already be loaded by
     * reloadData.
     */
    public SACContactSource getDeviceSource(int idx) {
        if (idx >= 0 && idx < mDeviceSources.getValue().size()) {
            return mDeviceSources.getValue().get(idx);
        }
        return null;
    }

    public LiveData<Boolean> getKeepScreenOn() {
        return mKeepScreenOn;
    }

    public LiveData<SACSourceContainer> getSourceContainer() {
        return mSourceContainer;
    }

    public LiveData<List<SACContactSource>> getDeviceSources() {
        return mDeviceSources;
    }

    public LiveData<Boolean> getExportSuccess() {
        return mExportSuccess;
    }

    /**
     * Read by the activity's finish to build the data_changed extra.
     */
    public void setDataChanged(boolean en) {
        mDataChanged = en;
    }

    public boolean isDataChanged() {
        return mDataChanged;
    }
}
