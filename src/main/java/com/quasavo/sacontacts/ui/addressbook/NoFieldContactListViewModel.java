/*
 * Keeps the contacts of one source container that lack a given field, sorted by full name, and
 * publishes them through LiveData for the list screen. loadContactList wraps a native container
 * handle and must run first, because loadData, searchContacts, hasGroups, updateContact and both
 * delete paths read the container back from mSourceContainer. A delete goes to the phone's native
 * contacts first when the source is a phone source, then to the contact manager, then to the
 * in-memory container, and it stops with setError at the first step that fails. The search text,
 * the data-changed flag and the index of the contact being edited are also written to
 * SavedStateHandle, and the constructor restores them.
 */
package com.quasavo.sacontacts.ui.addressbook;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACContact;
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

public class NoFieldContactListViewModel extends BaseViewModel {

    /**
     * Keys for the three values that are written to SavedStateHandle and read back in the
     * constructor.
     */
    private static final String KEY_DATA_CHANGED = "data_changed";
    private static final String KEY_SEARCH_TEXT = "search_text";
    private static final String KEY_EDIT_ORIG_CONTACT_INDEX = "edit_orig_contact_index";

    private MutableLiveData<SACSourceContainer> mSourceContainer = new MutableLiveData<>();
    private MutableLiveData<List<SACContact>> mSearchedContactArray = new MutableLiveData<>();
    private MutableLiveData<Boolean> mNeedRefreshContactList = new MutableLiveData<>();
    private MutableLiveData<Boolean> mClearAllSuccess = new MutableLiveData<>();

    /**
     * Passed unchanged to getMissingFieldContacts as its first argument; only loadContactList sets
     * it.
     */
    private int mNoFieldType = 0;
    private String mSearchText = "";
    private boolean mDataChanged = false;
    /**
     * Stays -1 until setEditOrigContactIndex is called; updateContact passes it to
     * doAfterUpdateRawContact.
     */
    private int mEditOrigContactIndex = -1;

    /**
     * Main-thread handler that lets the worker in clearAllContacts schedule loadData back on the
     * main thread.
     */
    private final Handler mMainHandler;

    public NoFieldContactListViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);

        mMainHandler = new Handler(Looper.getMainLooper());

        // Each saved value replaces its default only when SavedStateHandle holds an entry for it,
        // so a fresh screen keeps "", false and -1.
        mSearchText = "";
        Boolean value = mSavedStateHandle.get(KEY_DATA_CHANGED);
        if (value != null) {
            mDataChanged = value;
        }
        String searchText = mSavedStateHandle.get(KEY_SEARCH_TEXT);
        if (searchText != null) {
            mSearchText = searchText;
        }
        Integer editOrigContactIndex = mSavedStateHandle.get(KEY_EDIT_ORIG_CONTACT_INDEX);
        if (editOrigContactIndex != null) {
            mEditOrigContactIndex = editOrigContactIndex;
        }
    }

    /**
     * setValue, not postValue, stores the container at once, so the worker that loadData starts
     * next already finds it in getValue(); setValue also means this must be called on the main
     * thread.
     */
    public void loadContactList(long containerHandle, int noFieldType) {
        mNoFieldType = noFieldType;
        
        SACSourceContainer sourceContainer =
                new SACSourceContainer(containerHandle);
        sourceContainer.setWeakReference(true);
        mSourceContainer.setValue(sourceContainer);
        
        loadData();
    }

    public void loadData() {
        // Skips the load while a previous load or update still has isProcessing set to true; a
        // null flag counts as idle.
        if (isProcessing.getValue() != null && isProcessing.getValue().booleanValue()) {
            return;
        }
        isProcessing.postValue(true);

        mExecutorService.execute(() -> {
            // PRIMARY strength compares base letters only, so case and accent differences do not
            // change the order, e.g. "anna" and "Anna" compare equal.
            Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);
            
            // Uses the stored mSearchText, so after a restore the first load is already filtered
            // by the saved search.
            SACContact[] allMissingFieldContacts =
                    mSourceContainer.getValue().getMissingFieldContacts(mNoFieldType, mSearchText);
            // Copied into an ArrayList because Arrays.asList is fixed-size, and deleteContact
            // later removes entries from this same list.
            List<SACContact> missingFieldContactList =
                    new ArrayList<>(Arrays.asList(allMissingFieldContacts));

            Collections.sort(missingFieldContactList, new Comparator<SACContact>() {
                @Override
                public int compare(SACContact c1, SACContact c2) {
                    // Compare full name
                    return collator.compare(c1.fullName(), c2.fullName());
                }
            });

            // The sorted list is posted before the processing flag is cleared, so observers see
            // the new data before the list counts as idle.
            mSearchedContactArray.postValue(missingFieldContactList);
            isProcessing.postValue(false);
        });
    }

    /**
     * Unlike loadData, this has no busy check. On success it marks the data changed and posts a
     * refresh request for the observer of getNeedRefreshContactList.
     */
    public void updateContact() {
        isProcessing.postValue(true);

        mExecutorService.execute(() -> {
            SAOperationResult result =
                    doAfterUpdateRawContact(mSourceContainer.getValue(), mEditOrigContactIndex);
            if (result.success) {
                setDataChanged(true);
                mNeedRefreshContactList.postValue(true);
            }
            isProcessing.postValue(false);
        });
    }

    // Contact List
    public boolean deleteContact(SACContact deleteContact) {
        // Runs on the calling thread and returns false without any change when no container or
        // source is loaded.
        SACSourceContainer sourceContainer = mSourceContainer.getValue();
        if (sourceContainer == null || sourceContainer.source() == null) {
            return false;
        }

        SACContactSource source = sourceContainer.source();
        // With an empty source identifier both backend deletes are skipped, and the contact is
        // only removed from the in-memory container.
        if (source.identifier().length() > 0) {
            // Phone sources with a device contact id are deleted from the native contacts first,
            // so a native failure leaves the contact manager and the container unchanged.
            if (source.sourceType() == SACContants.SACContactSourceType_Phone && deleteContact.devContactId() != null) {
                try {
                    SAOperationResult result = NativeContactUtil.deleteContact(SAContactsApplication.sContext,
                            deleteContact.devContactId());
                    if (!result.success) {
                        setError(result.localizedMessage());
                        return false;
                    }
                } catch (NumberFormatException e) {
                    // A NumberFormatException from the native delete is reported through setError
                    // like any other failure.
                    setError(SAOperationResult.error(e).localizedMessage());
                    return false;
                }
            }
            // Any non-zero status counts as failure. The message is set only when the manager has
            // an SACError, but false is returned either way.
            int deleteStatus = Globals.contactManager().deleteContact(
                    source.identifier(), deleteContact.identifier());
            if (deleteStatus != 0) {
                SACError saError = Globals.contactManager().saError();
                if (saError != null) {
                    setError(saError.localizedMessage());
                }
                return false;
            }
        }

        // The contact is found in the displayed list by index() rather than by position; the first
        // match is removed from that list and the same list is posted again.
        sourceContainer.deleteContact(deleteContact.index());
        List<SACContact> searchedContactArray = mSearchedContactArray.getValue();
        if (searchedContactArray != null) {
            for (int i = 0; i < searchedContactArray.size(); ++i) {
                if (searchedContactArray.get(i).index() == deleteContact.index()) {
                    searchedContactArray.remove(i);
                    mSearchedContactArray.postValue(searchedContactArray);
                    break;
                }
            }
        }
        setDataChanged(true);

        return true;
    }

    /**
     * Like loadData, this searches the missing-field contacts of the container sorted by full
     * name, but runs on the calling thread.
     */
    public void searchContacts(String searchText) {
        // The text is saved before searching, so a restored view model and any later loadData use
        // this same filter.
        mSearchText = searchText;
        mSavedStateHandle.set(KEY_SEARCH_TEXT, mSearchText);

        SACContact[] arraySearchedContacts =
                mSourceContainer.getValue().getMissingFieldContacts(mNoFieldType, searchText);
        List<SACContact> contactList = new ArrayList<>(Arrays.asList(arraySearchedContacts));
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(contactList, (c1, c2) -> collator.compare(c1.fullName(), c2.fullName()));
        mSearchedContactArray.postValue(contactList);
    }

    /**
     * Deletes every contact in the currently displayed list on a worker thread, stopping at the
     * first failure. Contacts deleted before the failure stay deleted.
     */
    public void clearAllContacts() {
        setProgressMessage(SAContactsApplication.sContext.getString(R.string.processing));
        setProgress(0);

        mExecutorService.execute(() -> {
            boolean completed = true;
            SACSourceContainer sourceContainer = mSourceContainer.getValue();
            List<SACContact> searchedContactList = mSearchedContactArray.getValue();
            // A null list runs no iterations and leaves completed true.
            for (int i = 0; searchedContactList != null && i < searchedContactList.size(); ++i) {
                // Progress is reported before each delete. With 4 contacts it is 0, 25, 50 and 75,
                // so the loop itself never reports 100.
                setProgress((int)(Math.round(i * 100.0 / searchedContactList.size())));

                SACContact contact = searchedContactList.get(i);
                // The phone branch uses the source's account name and type together with the
                // device contact id, unlike deleteContact.
                if (sourceContainer.source().identifier().length() > 0) {
                    if (sourceContainer.source().sourceType() == SACContants.SACContactSourceType_Phone) {
                        SAOperationResult result = NativeContactUtil.deleteContact(
                                SAContactsApplication.sContext,
                                sourceContainer.source().devAccountName(),
                                sourceContainer.source().devAccountType(),
                                contact.devContactId());
                        if (!result.success) {
                            setError(result.localizedMessage());
                            completed = false;
                            break;
                        }
                    }
                    int deleteStatus = Globals.contactManager().deleteContact(
                            sourceContainer.source().identifier(), contact.identifier());
                    if (deleteStatus != 0) {
                        SACError saError = Globals.contactManager().saError();
                        if (saError != null) {
                            setError(saError.localizedMessage());
                        }
                        completed = false;
                        break;
                    }
                }
                // A contact is removed from the container only after both backend deletes succeed,
                // or at once when the source identifier is empty. The displayed list itself is not
                // trimmed here.
                sourceContainer.deleteContact(contact.index());
            }
            // Marked as changed even on failure, since some contacts may already be gone.
            setDataChanged(true);
            hideProgress();

            mClearAllSuccess.postValue(completed);

            // After a partial failure the list is reloaded on the main thread so that it shows
            // only the contacts that remain.
            if (!completed) {
                mMainHandler.post(this::loadData);
            }
        });
    }

    public int getNoFieldType() {
        return mNoFieldType;
    }

    /**
     * Requires a loaded container; the group check uses the contact's index().
     */
    public boolean hasGroups(SACContact contact) {
        return mSourceContainer.getValue().contactHasGroups(contact.index());
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setDataChanged(boolean value) {
        mDataChanged = value;
        mSavedStateHandle.set(KEY_DATA_CHANGED, mDataChanged);
    }

    public boolean isDataChanged() {
        return mDataChanged;
    }

    /**
     * Returns "" until loadContactList has stored a container.
     */
    public String getContactSourceTitle() {
        SACSourceContainer container = mSourceContainer.getValue();
        return container == null ? "" : container.source().title();
    }

    public void setEditOrigContactIndex(int value) {
        mEditOrigContactIndex = value;
        mSavedStateHandle.set(KEY_EDIT_ORIG_CONTACT_INDEX, mEditOrigContactIndex);
    }

    public int getEditOrigContactIndex() {
        return mEditOrigContactIndex;
    }

    public LiveData<Boolean> getNeedRefreshContactList() {
        return mNeedRefreshContactList;
    }

    /**
     * setValue must be called on the main thread.
     */
    public void setNeedRefreshContactList(boolean value) {
        mNeedRefreshContactList.setValue(value);
    }

    public LiveData<List<SACContact>> getSearchContacts() {
        return mSearchedContactArray;
    }

    public LiveData<SACSourceContainer> getSourceContainer() {
        return mSourceContainer;
    }

    public LiveData<Boolean> getClearAllSuccess() {
        return mClearAllSuccess;
    }
}
