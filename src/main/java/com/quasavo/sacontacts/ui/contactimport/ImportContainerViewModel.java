/*
 * Builds the import-options screen for copying contacts from one source container into another,
 * and runs that import in the background. loadContainer wraps both native handles, stores them in
 * LiveData and then calls loadData, which reads duplicate, missing-field and total counts and
 * publishes them as a flat list of headers and rows. doImport reads the same two containers,
 * optionally clears the target, imports, rewrites and sorts it, then reports through isProcessing,
 * the error channel and mImportSuccess. The clear-before-import flag is shared state: the toggle
 * row shows it and doImport acts on it.
 */
package com.quasavo.sacontacts.ui.contactimport;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACError;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class ImportContainerViewModel extends BaseViewModel {
    /**
     * Row identifiers carried by the SettingItem rows so the screen can tell which row was tapped
     * or toggled.
     */
    public final static int IMPORTITEM_CLEAR_CONTACTS = 1;
    public static final int IMPORTITEM_CONTACTS = 4;
    public static final int IMPORTITEM_GROUPS = 5;
    public static final int IMPORTITEM_DUPLICATE_NAME = 6;
    public static final int IMPORTITEM_DUPLICATE_PHONE = 7;
    public static final int IMPORTITEM_DUPLICATE_EMAIL = 8;
    public static final int IMPORTITEM_MISSING_NAME = 9;
    public static final int IMPORTITEM_MISSING_PHONE = 10;
    public static final int IMPORTITEM_MISSING_GROUP = 11;

    private final MutableLiveData<List<SettingItem>> sectionList = new MutableLiveData<>();
    private MutableLiveData<SACSourceContainer> mFromContainer = new MutableLiveData<>();
    private MutableLiveData<SACSourceContainer> mToContainer = new MutableLiveData<>();
    private MutableLiveData<Boolean> mImportSuccess = new MutableLiveData<>();
    /**
     * Set to true only after a successful import, so the caller can tell that the target
     * container's contents changed.
     */
    private boolean mDataChanged = false;
    private boolean mClearContactsBeforeImport = false;

    public ImportContainerViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
    }

    /**
     * Resets the success flag first, so an observer does not see true left over from an earlier
     * import. Both containers are built before loadData runs, because loadData reads them back
     * from their LiveData.
     */
    public void loadContainer(long fromContainerHandle, long toContainerHandle) {
        mImportSuccess.setValue(false);
        SACSourceContainer fromContainer = new SACSourceContainer(fromContainerHandle);
        fromContainer.setWeakReference(true);
        mFromContainer.setValue(fromContainer);
        SACSourceContainer toContainer = new SACSourceContainer(toContainerHandle);
        toContainer.setWeakReference(true);
        mToContainer.setValue(toContainer);

        loadData();
    }

    public LiveData<List<SettingItem>> getSectionList() {
        return sectionList;
    }

    /**
     * Must run after loadContainer: both containers are read from LiveData and are dereferenced
     * without a null check.
     */
    public void loadData() {
        SACSourceContainer fromContainer = mFromContainer.getValue();
        SACSourceContainer toContainer = mToContainer.getValue();

        // kinds: 0 = name, 1 = phone, 2 = email / group
        int duplicatedNameCount = fromContainer.getDupContactsCount(SACContants.SACSourceDuplicatesType_FullName);
        int duplicatedPhoneCount = fromContainer.getDupContactsCount(SACContants.SACSourceDuplicatesType_Phonenumber);
        int duplicatedEmailCount = fromContainer.getDupContactsCount(SACContants.SACSourceDuplicatesType_Emailaddress);
        int missingNameCount = fromContainer.getMissingFieldContactsCount(SACContants.SACSourceMissingFieldType_NoName);
        int missingPhoneCount = fromContainer.getMissingFieldContactsCount(SACContants.SACSourceMissingFieldType_NoPhone);
        int missingGroupCount = fromContainer.getMissingFieldContactsCount(SACContants.SACSourceMissingFieldType_NoGroup);

        // Single-argument SettingItems act as section headers, and the four-argument ones are rows
        // carrying a count string.
        List<SettingItem> allItems = new ArrayList<>();
        int countContacts = toContainer.getContactsCount();
        // The "import to" header and the clear toggle appear only when the target already holds
        // contacts. For example, with 12 contacts the toggle label is formatted with 12; with 0,
        // both rows are left out.
        if (countContacts > 0) {
            allItems.add(new SettingItem(String.format(SAContactsApplication.sContext.getString(R.string.import_to_with_param), toContainer.source().title())));
            // The toggle is built from mClearContactsBeforeImport, so rebuilding the list keeps
            // the user's choice.
            allItems.add(new SettingItem(IMPORTITEM_CLEAR_CONTACTS, String.format(SAContactsApplication.sContext.getString(R.string.clear_all_contacts_before_import_with_param), countContacts), mClearContactsBeforeImport));
        }

        allItems.add(new SettingItem(Globals.getString(R.string.basic_info)));
        allItems.add(new SettingItem(IMPORTITEM_CONTACTS, Globals.getString(R.string.contacts), String.valueOf(fromContainer.getContactsCount()), true));
        allItems.add(new SettingItem(IMPORTITEM_GROUPS, Globals.getString(R.string.groups), String.valueOf(fromContainer.getGroupsCount()), true));

        allItems.add(new SettingItem(Globals.getString(R.string.duplicated_contacts)));
        allItems.add(new SettingItem(IMPORTITEM_DUPLICATE_NAME, Globals.getString(R.string.duplicate_name), String.valueOf(duplicatedNameCount), true));
        allItems.add(new SettingItem(IMPORTITEM_DUPLICATE_PHONE, Globals.getString(R.string.duplicate_phone_number), String.valueOf(duplicatedPhoneCount), true));
        allItems.add(new SettingItem(IMPORTITEM_DUPLICATE_EMAIL, Globals.getString(R.string.duplicate_email_address), String.valueOf(duplicatedEmailCount), true));

        allItems.add(new SettingItem(Globals.getString(R.string.incomplete_contacts)));
        allItems.add(new SettingItem(IMPORTITEM_MISSING_NAME, Globals.getString(R.string.missing_name), String.valueOf(missingNameCount), true));
        allItems.add(new SettingItem(IMPORTITEM_MISSING_PHONE, Globals.getString(R.string.missing_phone_number), String.valueOf(missingPhoneCount), true));
        allItems.add(new SettingItem(IMPORTITEM_MISSING_GROUP, Globals.getString(R.string.missing_group), String.valueOf(missingGroupCount), true));

        sectionList.setValue(allItems);
    }

    /**
     * Runs at most one import at a time: it returns at once while isProcessing holds true, and
     * sets it before handing the work to the executor.
     */
    public void doImport() {
        SACSourceContainer fromContainer = mFromContainer.getValue();
        SACSourceContainer toContainer = mToContainer.getValue();

        if (isProcessing.getValue() != null && isProcessing.getValue()) {
            return;
        }
        isProcessing.postValue(true);
        mExecutorService.execute(() -> {
            // Clearing happens before importFrom, so the target ends up holding only the imported
            // contacts.
            if (mClearContactsBeforeImport) {
                toContainer.clearAll();
            }
            toContainer.importFrom(fromContainer);
            // A return value of 0 means the rewrite succeeded; only then are the target's contacts
            // sorted.
            int retVal = Globals.contactManager().rewriteSourceContainer(toContainer);
            if (retVal == 0) {
                toContainer.sortContacts(true);
            }
            // Processing is turned off before the result is checked, so the UI is released on both
            // success and failure.
            isProcessing.postValue(false);

            // On failure, the error text comes from the contact manager's last error, if it has
            // one, and the success flag stays false.
            if (retVal != 0) {
                SACError saError = Globals.contactManager().saError();
                if (saError != null) {
                    setError(saError.localizedMessage());
                }
                return;
            }

            setDataChanged(true);
            mImportSuccess.postValue(true);
        });
    }

    public SACSourceContainer getFromContainer() {
        return mFromContainer.getValue();
    }

    public SACSourceContainer getToContainer() {
        return mToContainer.getValue();
    }

    public LiveData<Boolean> getImportSuccess() {
        return mImportSuccess;
    }

    public void setDataChanged(boolean dataChanged) {
        mDataChanged = dataChanged;
    }

    public boolean isDataChanged() {
        return mDataChanged;
    }

    public void setClearContactsBeforeImport(boolean clear) {
        mClearContactsBeforeImport = clear;
    }

    public boolean isClearContactsBeforeImport() {
        return mClearContactsBeforeImport;
    }
}
