/*
 * Holds one group of a source container and its sorted contact list for GroupContactListActivity,
 * and carries out the group's rename and delete operations. Loads and deletes run on
 * mExecutorService and report back through LiveData: the contact list, a refresh flag after an
 * external edit, and a delete-success flag. The inherited isProcessing flag keeps a load or delete
 * from starting while another runs. For phone sources with a non-empty identifier, a delete is
 * applied first to the device contacts store, then to Globals.contactManager(), and last to the
 * in-memory container, stopping at the first failure. Search text, the data-changed flag and the
 * index of the contact being edited are mirrored into SavedStateHandle so they survive process
 * recreation.
 */
package com.quasavo.sacontacts.ui.addressbook;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContactGroup;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACError;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SAOperationResult;
import com.quasavo.sacontacts.utils.NativeContactUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GroupContactListViewModel extends BaseViewModel {
    /**
     * Keys under which state is written to SavedStateHandle and read back in the constructor.
     */
    private static final String KEY_DATA_CHANGED = "data_changed";
    private static final String KEY_SEARCH_TEXT = "search_text";
    private static final String KEY_EDIT_ORIG_CONTACT_INDEX = "edit_orig_contact_index";

    private SACContactGroup mGroup;
    private String mGroupName;
    /**
     * Set when loadData is called during a running load. When that load ends, a main-thread check
     * clears the flag and runs one more load, so several requests made during one load collapse
     * into a single rerun.
     */
    private boolean mReloadPending = false;
    /**
     * Set to true by updateContact from the worker thread, and reset to false by the activity
     * after it re-binds the list.
     */
    private MutableLiveData<Boolean> mNeedRefreshContactList = new MutableLiveData<>();
    private MutableLiveData<Boolean> mDeleteGroupSuccess = new MutableLiveData<>();

    /**
     * Sent back to the caller when the activity finishes. The code here only ever sets it to true.
     */
    private boolean mDataChanged = false;
    /**
     * Container index of the contact sent to the external editor, or -1 before any edit.
     */
    private int mEditOrigContactIndex = -1;

    private MutableLiveData<SACSourceContainer> mSourceContainer = new MutableLiveData<>();
    private MutableLiveData<List<SACContact>> mContactArray = new MutableLiveData<>();

    /**
     * Starts empty, the same value that the count and the bulk delete pass to getAlllGroupContacts
     * for the whole group.
     */
    private String mSearchText = "";

    /**
     * Restores the three saved values after recreation. Absent keys leave the defaults false, ""
     * and -1.
     */
    public GroupContactListViewModel(@NonNull SavedStateHandle savedStateHandle) {
        super(savedStateHandle);

        Boolean changed = mSavedStateHandle.get(KEY_DATA_CHANGED);
        if (changed != null) {
            mDataChanged = changed;
        }

        String searchText = mSavedStateHandle.get(KEY_SEARCH_TEXT);
        if (searchText != null) {
            mSearchText = searchText;
        }

        Integer index = mSavedStateHandle.get(KEY_EDIT_ORIG_CONTACT_INDEX);
        if (index != null) {
            mEditOrigContactIndex = index;
        }
    }

    /**
     * Uses setValue, so it must run on the main thread. The other operations read mSourceContainer
     * and mGroup, which stay null until this has been called. The group name is cached once here,
     * and later only updateGroupName refreshes it.
     */
    public void loadContactList(long containerHandle, long groupHandle) {
        SACSourceContainer sourceContainer = new SACSourceContainer(containerHandle);
        sourceContainer.setWeakReference(true);
        mSourceContainer.setValue(sourceContainer);

        mGroup = new SACContactGroup(groupHandle);
        mGroup.setWeakReference(true);
        mGroupName = mGroup.name();
        loadData();
    }

    public void loadData() {
        // Only one load runs at a time. A request made while a load is in progress runs once that
        // load has ended, so a search typed meanwhile is still applied.
        if (isProcessing.getValue() != null && isProcessing.getValue().booleanValue()) {
            mReloadPending = true;
            return;
        }
        // The same flag makes deleteGroup and deleteGroupAndContacts return early, so a delete is
        // refused while a load runs.
        isProcessing.postValue(true);

        mExecutorService.execute(() -> {
            SACSourceContainer sourceContainer = mSourceContainer.getValue();
            // mSearchText is read when the worker runs, so it holds the latest text, not the text
            // at the time of the request.
            SACContact[] matchedContacts = sourceContainer.getAlllGroupContacts(mGroup.index(), mSearchText);
            List<SACContact> tmpArray = new ArrayList<>(Arrays.asList(matchedContacts));

            // PRIMARY strength ignores case and accents, so "émile" equals "Emile" and "anna"
            // sorts before "Bob". Ties keep the container's order because Collections.sort is
            // stable.
            Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);
            Collections.sort(tmpArray, new Comparator<SACContact>() {
                @Override
                public int compare(SACContact contact1, SACContact contact2) {
                    return collator.compare(contact1.fullName(), contact2.fullName());
                }
            });
            mContactArray.postValue(tmpArray);

            isProcessing.postValue(false);
            // The pending check runs on the main thread, the same thread from which the activity
            // calls loadData and sets mReloadPending.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mReloadPending) {
                    mReloadPending = false;
                    loadData();
                }
            });
        });
    }

    /**
     * During a running load this only marks a rerun, which then picks up the stored text.
     */
    public void searchContacts(String searchText) {
        mSearchText = searchText;
        mSavedStateHandle.set(KEY_SEARCH_TEXT, mSearchText);

        loadData();
    }

    /**
     * Runs on the caller's thread, unlike the deletes, and returns true only if every applicable
     * store accepted the name.
     */
    public boolean updateGroupName(String newName) {
        SACSourceContainer sourceContainer = mSourceContainer.getValue();
        if (sourceContainer == null) {
            return false;
        }
        SACContactSource contactSource = sourceContainer.source();
        if (contactSource == null) {
            return false;
        }
        mGroup.setName(newName);
        // For phone sources with a stored identifier, the device group found by devGroupId is
        // renamed first. A failure there returns before contactManager is called.
        if (contactSource.identifier().length() > 0 && contactSource.sourceType() == SACContants.SACContactSourceType_Phone) {
            SAOperationResult devResult = NativeContactUtil.updateGroupName(
                    SAContactsApplication.sContext, mGroup.devGroupId(), newName);
            if (!devResult.success) {
                setError(devResult.localizedMessage());
                return false;
            }
        }
        // Sources with an empty identifier are not stored (an import preview), so only the
        // in-memory group changes.
        if (contactSource.identifier().length() > 0
                && Globals.contactManager().updateContactGroup(contactSource.identifier(), mGroup) != 0) {
            // A non-zero return means failure, and the manager's last error, if any, becomes the
            // view model's error.
            SACError error = Globals.contactManager().saError();
            if (error != null) {
                setError(error.localizedMessage());
            }
            return false;
        }
        setDataChanged(true);
        // Re-read from the group object, so the title shows the name the group now holds.
        mGroupName = mGroup.name();
        return true;
    }

    /**
     * A missing container or source, or a load or delete already running, makes this call return
     * silently.
     */
    public void deleteGroup() {
        SACSourceContainer sourceContainer = mSourceContainer.getValue();
        if (sourceContainer == null) {
            return;
        }
        SACContactSource contactSource = sourceContainer.source();
        if (contactSource == null) {
            return;
        }
        if (isProcessing.getValue() != null && isProcessing.getValue() == true) {
            return;
        }
        isProcessing.postValue(true);

        mExecutorService.execute(() -> {
            if (contactSource.identifier().length() > 0 && contactSource.sourceType() == SACContants.SACContactSourceType_Phone) {
                SAOperationResult devResult = NativeContactUtil.deleteGroup(
                        SAContactsApplication.sContext, mGroup.devGroupId());
                if (!devResult.success) {
                    // Every failure path clears isProcessing before returning, so the UI leaves
                    // its busy state.
                    isProcessing.postValue(false);
                    setError(devResult.localizedMessage());
                    return;
                }
            }
            // Sources with an empty identifier skip the store and change only the container.
            if (contactSource.identifier().length() > 0
                    && Globals.contactManager().deleteContactGroup(contactSource.identifier(), mGroup.identifier()) != 0) {
                isProcessing.postValue(false);
                SACError error = Globals.contactManager().saError();
                if (error != null) {
                    setError(error.localizedMessage());
                }
                return;
            }
            // The container changes only after both persistent deletes have succeeded.
            sourceContainer.deleteGroup(mGroup.index());
            setDataChanged(true);
            isProcessing.postValue(false);
            // Posted last; the activity shows a toast and finishes when it receives it.
            mDeleteGroupSuccess.postValue(true);
        });
    }

    public void deleteGroupAndContacts() {
        SACSourceContainer sourceContainer = mSourceContainer.getValue();
        if (sourceContainer == null) {
            return;
        }
        SACContactSource contactSource = sourceContainer.source();
        if (contactSource == null) {
            return;
        }
        if (isProcessing.getValue() != null && isProcessing.getValue() == true) {
            return;
        }
        isProcessing.postValue(true);

        mExecutorService.execute(() -> {
            // Fetched with an empty filter, so the whole group is deleted, not just the current
            // search results. The same array is used for all three layers.
            SACContact[] matchedContacts = sourceContainer.getAlllGroupContacts(mGroup.index(), "");

            if (contactSource.identifier().length() > 0 && contactSource.sourceType() == SACContants.SACContactSourceType_Phone) {
                // Device contacts are deleted one at a time under the source's account. The first
                // failure stops the loop, and contacts deleted before it stay deleted.
                for (int i = 0; matchedContacts != null && i < matchedContacts.length; i++) {
                    SACContact contact = matchedContacts[i];
                    SAOperationResult devResult = NativeContactUtil.deleteContact(
                            SAContactsApplication.sContext,
                            contactSource.devAccountName(),
                            contactSource.devAccountType(),
                            contact.devContactId());
                    if (!devResult.success) {
                        isProcessing.postValue(false);
                        setError(devResult.localizedMessage());
                        return;
                    }
                }
                // The device group is removed only after all of its device contacts are gone.
                SAOperationResult devResult = NativeContactUtil.deleteGroup(
                        SAContactsApplication.sContext, mGroup.devGroupId());
                if (!devResult.success) {
                    isProcessing.postValue(false);
                    setError(devResult.localizedMessage());
                    return;
                }
            }
            // Sources with an empty identifier skip both store deletes and change only the container.
            boolean stored = contactSource.identifier().length() > 0;
            // Example: with 3 contacts in a stored source there are three deleteContact calls and
            // then one deleteContactGroup. With an empty identifier, stored is false and both
            // steps are skipped.
            for (int i = 0; stored && matchedContacts != null && i < matchedContacts.length; i++) {
                SACContact contact = matchedContacts[i];
                if (Globals.contactManager().deleteContact(contactSource.identifier(), contact.identifier()) != 0) {
                    isProcessing.postValue(false);
                    SACError error = Globals.contactManager().saError();
                    if (error != null) {
                        setError(error.localizedMessage());
                    }
                    return;
                }
            }
            if (stored && Globals.contactManager().deleteContactGroup(contactSource.identifier(), mGroup.identifier()) != 0) {
                isProcessing.postValue(false);
                SACError error = Globals.contactManager().saError();
                if (error != null) {
                    setError(error.localizedMessage());
                }
                return;
            }
            // Contacts are removed from the container by index, and the group after them.
            for (int i = 0; matchedContacts != null && i < matchedContacts.length; i++) {
                SACContact contact = matchedContacts[i];
                sourceContainer.deleteContact(contact.index());
            }
            sourceContainer.deleteGroup(mGroup.index());
            setDataChanged(true);
            isProcessing.postValue(false);
            mDeleteGroupSuccess.postValue(true);
        });
    }

    /**
     * Called when the external editor returns, regardless of its result. The inherited
     * doAfterUpdateRawContact works from mEditOrigContactIndex, and the isProcessing guard used by
     * loads and deletes is not checked here.
     */
    public void updateContact() {
        isProcessing.postValue(true);

        mExecutorService.execute(() -> {
            SAOperationResult result = doAfterUpdateRawContact(mSourceContainer.getValue(), mEditOrigContactIndex);
            if (result.success) {
                setDataChanged(true);
                mNeedRefreshContactList.postValue(true);
            }
            isProcessing.postValue(false);
        });
    }

    public boolean hasGroups(SACContact contact) {
        SACSourceContainer sourceContainer = mSourceContainer.getValue();
        // Container lookup by index, which needs loadContactList to have run.
        return sourceContainer.contactHasGroups(contact.index());
    }

    public void setDataChanged(boolean dataChanged) {
        mDataChanged = dataChanged;
        mSavedStateHandle.set(KEY_DATA_CHANGED, mDataChanged);
    }

    public boolean isDataChanged() {
        return mDataChanged;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public int getGroupContactsCount() {
        // Counts the whole group by fetching all of its contacts with an empty filter, on the
        // caller's thread.
        return mSourceContainer.getValue().getAlllGroupContacts(mGroup.index(), "").length;
    }

    public void setEditOrigContactIndex(int index) {
        mEditOrigContactIndex = index;
        mSavedStateHandle.set(KEY_EDIT_ORIG_CONTACT_INDEX, mEditOrigContactIndex);
    }

    public int getEditOrigContactIndex() {
        return mEditOrigContactIndex;
    }

    public LiveData<List<SACContact>> getContactList() {
        return mContactArray;
    }

    public LiveData<SACSourceContainer> getSourceContainer() {
        return mSourceContainer;
    }

    public LiveData<Boolean> getNeedRefreshContactList() {
        return mNeedRefreshContactList;
    }

    public void setNeedRefreshContactList(boolean needRefresh) {
        // Uses setValue, so it must be called on the main thread; the activity calls it from an
        // observer.
        mNeedRefreshContactList.setValue(needRefresh);
    }

    public LiveData<Boolean> getDeleteGroupSuccess() {
        return mDeleteGroupSuccess;
    }
}
