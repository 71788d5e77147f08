/*
 * Keeps one address-book source's contacts for a list screen and runs the load, search, add,
 * update and delete actions on it. loadContactList stores the source container, and every other
 * action reads it, so it must come first. loadData runs on the executor: it puts each contact into
 * one of the letter buckets A to Z or the catch-all "#", drops empty buckets and sorts each bucket
 * with a locale collator. It then posts the bucket titles and buckets as two lists whose positions
 * line up. Searching fills a separate flat list. The data-changed flag, the search text and the
 * index of the contact being edited are kept in SavedStateHandle, so they survive the view model
 * being recreated.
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
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACError;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SAOperationResult;
import com.quasavo.sacontacts.utils.LogUtil;
import com.quasavo.sacontacts.utils.NativeContactUtil;
import com.quasavo.sacontacts.utils.StringUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ContactListViewModel extends BaseViewModel {
    /**
     * Keys under which the three restorable fields are stored in the SavedStateHandle; the
     * constructor reads them back.
     */
    private static final String KEY_DATA_CHANGED = "data_changed";
    private static final String KEY_EDIT_ORIG_CONTACT_INDEX = "edit_orig_contact_index";
    private static final String KEY_SEARCH_TEXT = "search_text";

    private MutableLiveData<SACSourceContainer> mSourceContainer; // 通讯录中的一个用户

    private MutableLiveData<List<List<SACContact>>> mSectionArray; // 原始数据源，分好组
    private MutableLiveData<List<String>> mSectionTitleArray;
    private MutableLiveData<List<SACContact>> mSearchedContactArray; // 搜索后数据源
    private MutableLiveData<Boolean> mNeedRefreshContactList; //刷新联系人列表
    private String mSearchText; // 搜索关键字
    private boolean mDataChanged; // 数据是否修改过，已删除、新增、或更新
    private int mEditOrigContactIndex;// 正在编辑的原联系人索引，-1 表示没有

    /**
     * Bound to the main looper so that addContact can go back to the main thread to call setValue
     * and loadData.
     */
    private final Handler mMainHandler;

    public ContactListViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
        mSourceContainer = new MutableLiveData<>();
        mSectionArray = new MutableLiveData<>();
        mSectionTitleArray = new MutableLiveData<>();
        mSearchedContactArray = new MutableLiveData<>();
        mNeedRefreshContactList = new MutableLiveData<>();
        mSearchText = "";
        mDataChanged = false;
        mEditOrigContactIndex = -1;
        mMainHandler = new Handler(Looper.getMainLooper());

        // A key missing from the saved state leaves the default set above, so a fresh start has no
        // change, empty search text and edit index -1.
        Boolean dataChanged = mSavedStateHandle.get(KEY_DATA_CHANGED);
        if (dataChanged != null) {
            mDataChanged = dataChanged.booleanValue();
        }
        String searchText = mSavedStateHandle.get(KEY_SEARCH_TEXT);
        if (searchText != null) {
            mSearchText = searchText;
        }
        Integer origContactIndex = mSavedStateHandle.get(KEY_EDIT_ORIG_CONTACT_INDEX);
        if (origContactIndex != null) {
            mEditOrigContactIndex = origContactIndex.intValue();
        }
    }

    public void loadContactList(long containerHandle) {
        LogUtil.d("TAG0505", "ContactListViewModel 调用 loadContactList containerHandle = "+containerHandle);
        // Only the in-memory search text is cleared; the saved KEY_SEARCH_TEXT keeps its last
        // value until searchContacts writes it again.
        this.mSearchText = "";

        SACSourceContainer sourceContainer = new SACSourceContainer((containerHandle));
        sourceContainer.setWeakReference(true);
        mSourceContainer.setValue(sourceContainer);

        loadData();
    }

    public void loadData() {
        // Returns without queuing work while a load or write is already flagged as running, so a
        // call made during that time is dropped rather than delayed.
        if ((isProcessing.getValue() != null) && (isProcessing.getValue().booleanValue())) {
            return;
        }
        isProcessing.postValue(true);

        // 获取数据
        mExecutorService.execute(() -> {
            SACSourceContainer container = mSourceContainer.getValue();

            // PRIMARY strength compares base letters only, so case and accent differences are
            // ignored when sorting, for example "anna" and "Ánna" compare equal.
            Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);

            // 27 titles: the letters hold indexes 0 to 25, and "#" at index 26 catches everything
            // else.
            String[] sectionTitleArraySource = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

            // section 用来存放以首字幕分类的 person 数组
            List<List<SACContact>> sectionArraySource = new ArrayList<>(sectionTitleArraySource.length);
            for (int i = 0; i < sectionTitleArraySource.length; ++i) {
                List<SACContact> sectionContacts = new ArrayList<>();
                sectionArraySource.add(sectionContacts);
            }

            int count = container.getContactsCount();
            List<SACContact> personArray = new ArrayList();
            for (int i = 0; i < count; ++i){
                SACContact contact = container.getContactByNo(i);
                String fullName = contact.fullName();

                // Starts at 26 ("#"), which is where a contact with a null or empty full name
                // stays.
                int section = sectionTitleArraySource.length - 1;
                if ((fullName != null) && !(fullName.isEmpty())) {
                    char c = StringUtil.getFirstLetter(fullName);
                    int j = 0;
                    section = sectionTitleArraySource.length - 1;
                    // Only the 26 letters are checked, and the match is exact on the one-character
                    // string. For example, a first letter 'M' matches at j = 12, while a digit or
                    // any letter not in the list keeps the contact in "#". The titles are unique,
                    // so at most one j matches even though the loop does not stop early.
                    for (j = 0; j < (sectionTitleArraySource.length - 1); j++) {
                        if (CharSequence.compare(String.valueOf(c), sectionTitleArraySource[j]) == 0) {
                            section = j;
                        }
                    }
                }
                sectionArraySource.get(section).add(contact);
            }

            // 原始数据源，分好组
            List<String> sectionTitleArray = new ArrayList<>();
            List<List<SACContact>> sectionArray = new ArrayList<>();
            List<List<SACContact>> removeArraySource = new ArrayList<>();
            // Titles are added in bucket order and only for non-empty buckets, so after the empty
            // buckets are removed, title i still belongs to section i.
            for (int i = 0; i < sectionArraySource.size(); i++) {
                List<SACContact> sec = sectionArraySource.get(i);
                if (sec.isEmpty()) {
                    removeArraySource.add(sec);
                } else {
                    sectionTitleArray.add(sectionTitleArraySource[i]);
                }
            }
            // removeAll uses list equality. All empty ArrayLists are equal, so every empty bucket
            // goes, and no non-empty bucket can match.
            sectionArraySource.removeAll(removeArraySource);

            for (List<SACContact> contacts : sectionArraySource) {
                Collections.sort(contacts, new Comparator<SACContact>() {
                    @Override
                    public int compare(SACContact o1, SACContact o2) {
                        return collator.compare(o1.fullName(), o2.fullName());
                    }
                });
            }
            sectionArray.addAll(sectionArraySource);

            // postValue is used because this runs on the executor thread.
            mSectionTitleArray.postValue(sectionTitleArray);
            mSectionArray.postValue(sectionArray);
            isProcessing.postValue(false);
        });
    }

    /**
     * Adds a contact through doAfterAddRawContact on the executor. On failure it only clears the
     * processing flag. On success it marks the data changed and rebuilds the sections.
     */
    public void addContact() {
        isProcessing.postValue(true);
        mExecutorService.execute(() -> {

            SAOperationResult result = doAfterAddRawContact(mSourceContainer.getValue());
            if (!result.success) {
                isProcessing.postValue(false);
                return;
            }

            setDataChanged(true);

            mMainHandler.post(() -> {
                // setValue clears the flag at once on the main thread. If the flag were still
                // true, the guard in loadData would return and nothing would reload.
                isProcessing.setValue(false);
                loadData();
            });
        });
    }

    /**
     * Saves the edited contact against mEditOrigContactIndex, which setEditOrigContactIndex must
     * have set beforehand. Instead of reloading here, it signals observers through
     * mNeedRefreshContactList.
     */
    public void updateContact() {
        isProcessing.postValue(true);
        mExecutorService.execute(() -> {

            SAOperationResult result = doAfterUpdateRawContact(mSourceContainer.getValue(), mEditOrigContactIndex);
            if (!result.success) {
                isProcessing.postValue(false);
                return;
            }
            setDataChanged(true);
            mNeedRefreshContactList.postValue(true);
            isProcessing.postValue(false);
        });
    }

    /**
     * Returns false, leaving the container and both lists unchanged, when there is no container or
     * source, or when a backing deletion fails. The backing store is touched only when the source
     * identifier is non-empty; otherwise only the in-memory container and lists are changed.
     */
    public boolean deleteContact(SACContact contact) {
        SACSourceContainer container = mSourceContainer.getValue();
        if (container == null) {
            return false;
        }
        SACContactSource source = container.source();
        if (source == null) {
            return false;
        }
        if (source.identifier().length() > 0) {
            if ((source.sourceType() == SACContants.SACContactSourceType_Phone)) {//来自设备通讯录的联系人删除
                // For a phone source, the device contact is deleted before the manager record. A
                // failure or a NumberFormatException there stops the whole delete and reports the
                // message through setError.
                if (contact.devContactId() != null) {
                    try {
                        SAOperationResult result = NativeContactUtil.deleteContact(SAContactsApplication.sContext, contact.devContactId());
                        if (!result.success) {
                            setError(result.localizedMessage());
                            return false;
                        }
                    } catch (NumberFormatException ex) {
                        setError(SAOperationResult.error(ex).localizedMessage());
                        return false;
                    }
                }
            }
            // A non-zero result from the manager counts as failure. The error text is shown only
            // when saError returns one, but false is returned either way.
            int result = Globals.contactManager().deleteContact(source.identifier(), contact.identifier());
            if (result != 0) {
                SACError error = Globals.contactManager().saError();
                if (error != null) {
                    setError(error.localizedMessage());
                }
                return false;
            }
        }
        container.deleteContact(contact.index());
        // The list for the current mode is patched: the search results when search text is set,
        // otherwise the sections. In search mode the sections are reloaded as well, so cancelling
        // the search shows no deleted row. Matching is by container index.
        if (mSearchText.length() > 0) {
            List<SACContact> contactArray = mSearchedContactArray.getValue();
            if (contactArray != null) {
                for (int i = 0; i < contactArray.size(); i++) {
                    SACContact c = contactArray.get(i);
                    if (c.index() == contact.index()) {
                        contactArray.remove(i);
                        // The same list instance is changed in place and posted again, so
                        // observers see the list without the deleted entry.
                        mSearchedContactArray.postValue(contactArray);
                        break;
                    }
                }
            }
            loadData();
        } else {
            List<List<SACContact>> sectionArray = mSectionArray.getValue();
            boolean removed = false;
            if (sectionArray != null) {
                Iterator<List<SACContact>> it = sectionArray.iterator();
                while (it.hasNext()) {
                    List<SACContact> subArray = it.next();
                    // Within a section, the loop stops at the first match, but the outer loop
                    // still goes through every remaining section.
                    for (int j = 0; j < subArray.size(); j++) {
                        SACContact c = subArray.get(j);
                        if (c.index() == contact.index()) {
                            subArray.remove(j);
                            removed = true;
                            break;
                        }
                    }
                }
                // Posts only when a row was actually removed. A contact not found in any section
                // triggers no update.
                if (removed) {
                    mSectionArray.postValue(sectionArray);
                }
            }
        }
        setDataChanged(true);
        return true;
    }

    /**
     * Runs on the calling thread. The results are copied into an ArrayList because Arrays.asList
     * is fixed-size, and deleteContact later removes entries from this list.
     */
    public void searchContacts(String str) {
        mSearchText = str;
        mSavedStateHandle.set(KEY_SEARCH_TEXT, mSearchText);
        LogUtil.d("TAG0505", "ContactListViewModel 调用 searchContacts searchText = "+str);
        SACContact[] contacts = mSourceContainer.getValue().getAllContacts(str);
        List<SACContact> searchResults = new ArrayList<>(Arrays.asList(contacts));
        mSearchedContactArray.postValue(searchResults);
    }

    /**
     * Needs a loaded container. The check uses the contact's container index, not its identifier.
     */
    public boolean hasGroups(SACContact contact) {
        SACSourceContainer container = mSourceContainer.getValue();
        return container.contactHasGroups(contact.index());
    }

    public String getSearchText() {
        return mSearchText;
    }

    /**
     * Writes the flag to saved state as well, so the value survives when the view model is
     * recreated.
     */
    public void setDataChanged(boolean dataChanged) {
        mDataChanged = dataChanged;
        mSavedStateHandle.set(KEY_DATA_CHANGED, mDataChanged);
    }

    public boolean isDataChanged() {
        return mDataChanged;
    }

    /**
     * Returns "" before loadContactList has stored a container.
     */
    public String getContactSourceTitle() {
        SACSourceContainer container = mSourceContainer.getValue();
        if (container == null) {
            return "";
        }
        return container.source().title();
    }

    public void setEditOrigContactIndex(int contactIndex) {
        mEditOrigContactIndex = contactIndex;
        mSavedStateHandle.set(KEY_EDIT_ORIG_CONTACT_INDEX, mEditOrigContactIndex);
    }

    public int getEditOrigContactIndex() {
        return mEditOrigContactIndex;
    }

    public LiveData<Boolean> getNeedRefreshContactList(){
        return mNeedRefreshContactList;
    }

    /**
     * setValue has to be called on the main thread, unlike the postValue calls the background
     * tasks make.
     */
    public void setNeedRefreshContactList(boolean refresh){
        mNeedRefreshContactList.setValue(refresh);
    }

    /**
     * Each inner list is one letter section, in the same order as getSectionTitleList.
     */
    public LiveData<List<List<SACContact>>> getContactList() {
        return mSectionArray;
    }

    public LiveData<List<String>> getSectionTitleList() {
        return mSectionTitleArray;
    }

    public LiveData<List<SACContact>> getSearchContacts() {
        return mSearchedContactArray;
    }

    public LiveData<SACSourceContainer> getSourceContainer() {
        return mSourceContainer;
    }
}
