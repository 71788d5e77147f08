/*
 * Holds the contact sources for the list screen and runs the work behind it on the base class's
 * executor: loading and sorting sources, syncing phone contacts, creating the phone contacts copy
 * and adding a new source. syncPhoneContacts, loadContactSources and createPhoneContactsCopy
 * return early while isProcessing reads true and set it while they run, so follow-up reloads are
 * posted to the main looper after the flag is cleared. loadContactSources keeps the sorted array
 * in mSources and builds adapter items whose index points into it, which getContactSource uses to
 * resolve clicks.
 */
package com.quasavo.sacontacts.ui.contactsources;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACError;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SAOperationResult;
import com.quasavo.sacontacts.utils.LogUtil;
import com.quasavo.sacontacts.utils.NativeContactUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ContactSourcesViewModel extends BaseViewModel {

    /**
     * Replaced on each load by the sorted array; written on an executor thread and read by
     * getContactSource on the main thread.
     */
    private SACContactSource[] mSources;
    private MutableLiveData<List<ContactSourceAdapterItem>> mAdapterItems = new MutableLiveData<>();

    public ContactSourcesViewModel(@NonNull SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
        mAdapterItems.setValue(new ArrayList<>());
    }

    public LiveData<List<ContactSourceAdapterItem>> getAdapterItems() {
        return mAdapterItems;
    }

    public void syncPhoneContacts() {
        // Without READ_CONTACTS the call does nothing and the need-sync preference stays set.
        if (ContextCompat.checkSelfPermission(SAContactsApplication.sContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (isProcessing.getValue() != null && isProcessing.getValue()) {
                return;
            }
            isProcessing.postValue(true);
            mExecutorService.execute(() -> {
                SAOperationResult result = NativeContactUtil.syncPhoneContacts(SAContactsApplication.sContext);
                // isProcessing is cleared before the reload is posted, because loadContactSources
                // skips its work while isProcessing reads true.
                isProcessing.postValue(false);
                if (!result.success) {
                    setError(result.localizedMessage());
                    return;
                }
                // Cleared only on success, so a failed sync is tried again on the next resume.
                Prefs.setNeedSyncPhoneContacts(false);
                new Handler(Looper.getMainLooper()).post(() -> loadContactSources());
            });
        }
    }

    public void loadContactSources() {
        if (isProcessing.getValue() != null && isProcessing.getValue()) {
            return;
        }
        isProcessing.postValue(true);
        mExecutorService.execute(() -> {
            List<ContactSourceAdapterItem> items = new ArrayList<>();
            mSources = Globals.contactManager().getAllContactSources();

            // 先按名称排序
            List<SACContactSource> tmpList = new ArrayList<>();
            // getAllContactSources may return null; an empty list is sorted instead and becomes an
            // empty array.
            if (mSources != null) {
                Collections.addAll(tmpList, mSources);
            }
            Locale locale = Locale.getDefault();
            Collator collator = Collator.getInstance(locale);
            // PRIMARY strength ignores case and accents, so "alpha" and "Alpha" compare equal and,
            // the sort being stable, keep their previous order.
            collator.setStrength(Collator.PRIMARY);
            Collections.sort(tmpList, new Comparator<SACContactSource>() {
                @Override
                public int compare(SACContactSource o1, SACContactSource o2) {
                    return collator.compare(o1.title(), o2.title());
                }
            });
            // Every index stored in the items below refers to this sorted array.
            mSources = tmpList.toArray(new SACContactSource[0]);

            // Show mode 2 leaves out the phone section; any other value adds the header and one
            // row per phone source.
            if (Prefs.getPhoneContactsCopyShowMode() != 2) {
                items.add(new ContactSourceAdapterItem(true, ContactSourceAdapterItem.TYPE_PHONE, Globals.getString(R.string.phone_contacts), 0));
                if (mSources != null && mSources.length > 0) {
                    for (int i = 0; i < mSources.length; i++) {
                        if (mSources[i].sourceType() == SACContants.SACContactSourceType_Phone) {
                            ContactSourceAdapterItem item = new ContactSourceAdapterItem(false, ContactSourceAdapterItem.TYPE_PHONE, mSources[i].title(), i);
                            item.setContactCount(mSources[i].contactsCount());
                            item.setModified(mSources[i].modified());
                            items.add(item);
                        }
                    }
                }
                // A size of 1 means only the header was added because no phone source exists, so a
                // create-copy row is offered; sources [Work (local)] give phone header,
                // create-copy row, local header, Work.
                if (items.size() == 1) {
                    items.add(new ContactSourceAdapterItem(false, ContactSourceAdapterItem.TYPE_CREATE_PHONE_CONTACTS, "", 0));
                }
            }
            // The local header appears whenever any source exists, even if all are phone sources,
            // and is left out when there are none.
            if (mSources != null && mSources.length > 0) {
                items.add(new ContactSourceAdapterItem(true, ContactSourceAdapterItem.TYPE_LOCAL, Globals.getString(R.string.local_contacts), 0));
                for (int i = 0; i < mSources.length; i++) {
                    if (mSources[i].sourceType() == SACContants.SACContactSourceType_Local) {
                        ContactSourceAdapterItem item = new ContactSourceAdapterItem(false, ContactSourceAdapterItem.TYPE_LOCAL, mSources[i].title(), i);
                        item.setContactCount(mSources[i].contactsCount());
                        item.setModified(mSources[i].modified());
                        items.add(item);
                    }
                }
            }

            // postValue is used because this runs on an executor thread.
            mAdapterItems.postValue(items);
            LogUtil.d("ContactSourcesViewModel", "联系人源加载完成");
            isProcessing.postValue(false);
        });
    }

    public SACContactSource getContactSource(int sourceIndex) {
        // Returns null for an index past the end or before the first load has finished.
        if (mSources != null && sourceIndex < mSources.length) {
            return mSources[sourceIndex];
        }
        return null;
    }

    public void createPhoneContactsCopy() {
        if (isProcessing.getValue() != null && isProcessing.getValue()) {
            return;
        }
        isProcessing.postValue(true);
        mExecutorService.execute(() -> {
            LogUtil.d("TAG0505", "执行createPhoneContactsCopy");
            SAOperationResult result = NativeContactUtil.recreatePhoneContactsCopy(SAContactsApplication.sContext);
            // On failure the flag is cleared and the error reported, with no reload.
            if (!result.success) {
                isProcessing.postValue(false);
                setError(result.localizedMessage());
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // setValue on the main thread clears the flag at once, so the reload's own
                // isProcessing check sees false and runs.
                isProcessing.setValue(false);
                loadContactSources();
            });
        });
    }

    public void createContactSource(String titleText) {
        // titleText must not be null; a name made only of spaces is reported as an error instead
        // of creating a source.
        String trimTitle = titleText.trim();
        if (TextUtils.isEmpty(trimTitle)) {
            setError(SAContactsApplication.sContext.getString(R.string.msg_enter_address_book_name));
            return;
        }
        mExecutorService.execute(() -> {
            SACSourceContainer container = new SACSourceContainer();
            container.source().setTitle(trimTitle);
            int ret = Globals.contactManager().addSourceContainer(container);
            // 0 means success and triggers a reload; on any other value the manager's error is
            // shown if saError returns one, and nothing is reported otherwise.
            if (ret == 0) {
                new Handler(Looper.getMainLooper()).post(() -> loadContactSources());
            } else {
                SACError error = Globals.contactManager().saError();
                if (error != null) {
                    setError(error.localizedMessage());
                }
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        LogUtil.d("TAG0505", "ContactSourcesViewModel 调用 onCleared");
    }
}
