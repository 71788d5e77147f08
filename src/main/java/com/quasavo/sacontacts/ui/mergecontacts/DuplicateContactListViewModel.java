/*
 * Loads groups of duplicate contacts from a native source container on a background executor and
 * merges each group into its first contact, either one group at a time or all groups in a row.
 * loadDuplicateContactList sets the container and duplicate type and calls loadData, which
 * publishes to mDuplicateGroups when the search text is empty and to mSearchedGroups otherwise.
 * Merge-all runs mergeNext from mCurrentMergingIdex. A group with a conflict is handed to
 * mergeGroup for the user to resolve, and the loop returns with merge-all still set. The merge
 * flag, index, search text and data-changed flag are mirrored in SavedStateHandle.
 */
package com.quasavo.sacontacts.ui.mergecontacts;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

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
import com.quasavo.sacontacts.csdk.SACMergedContact;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SAOperationResult;
import com.quasavo.sacontacts.utils.NativeContactUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DuplicateContactListViewModel extends BaseViewModel {
    /**
     * Keys for the values the constructor reads back from the saved state after the view model is
     * recreated.
     */
    private static final String KEY_CURRENT_MERGING_INDEX = "current_merging_index";
    private static final String KEY_DATA_CHANGED = "data_changed";
    private static final String KEY_IS_MERGING_ALL = "is_merging_all";
    private static final String KEY_SEARCH_TEXT = "search_text";
    /**
     * Holds the unfiltered groups; mergeNext and doMerge work on this list, never on search
     * results.
     */
    private final MutableLiveData<List<DuplicateContactGroup>> mDuplicateGroups;
    /**
     * Receives load results only while the search text is non-empty.
     */
    private final MutableLiveData<List<DuplicateContactGroup>> mSearchedGroups;
    private MutableLiveData<SACSourceContainer> mSourceContainer = new MutableLiveData<>();
    private MutableLiveData<SACMergedContact> mMergedContact = new MutableLiveData<>();
    /**
     * The group whose merged contact is shown to the user, paired with mMergedContact so the
     * no-argument doMerge can finish a manual merge.
     */
    private MutableLiveData<DuplicateContactGroup> mDupContactGroup = new MutableLiveData<>();
    /**
     * Passed to getDupContactTitles; only loadDuplicateContactList sets it.
     */
    private int mDupType;
    private String mSearchText = "";
    private boolean mDataChanged = false;
    private boolean mIsMergingAll = false;
    /**
     * Position in mDuplicateGroups of the next group merge-all will try.
     */
    private int mCurrentMergingIdex = 0;

    public DuplicateContactListViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
        mDuplicateGroups = new MutableLiveData<>();
        // Starting with an empty list means a mergeNext before any load sees zero groups and
        // simply ends merge-all.
        mDuplicateGroups.setValue(new ArrayList<>());
        mSearchedGroups = new MutableLiveData<>();

        mSearchText = "";
        // Each saved value replaces its default only when present in the saved state.
        Boolean dataChanged = mSavedStateHandle.get(KEY_DATA_CHANGED);
        if (dataChanged != null) {
            mDataChanged = dataChanged;
        }
        String searchText = mSavedStateHandle.get(KEY_SEARCH_TEXT);
        if (searchText != null) {
            mSearchText = searchText;
        }
        Boolean isMergingAll = mSavedStateHandle.get(KEY_IS_MERGING_ALL);
        if (isMergingAll != null) {
            mIsMergingAll = isMergingAll;
        }
        Integer currentMergingIdex = mSavedStateHandle.get(KEY_CURRENT_MERGING_INDEX);
        if (currentMergingIdex != null) {
            mCurrentMergingIdex = currentMergingIdex;
        }
    }

    //region getters and setters
    public String getSearchText() {
        return mSearchText;
    }

    /**
     * Each setter also writes to the saved state so the value survives recreation.
     */
    public void setDataChanged(boolean dataChanged) {
        mDataChanged = dataChanged;
        mSavedStateHandle.set(KEY_DATA_CHANGED, mDataChanged);
    }

    public boolean isDataChanged() {
        return mDataChanged;
    }

    public void setIsMergingAll(boolean isMergingAll) {
        mIsMergingAll = isMergingAll;
        mSavedStateHandle.set(KEY_IS_MERGING_ALL, mIsMergingAll);
    }

    public boolean isIsMergingAll() {
        return mIsMergingAll;
    }

    public void setCurrentMergingIdex(int currentMergingIdex) {
        mCurrentMergingIdex = currentMergingIdex;
        mSavedStateHandle.set(KEY_CURRENT_MERGING_INDEX, mCurrentMergingIdex);
    }

    public int currentMergingIdex() {
        return mCurrentMergingIdex;
    }

    public LiveData<List<DuplicateContactGroup>> getDuplicateGroups() {
        return mDuplicateGroups;
    }

    public LiveData<List<DuplicateContactGroup>> getSearchedGroups() {
        return mSearchedGroups;
    }

    public LiveData<SACMergedContact> getMergedContact() {
        return mMergedContact;
    }
    //endregion

    public void loadDuplicateContactList(long sourceContainerPtr, int dupType) {
        mDupType = dupType;
        mSearchText = "";

        // A new LiveData drops any merged contact from an earlier load; observers attached to the
        // previous instance get no further values.
        mMergedContact = new MutableLiveData<>();

        SACSourceContainer container = new SACSourceContainer(sourceContainerPtr);
        container.setWeakReference(true);
        // setValue must run on the main thread, so this method must be called there.
        mSourceContainer.setValue(container);
        loadData();
    }

    public void loadData() {
        Boolean processing = isProcessing.getValue();
        // A load already in progress makes this call a no-op, so a search issued mid-load is not
        // run.
        if (processing != null && processing) return;
        isProcessing.postValue(true);
        mExecutorService.execute(() -> {
            SACSourceContainer sourceContainer = mSourceContainer.getValue();
            // getDupContactContacts(i) is indexed by position in these titles, so it must follow
            // this call on the same container; null arrays count as empty.
            String[] titles = sourceContainer.getDupContactTitles(mDupType, mSearchText);
            ArrayList<DuplicateContactGroup> groups = new ArrayList<>();
            for (int i = 0; (titles != null) && (i < titles.length); i++) {
                SACContact[] cs = sourceContainer.getDupContactContacts(i);
                ArrayList<SACContact> contacts = new ArrayList<>();
                for (int j = 0; (cs != null) && (j < cs.length); j++) {
                    contacts.add(cs[j]);
                }
                groups.add(new DuplicateContactGroup(titles[i], contacts));
            }
            // The same loader serves both lists, chosen by whether a search is active.
            if (TextUtils.isEmpty(mSearchText)) {
                mDuplicateGroups.postValue(groups);
            }
            else {
                mSearchedGroups.postValue(groups);
            }
            isProcessing.postValue(false);
        });
    }

    public void searchGroups(String searchText) {
        mSearchText = searchText;
        // Persisted so the search survives recreation, then reloaded through loadData.
        mSavedStateHandle.set(KEY_SEARCH_TEXT, mSearchText);
        loadData();
    }

    public void startMergeAll() {
        setIsMergingAll(true);
        // Merge-all always restarts from the first group at zero progress.
        setCurrentMergingIdex(0);
        setProgressMessage(SAContactsApplication.sContext.getString(R.string.merging));
        setProgress(0);
        mergeNext();
    }

    public void stopMergeAll() {
        setIsMergingAll(false);
        hideProgress();
    }

    public void mergeNext() {
        // Runs the merge loop off the main thread; the loop reads mIsMergingAll on each pass, so
        // stopMergeAll ends it before the next group.
        mExecutorService.execute(() -> {
            List<DuplicateContactGroup> groups = mDuplicateGroups.getValue();
            // The current index is kept in the saved state so merging can resume after a conflict
            while (mIsMergingAll && mCurrentMergingIdex < groups.size()) {
                // Progress is the share of groups already passed, for example index 3 of 8 groups
                // gives 3 * 100 / 8 = 37.5, rounded to 38.
                setProgress((int) Math.round(mCurrentMergingIdex * 100.0 / groups.size()));
                SACSourceContainer sourceContainer = mSourceContainer.getValue();
                DuplicateContactGroup group = groups.get(mCurrentMergingIdex);
                // Groups with one contact or none need no merge; doMerge trims merged groups to
                // one contact, so they are skipped here on later passes.
                if (group.getContacts().size() <= 1) {
                    setCurrentMergingIdex(mCurrentMergingIdex + 1);
                    continue;
                }
                // get contacts
                ArrayList<SACContact> contacts = (ArrayList<SACContact>) group.getContacts();
                // Get groups
                SACContactGroup[] gs = sourceContainer.getContactsGroups(contacts);
                ArrayList<SACContactGroup> groupList = new ArrayList<>();
                for (int i = 0; i < gs.length; i++) {
                    groupList.add(gs[i]);
                }

                SACMergedContact mergedContact = new SACMergedContact(contacts, groupList);
                // The return keeps merge-all on and the index unchanged; once the user's doMerge
                // trims that group, a later mergeNext skips it and continues.
                if (mergedContact.hasConflict()) {
                    // conflicts are resolved by the user on the main thread
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mergeGroup(group);
                    });
                    return;
                }
                else if (doMerge(mergedContact, group)) {
                    setCurrentMergingIdex(mCurrentMergingIdex + 1);
                    // Each successful merge moves the index forward, then schedules a fresh run
                    // after 100 ms through the main thread instead of looping.
                    new Handler(Looper.getMainLooper()).postDelayed(this::mergeNext, 100);
                    return;
                }
                else {
                    // doMerge has already set the error; breaking ends merge-all below.
                    break;
                }
            }
            // Reached when every group is passed, merge-all was stopped, or a merge failed.
            setIsMergingAll(false);
            hideProgress();
        });
    }

    /**
     * Prepares a group for manual merging; unlike mergeNext it sorts the groups by name with the
     * default locale's collator before building the merged contact.
     */
    public void mergeGroup(DuplicateContactGroup group) {
        // get source container
        SACSourceContainer sourceContainer = mSourceContainer.getValue();
        // Get contacts
        ArrayList<SACContact> contacts = (ArrayList<SACContact>) group.getContacts();
        // Get groups
        SACContactGroup[] gs = sourceContainer.getContactsGroups(contacts);
        ArrayList<SACContactGroup> groups = new ArrayList<>();
        for (int i = 0; i < gs.length; i++) {
            groups.add(gs[i]);
        }
        // Sort groups by group names
        Collator collator = Collator.getInstance(Locale.getDefault());
        Collections.sort(groups, new Comparator<SACContactGroup>() {
            @Override
            public int compare(SACContactGroup g1, SACContactGroup g2) {
                return collator.compare(g1.name(), g2.name());
            }
        });
        SACMergedContact mergedContact = new SACMergedContact(contacts, groups);
        // postValue lets this run from any thread, but the values arrive on the main thread later,
        // so doMerge() sees them only after that.
        mMergedContact.postValue(mergedContact);
        mDupContactGroup.postValue(group);
    }

    /**
     * Finishes a manual merge with the values posted by mergeGroup; returns false if either is
     * missing.
     */
    public boolean doMerge() {
        SACMergedContact mergedContact = mMergedContact.getValue();
        if (mergedContact == null) return false;
        DuplicateContactGroup dupContactGroup = mDupContactGroup.getValue();
        if (dupContactGroup == null) return false;
        return doMerge(mergedContact, dupContactGroup);
    }

    /**
     * Steps run in order: update the first contact, delete the rest, set the merged groups, trim
     * the group. A failure sets an error and returns false, and writes already made stay in place.
     */
    public boolean doMerge(SACMergedContact mergedContact, DuplicateContactGroup dupContactGroup) {
        // get source container
        SACSourceContainer sourceContainer = mSourceContainer.getValue();
        if (sourceContainer == null) return false;
        // get source
        SACContactSource source = sourceContainer.source();
        if (source == null) return false;
        // get merged contacts and groups
        if (mergedContact == null) return false;
        if (dupContactGroup == null) return false;
        SACContact mergedContactInfo = mergedContact.getMergedContact();
        ArrayList<SACContactGroup> mergedContactGroups = mergedContact.getMergedGroups();
        // update the first contact
        if (mergedContactInfo == null) return false;
        List<SACContact> contactsToBeDeleted = dupContactGroup.getContacts();
        // The first contact survives and takes the merged fields; the others are deleted.
        SACContact mainContact = contactsToBeDeleted.get(0);
        mainContact.copyFromContact(mergedContactInfo);
        // update main contact in the source
        if (source.identifier().length() > 0) {
            // Phone sources are written to the device contacts store first, then to the contact
            // manager, where a non-zero result means failure.
            if (source.sourceType() == SACContants.SACContactSourceType_Phone) {
                SAOperationResult result = NativeContactUtil.updateContact(SAContactsApplication.sContext, source.devAccountType(), source.devAccountName(), mainContact);
                if (!result.success) {
                    setError(result.localizedMessage());
                    return false;
                }

            }
            if (Globals.contactManager().updateContact(source.identifier(), mainContact) != 0) {
                setError(Globals.contactManager().saError().localizedMessage());
                return false;
            }
        }
        // delete other contacts
        for (int i = 1; i < contactsToBeDeleted.size(); i++) {
            SACContact contact = contactsToBeDeleted.get(i);
            if (source.identifier().length() > 0) {
                if (source.sourceType() == SACContants.SACContactSourceType_Phone) {
                    SAOperationResult result = NativeContactUtil.deleteContact(SAContactsApplication.sContext, source.devAccountName(), source.devAccountType(), contact.devContactId());
                    if (!result.success) {
                        setError(result.localizedMessage());
                        return false;
                    }
                }
                if (Globals.contactManager().deleteContact(source.identifier(), contact.identifier()) != 0) {
                    setError(Globals.contactManager().saError().localizedMessage());
                    return false;
                }
            }
            // The contact leaves the in-memory container whether or not the source has an
            // identifier.
            sourceContainer.deleteContact(contact.index());
        }
        // update groups of the main contact
        if (source.identifier().length() > 0) {
            // Both id lists are filled in the same order from the merged groups.
            String[] groupIdentifiers = new String[mergedContactGroups.size()];
            ArrayList<String> devGroupIds = new ArrayList<>();
            for (int i = 0; i < mergedContactGroups.size(); i++) {
                groupIdentifiers[i] = mergedContactGroups.get(i).identifier();
                devGroupIds.add(mergedContactGroups.get(i).devGroupId());
            }
            if (source.sourceType() == SACContants.SACContactSourceType_Phone) {
                SAOperationResult result = NativeContactUtil.setContactGroups(SAContactsApplication.sContext, mainContact.devContactId(), devGroupIds);
                if (!result.success) {
                    setError(result.localizedMessage());
                    return false;
                }
            }
            if (Globals.contactManager().updateContactGroups(source.identifier(), mainContact.identifier(), groupIdentifiers) != 0) {
                setError(Globals.contactManager().saError().localizedMessage());
                return false;
            }
        }
        if (contactsToBeDeleted.size() > 1) {
            // Trimming to the main contact marks the group as merged so merge-all skips it.
            contactsToBeDeleted.subList(1, contactsToBeDeleted.size()).clear();
        }
        // Reposts the same list instance that mergeNext reads, so observers redraw without a new
        // list.
        mDuplicateGroups.postValue(mDuplicateGroups.getValue());
        setDataChanged(true);
        return true;
    }

    public LiveData<SACSourceContainer> getSourceContainer() {
        return mSourceContainer;
    }
}
