/*
 * Loads the groups of one native container on a background executor and publishes them, sorted by
 * name, through LiveData for the group list screen. loadGroupList wraps the incoming handle and
 * starts the first load, and searchGroups stores new search text and starts another. loadData
 * keeps at most one load running: a call made during a load marks a pending reload, and the worker
 * loops until none is pending, so the newest search text is loaded last.
 */
package com.quasavo.sacontacts.ui.addressbook;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACContactGroup;
import com.quasavo.sacontacts.csdk.SACSourceContainer;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Holds all groups of one container, filtered by search text and sorted by name. Search text and
 * the changed flag survive process death through the saved state.
 */
public class GroupListViewModel extends BaseViewModel {
    private static final String KEY_SEARCH_TEXT = "search_text";
    private static final String KEY_DATA_CHANGED = "data_changed";

    /**
     * volatile, because the background worker reads it while searchGroups writes it from the
     * caller's thread.
     */
    private volatile String mSearchText = "";
    private boolean mDataChanged = false;

    /**
     * mLoading and mReloadPending are read and changed only while this lock is held, both by
     * callers of loadData and by the worker.
     */
    private final Object mLoadLock = new Object();
    private boolean mLoading = false;
    private boolean mReloadPending = false;

    private MutableLiveData<SACSourceContainer> mSourceContainer = new MutableLiveData<>();
    private MutableLiveData<List<SACContactGroup>> mGroupArray = new MutableLiveData<>();

    public GroupListViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);

        // On a fresh start these values are null, so the defaults above stay.
        Boolean dataChanged = mSavedStateHandle.get(KEY_DATA_CHANGED);
        if (dataChanged != null) {
            mDataChanged = dataChanged;
        }
        String text = mSavedStateHandle.get(KEY_SEARCH_TEXT);
        if (text != null) {
            mSearchText = text;
        }
    }

    public void loadGroupList(long containerHandle) {
        // The native container belongs to the caller that sent the intent, so only a weak wrapper
        // is kept here.
        SACSourceContainer container = new SACSourceContainer(containerHandle);
        container.setWeakReference(true);
        mSourceContainer.setValue(container);
        loadData();
    }

    public void loadData() {
        // A call made while a load is running runs one more load when the current one finishes.
        SACSourceContainer container = mSourceContainer.getValue();
        // There is no container until loadGroupList runs, so an earlier call does nothing.
        if (container == null) {
            return;
        }
        synchronized (mLoadLock) {
            if (mLoading) {
                mReloadPending = true;
                return;
            }
            mLoading = true;
        }
        isProcessing.postValue(true);
        // Each pass re-reads the search text and the container. Example: typing a starts a load;
        // typing ab during it sets the pending flag; after the results for a are posted, the loop
        // runs once more with ab.
        mExecutorService.execute(() -> {
            while (true) {
                String searchText = mSearchText;
                SACSourceContainer current = mSourceContainer.getValue();
                SACContactGroup[] groups = (current != null ? current : container).getAllGroups(searchText);
                List<SACContactGroup> groupList = new ArrayList<>(Arrays.asList(groups));

                // PRIMARY strength compares base letters only, so case and accents do not change
                // the order; family and Family compare as equal.
                Collator collator = Collator.getInstance(Locale.getDefault());
                collator.setStrength(Collator.PRIMARY);
                Collections.sort(groupList, (o1, o2) -> collator.compare(o1.name(), o2.name()));

                // postValue is needed off the main thread. When several posts land before the main
                // thread runs, observers may see only the latest.
                mGroupArray.postValue(groupList);
                // mLoading is cleared under the same lock that sets mReloadPending. A concurrent
                // loadData therefore either joins this loop or starts a fresh load.
                synchronized (mLoadLock) {
                    if (!mReloadPending) {
                        mLoading = false;
                        break;
                    }
                    mReloadPending = false;
                }
            }
            isProcessing.postValue(false);
        });
    }

    public void searchGroups(String searchText) {
        mSearchText = searchText;
        mSavedStateHandle.set(KEY_SEARCH_TEXT, mSearchText);
        loadData();
    }

    public int getGroupContactsCount(SACContactGroup group) {
        SACSourceContainer container = mSourceContainer.getValue();
        if (container == null) {
            return 0;
        }
        // Counts come straight from the container by group index; without a container the count is
        // 0.
        return container.getGroupContactsCount(group.index());
    }

    public void setDataChanged(boolean dataChanged) {
        mDataChanged = dataChanged;
        mSavedStateHandle.set(KEY_DATA_CHANGED, mDataChanged);
    }

    public boolean isDataChanged() {
        return mDataChanged;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public LiveData<List<SACContactGroup>> getGroupList() {
        return mGroupArray;
    }

    public LiveData<SACSourceContainer> getSourceContainer() {
        return mSourceContainer;
    }
}
