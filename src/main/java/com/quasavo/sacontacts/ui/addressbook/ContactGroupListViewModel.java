/*
 * Holds the state for the group-membership screen: the contact and source container rebuilt from
 * native handles, all groups matching the current search, the groups the contact is in, and the
 * checked group indexes. loadData fetches and sorts both lists on the executor, posts them as
 * LiveData, then swaps the checked set on the main thread and reruns once if another load was
 * asked for meanwhile. setGroupChecked writes one membership change to the device address book
 * when needed, the container and the contact manager, and only then updates the checked set.
 * Search text and the data-changed flag are kept in saved state to survive process death.
 */
package com.quasavo.sacontacts.ui.addressbook;

import android.os.Handler;
import android.os.Looper;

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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ContactGroupListViewModel extends BaseViewModel {
    private SACContact mContact;
    /**
     * Indexes of groups the contact belongs to among those currently listed; changed on the main
     * thread, where the adapter reads it during binds.
     */
    private Set<Integer> mCheckedGroupIndexes = new HashSet<>();
    private String mSearchText = "";

    private static final String KEY_SEARCH_TEXT = "search_text";
    private static final String KEY_DATA_CHANGED = "data_changed";

    private boolean mDataChanged = false;

    /**
     * Hands load results back to the main thread, where mLoading, mReloadPending and the checked
     * set are changed.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mLoading = false;
    private boolean mReloadPending = false;


    private MutableLiveData<SACSourceContainer> mSourceContainer = new MutableLiveData<>();
    private MutableLiveData<List<SACContactGroup>> mAllGroupArray = new MutableLiveData<>();
    private MutableLiveData<List<SACContactGroup>> mContactGroupArray = new MutableLiveData<>();

    /**
     * Restores the search text and data-changed flag written by searchGroups and setDataChanged;
     * absent keys leave the defaults.
     */
    public ContactGroupListViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);

        mSearchText = "";
        Boolean dataChanged = mSavedStateHandle.get(KEY_DATA_CHANGED);
        if (dataChanged != null) {
            mDataChanged = dataChanged;
        }
        String text = mSavedStateHandle.get(KEY_SEARCH_TEXT);
        if (text != null) {
            mSearchText = text;
        }
    }

    public void loadGroupList(long containerHandle, long contactHandle) {
        mContact = new SACContact(contactHandle);
        mContact.setWeakReference(true);
        SACSourceContainer container = new SACSourceContainer(containerHandle);
        container.setWeakReference(true);
        // setValue publishes the container at once, so loadData on the next line already sees it;
        // setValue must be called on the main thread.
        mSourceContainer.setValue(container);
        loadData();
    }

    public void loadData() {
        // Acts as a re-entrancy guard. A call made while a load is running is queued and run once
        // that load ends, so a search typed during a load is still applied.
        if (mLoading) {
            mReloadPending = true;
            return;
        }
        mLoading = true;
        isProcessing.postValue(true);
        mExecutorService.execute(() -> {
            SACContactGroup[] groups = mSourceContainer.getValue().getAllGroups(mSearchText);
            List<SACContactGroup> groupList = new ArrayList<>(Arrays.asList(groups));

            // PRIMARY strength compares base letters only, so case and accents are ignored: "Work"
            // and "work" compare equal and keep their source order, since Collections.sort is
            // stable.
            Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);
            Collections.sort(groupList, new Comparator<SACContactGroup>() {
                @Override
                public int compare(SACContactGroup o1, SACContactGroup o2) {
                    return collator.compare(o1.name(), o2.name());
                }
            });

            mAllGroupArray.postValue(groupList);

            SACContactGroup[] contactGroups = mSourceContainer.getValue().getContactGroups(mContact.index());
            ArrayList<SACContactGroup> contactGroupList = new ArrayList<>(Arrays.asList(contactGroups));
            Collections.sort(contactGroupList, new Comparator<SACContactGroup>() {
                @Override
                public int compare(SACContactGroup o1, SACContactGroup o2) {
                    return collator.compare(o1.name(), o2.name());
                }
            });

            mContactGroupArray.postValue(contactGroupList);

            // The checked set is rebuilt only from groups that are both visible under the current
            // search and hold the contact. A search therefore drops checked indexes for groups it
            // hides. The set is built on the background thread and applied on the main thread.
            Set<Integer> checkedGroupIndexes = new HashSet<>();
            // Example: if the contact is in groups with indexes 2 and 5 and the search shows 1, 2
            // and 3, only 2 ends up checked.
            for (SACContactGroup contactGroup : contactGroups) {
                for (int i = 0; i < groupList.size(); i++) {
                    SACContactGroup group = groupList.get(i);
                    if (contactGroup.index() == group.index()) {
                        checkedGroupIndexes.add(contactGroup.index());
                    }
                }
            }

            // Clearing and refilling the existing set rather than replacing it keeps the reference
            // returned by getCheckedGroupIndexes current.
            mMainHandler.post(() -> {
                mCheckedGroupIndexes.clear();
                mCheckedGroupIndexes.addAll(checkedGroupIndexes);
                isProcessing.setValue(false);
                mLoading = false;
                // At most one queued reload runs, however many calls arrived during the load, and
                // it reads the latest search text.
                if (mReloadPending) {
                    mReloadPending = false;
                    loadData();
                }
            });
        });
    }

    /**
     * The text is saved before loading so a recreated view model restarts from the same filter.
     */
    public void searchGroups(String searchText) {
        mSearchText = searchText;
        mSavedStateHandle.set(KEY_SEARCH_TEXT, mSearchText);
        loadData();
    }

    /**
     * Runs on the caller's thread with no loading indicator. A null container or source returns
     * with nothing changed and no error.
     */
    public void setGroupChecked(SACContactGroup group, boolean checked) {
        SACSourceContainer container = mSourceContainer.getValue();
        if (container == null) {
            return;
        }

        SACContactSource source = container.source();
        if (source == null) {
            return;
        }

        // device contacts also have to be updated in the system address book
        if (source.sourceType() == SACContants.SACContactSourceType_Phone) {
            SAOperationResult result;
            if (checked) {
                result = NativeContactUtil.addGroupMember(SAContactsApplication.sContext,
                        group.devGroupId(), mContact.devContactId());
            }
            else {
                result = NativeContactUtil.removeGroupMember(SAContactsApplication.sContext,
                        group.devGroupId(), mContact.devContactId());
            }
            // On failure the error is reported and nothing else is touched, so the container and
            // checked set keep the old membership.
            if (!result.success) {
                setError(result.localizedMessage());
                return;
            }
        }

        if (checked) {
            container.addGroupMember(group.index(), mContact.index());
        }
        else {
            container.deleteGroupMember(group.index(), mContact.index());
        }
        // update address book
        SACContactGroup[] contactGroups = container.getContactGroups(mContact.index());
        // The contact manager receives the full list of group identifiers after the change, not a
        // delta: a contact in A and B that is added to C sends A, B and C.
        ArrayList<String> groupIdList = new ArrayList<>();
        for (int i = 0; i < contactGroups.length; i++) {
            groupIdList.add(contactGroups[i].identifier());
        }
        String[] groupIdentifiers = groupIdList.toArray(new String[0]);
        int rc = Globals.contactManager().updateContactGroups(source.identifier(),
                mContact.identifier(), groupIdentifiers);
        // A nonzero return code is a failure; an error message is reported only if the manager
        // supplies one, and the checked set and changed flag are left as they were.
        if (rc != 0) {
            SACError error = Globals.contactManager().saError();
            if (error != null) {
                setError(error.localizedMessage());
            }
            return;
        }

        // Reached only after every store succeeded; mirrors the change locally so isGroupChecked
        // reflects it without a reload.
        if (checked) {
            mCheckedGroupIndexes.add(group.index());
        }
        else {
            mCheckedGroupIndexes.remove(group.index());
        }
        setDataChanged(true);
    }

    /**
     * Also written to saved state so the result sent back on finish survives process death.
     */
    public void setDataChanged(boolean dataChanged) {
        mDataChanged = dataChanged;
        mSavedStateHandle.set(KEY_DATA_CHANGED, mDataChanged);
    }

    public boolean isDataChanged() {
        return mDataChanged;
    }

    /**
     * Returns the live set itself, not a copy, so callers see later updates.
     */
    public Set<Integer> getCheckedGroupIndexes() {
        return mCheckedGroupIndexes;
    }

    public SACContact getContact() {
        return mContact;
    }

    public LiveData<List<SACContactGroup>> getAllGroupList() {
        return mAllGroupArray;
    }

    public LiveData<List<SACContactGroup>> getContactGroupList() {
        return mContactGroupArray;
    }

    public LiveData<SACSourceContainer> getSourceContainer() {
        return mSourceContainer;
    }
}
