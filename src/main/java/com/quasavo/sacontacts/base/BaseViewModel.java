/*
 * Runs the contact add, edit and view workflow shared by view models, doing contact-provider work
 * on one background thread and reporting state to the UI through LiveData. Each operation has two
 * steps. A prepare call, run on the executor, writes a raw contact to the device store and posts a
 * URI result. A matching doAfter call then reads the saved raw contact back into an SACContact and
 * merges it into the source container. For sources other than the phone, a temporary virtual raw
 * contact carries the data; its id is kept in Prefs, where -1 means none, and every step here
 * reads or resets that stored id.
 */
package com.quasavo.sacontacts.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.csdk.NativeObjectLong;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SAOperationResult;
import com.quasavo.sacontacts.utils.FileAndLineUtil;
import com.quasavo.sacontacts.utils.LogUtil;
import com.quasavo.sacontacts.utils.NativeContactUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseViewModel extends ViewModel {
    protected final SavedStateHandle mSavedStateHandle;
    /**
     * Single-thread executor: queued tasks run one at a time in submission order, so deleting one
     * request's virtual raw contact and creating the next one's never overlap.
     */
    protected final ExecutorService mExecutorService;

    // 主线程状态更新
    protected final MutableLiveData<Boolean> isProcessing = new MutableLiveData<>();
    /**
     * Every setter below uses postValue, so these fields can be written from the executor thread.
     * Observers get the value later on the main thread, and if several posts arrive before
     * dispatch, only the last is delivered.
     */
    protected final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    protected final MutableLiveData<Integer> progress = new MutableLiveData<>();
    protected final MutableLiveData<String> progressMessage = new MutableLiveData<>();
    protected final MutableLiveData<Boolean> progressCancelable = new MutableLiveData<>();
    protected final MutableLiveData<Runnable> progressCancelAction = new MutableLiveData<>();
    //start 写在次区间的内容放在非主线程中
    protected final MutableLiveData<SAOperationResult> viewRawContactOperationResult = new MutableLiveData<>();
    /**
     * Results of the three prepare steps, posted from the executor thread; on success each carries
     * the raw contact URI as its payload, otherwise the error.
     */
    protected final MutableLiveData<SAOperationResult> updateRawContactOperationResult = new MutableLiveData<>();
    protected final MutableLiveData<SAOperationResult> addRawContactOperationResult = new MutableLiveData<>();
    //end 写在次区间的内容放在非主线程中

    public BaseViewModel(SavedStateHandle savedStateHandle) {
        super();
        mSavedStateHandle = savedStateHandle;
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    public LiveData<SAOperationResult> getViewRawContactOperationResult() {
        return viewRawContactOperationResult;
    }
    public LiveData<SAOperationResult> getUpdateRawContactOperationResult() {
        return updateRawContactOperationResult;
    }
    public LiveData<SAOperationResult> getAddRawContactOperationResult() {
        return addRawContactOperationResult;
    }

    //--主线程状态--
    public LiveData<Boolean> getIsProcessing() {
        return isProcessing;
    }
    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }
    public LiveData<Integer> getProgress() {
        return progress;
    }
    public LiveData<String> getProgressMessage() {
        return progressMessage;
    }
    public LiveData<Boolean> getProgressCancelable() {
        return progressCancelable;
    }
    public LiveData<Runnable> getProgressCancelAction() {
        return progressCancelAction;
    }

    //--主线程状态更新--
    protected void setIsProcessing(boolean isProcessing) {
        this.isProcessing.postValue(isProcessing);
    }
    public void setError(String error) {
        this.errorMessage.postValue(error);
    }
    protected void setProgress(int progress) {
        this.progress.postValue(progress);
    }
    protected void setProgress(int progress, boolean cancelable, Runnable cancelAction) {
        // The three values go to separate LiveData objects, so observers receive them as separate
        // updates rather than as one change.
        this.progress.postValue(progress);
        this.progressCancelable.postValue(cancelable);
        this.progressCancelAction.postValue(cancelAction);
    }
    protected void hideProgress() {
        // A null progress value is the signal to hide the indicator, so observers of progress have
        // to handle null instead of unboxing it.
        this.progress.postValue(null);
    }
    public void setProgressMessage(String message) {
        this.progressMessage.postValue(message);
    }
    protected void setProgressCancelable(boolean cancelable) {
        this.progressCancelable.postValue(cancelable);
    }
    protected void setProgressCancelAction(Runnable cancelAction) {
        this.progressCancelAction.postValue(cancelAction);
    }

    //start --删除虚拟联系人--
    public void deleteVirtualRawContactAsync() {
        // Only a failure is reported, through errorMessage; a successful delete posts nothing.
        mExecutorService.execute(() -> {
            SAOperationResult opResult = deleteVirtualRawContact();
            if (!opResult.success) {
                setError(opResult.localizedMessage());
            }
        });
    }
    /**
     * Returns success when no virtual id is stored (any negative value such as -1), so callers can
     * invoke it without checking first.
     */
    private SAOperationResult deleteVirtualRawContact() {
        long virtualRawContactId = Prefs.getVirtualRawContactId(SAContactsApplication.sContext);
        if (virtualRawContactId >= 0) {//新建contact,并保存到了DB中的记录
            // Permission is checked only when there is a row to delete; with no stored id the call
            // succeeds even without WRITE_CONTACTS.
            if (ContextCompat.checkSelfPermission(SAContactsApplication.sContext, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return SAOperationResult.error(SAContactsApplication.sContext.getString(R.string.msg_no_write_contact_permission));
            }
            SAOperationResult result = NativeContactUtil.deleteContact(SAContactsApplication.sContext, String.valueOf(virtualRawContactId));
            if (result.success) {
                // The id is cleared only after a successful delete, so a failed delete leaves it
                // stored and the next call retries the same row; for example, id 42 is passed as
                // "42" and reset to -1 once removed.
                Prefs.setVirtualRawContactId(SAContactsApplication.sContext, -1);
            }else {
                LogUtil.d("TAG0530", "删除虚拟联系人 virtualRawContactId = " + virtualRawContactId + " 失败，" + result.localizedMessage());
            }
            return result;
        }
        return SAOperationResult.success();
    }
    //end --删除虚拟联系人--

    //start --添加联系人--
    public void prepareForAddRawContactAsync(SACSourceContainer curSource) {
        // The busy flag and message are posted before the task is queued, so the UI shows busy
        // state even while an earlier task still holds the single thread. The flag is cleared only
        // after the result has been posted.
        setIsProcessing(true);
        setProgressMessage(Globals.getString(R.string.processing));
        mExecutorService.execute(() -> {
            SAOperationResult opResult = prepareForAddRawContact(curSource);
            this.addRawContactOperationResult.postValue(opResult);
            setIsProcessing(false);
        });
    }
    private SAOperationResult prepareForAddRawContact(SACSourceContainer curSource) {
        // This result is overwritten below, so a failure to delete the old virtual raw contact
        // does not stop the add.
        SAOperationResult opResult = deleteVirtualRawContact();//删除旧的虚拟联系人

        // Phone sources get a real, empty raw contact in the source's device account. Other
        // sources get a virtual one, whose id comes back through the NativeObjectLong out
        // parameter.
        if (curSource.source().sourceType() == SACContants.SACContactSourceType_Phone) {//设备联系人
            SACContact newContact = new SACContact();
            opResult = NativeContactUtil.addContact(SAContactsApplication.sContext, curSource.source().devAccountName(), curSource.source().devAccountType(), newContact);
            if (!opResult.success) {
                setError(opResult.localizedMessage());
                return opResult;
            }
            Uri uri = (Uri) opResult.payload;
            if (uri == null) {//系统没有按照预期添加联系人
                opResult = SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
                return opResult;
            }

            // addContact fills devContactId on newContact, which must be a numeric string for
            // parseLong; storing it is what lets doAfterAddRawContact find the new row.
            Prefs.setVirtualRawContactId(SAContactsApplication.sContext, Long.parseLong(newContact.devContactId()));
            return SAOperationResult.success(uri);
        }else {//非设备联系人
            NativeObjectLong newVirtualRawContactId = new NativeObjectLong();
           SACContact newContact = new SACContact();
            opResult = NativeContactUtil.createVirtualContact(SAContactsApplication.sContext, newContact, newVirtualRawContactId);
            if (!opResult.success) {
                setError(opResult.localizedMessage());
                return opResult;
            }
            Uri uri = (Uri) opResult.payload;
            if (uri == null) {//系统没有按照预期添加联系人
                opResult = SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
                return opResult;
            }
            Prefs.setVirtualRawContactId(SAContactsApplication.sContext, newVirtualRawContactId.value);
            return SAOperationResult.success(uri);
        }
    }
    /**
     * Runs synchronously on the calling thread, not the executor, and sleeps 500 ms before reading
     * the stored raw contact back.
     */
    public SAOperationResult doAfterAddRawContact(SACSourceContainer curSource) {
        SAOperationResult opResult;
        long virtualRawContactId = Prefs.getVirtualRawContactId(SAContactsApplication.sContext);
        if (virtualRawContactId >= 0) {//新建的联系人保存到了DB中
            try {
                Thread.sleep(500);//0.5秒
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Setting the interrupt flag again keeps the interruption visible to the caller;
                // the read below still goes ahead.
                Thread.currentThread().interrupt();
            }

            // Reloads the raw contact from the device store by its id, with an empty version
            // string and the source's image folder.
            SACContact newContact = new SACContact(SAContactsApplication.sContext, String.valueOf(virtualRawContactId), "", curSource.source().imageFolder());
            // A contact saved without a name counts as an abandoned add: the row is deleted, the
            // id cleared, and success is returned with no payload, so callers cannot rely on a
            // contact being present.
            if (newContact.fullName().isEmpty()) {//新建的联系人没有名字，认为这个新建是无效的,删除这个无效的
                NativeContactUtil.deleteContact(SAContactsApplication.sContext, String.valueOf(virtualRawContactId));
                Prefs.setVirtualRawContactId(SAContactsApplication.sContext, -1);
                return SAOperationResult.success();
            }
            // For other sources the data now lives in newContact, so the temporary device row is
            // removed; a phone source keeps its row as the real contact. Either way the stored id
            // is cleared, so a later deleteVirtualRawContact will not delete a phone contact.
            if (curSource.source().sourceType() != SACContants.SACContactSourceType_Phone) {
                NativeContactUtil.deleteContact(SAContactsApplication.sContext, String.valueOf(virtualRawContactId));
            }
            Prefs.setVirtualRawContactId(SAContactsApplication.sContext, -1);

            curSource.addContact(newContact);
            // With an empty identifier only the container gets the new contact; otherwise the
            // contact manager also records it under that identifier.
            if(curSource.source().identifier().length() > 0) {
                Globals.contactManager().addContact(curSource.source().identifier(), newContact);
            }
            return SAOperationResult.success(newContact);
        }else {//没有保存到DB中
            return SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
        }
    }

    //end --添加联系人--

    //start --更新联系人--
    public void prepareForUpdateRawContactAsync(SACSourceContainer resourceContainer, final SACContact updatedContact) {
        setIsProcessing(true);
        setProgressMessage(Globals.getString(R.string.processing));
        mExecutorService.execute(() -> {
            SAOperationResult opResult = prepareForUpdateRawContact(resourceContainer, updatedContact);
            this.updateRawContactOperationResult.postValue(opResult);
            setIsProcessing(false);
        });
    }
    private SAOperationResult prepareForUpdateRawContact(SACSourceContainer resourceContainer, final SACContact updatedContact) {
        SAOperationResult opResult;
        // Phone contacts are edited in place, so only their existing raw contact URI is looked up.
        // Other sources get a new virtual raw contact filled from updatedContact, replacing any
        // earlier one.
        if (resourceContainer.source().sourceType() == SACContants.SACContactSourceType_Phone) {//设备联系人
            opResult = NativeContactUtil.getRawContactUri(SAContactsApplication.sContext, updatedContact.devContactId());
            if (!opResult.success) {
                setError(opResult.localizedMessage());
                return opResult;
            }
            Uri uri = (Uri) opResult.payload;
            if (uri == null) {//系统没有按照预期返回URI，
                opResult = SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
                return opResult;
            }
            return SAOperationResult.success(uri);
        }else {//非设备联系人
            // Its result is ignored, so creation goes ahead even if the old row could not be
            // removed.
            deleteVirtualRawContact();//删除旧的虚拟联系人
            NativeObjectLong newVirtualRawContactId = new NativeObjectLong();
            opResult = NativeContactUtil.createVirtualContact(SAContactsApplication.sContext, updatedContact, newVirtualRawContactId);
            if (!opResult.success) {
                setError(opResult.localizedMessage());
                return opResult;
            }
            Uri uri = (Uri) opResult.payload;
            if (uri == null) {//系统没有按照预期添加联系人
                opResult = SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
                return opResult;
            }
            Prefs.setVirtualRawContactId(SAContactsApplication.sContext, newVirtualRawContactId.value);
            return SAOperationResult.success(uri);
        }
    }

    public void prepareForViewRawContactAsync(int curSourceType, SACContact viewContact) {
        setIsProcessing(true);
        setProgressMessage(Globals.getString(R.string.processing));
        mExecutorService.execute(() -> {
            SAOperationResult opResult = prepareForViewRawContact(curSourceType, viewContact);
            this.viewRawContactOperationResult.postValue(opResult);
            setIsProcessing(false);
        });
    }
    /**
     * Uses the same two branches as the update step, but takes the source type as a plain int
     * instead of reading it from a container.
     */
    private SAOperationResult prepareForViewRawContact(int curSourceType, SACContact viewContact) {
        SAOperationResult opResult;
        if (curSourceType == SACContants.SACContactSourceType_Phone) {//设备联系人
            opResult = NativeContactUtil.getRawContactUri(SAContactsApplication.sContext, viewContact.devContactId());
            if (!opResult.success) {
                setError(opResult.localizedMessage());
                return opResult;
            }
            Uri uri = (Uri) opResult.payload;
            if (uri == null) {//系统没有按照预期返回URI，
                opResult = SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
                return opResult;
            }
            return SAOperationResult.success(uri);
        }else {//非设备联系人
            deleteVirtualRawContact();//删除旧的虚拟联系人
            NativeObjectLong newVirtualRawContactId = new NativeObjectLong();
            opResult = NativeContactUtil.createVirtualContact(SAContactsApplication.sContext, viewContact, newVirtualRawContactId);
            if (!opResult.success) {
                setError(opResult.localizedMessage());
                return opResult;
            }
            Uri uri = (Uri) opResult.payload;
            if (uri == null) {//系统没有按照预期添加联系人
                opResult = SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
                return opResult;
            }
            Prefs.setVirtualRawContactId(SAContactsApplication.sContext, newVirtualRawContactId.value);
            return SAOperationResult.success(uri);
        }
    }

    /**
     * Merges edits made to the stored raw contact back into the container entry at
     * oldContactIndex; a negative index is rejected with an error.
     */
    public SAOperationResult doAfterUpdateRawContact(SACSourceContainer resourceContainer, int oldContactIndex) {
        SAOperationResult opResult;

        if (oldContactIndex >= 0) {
            long virtualRawContactId = Prefs.getVirtualRawContactId(SAContactsApplication.sContext);
            // Non-phone sources need the virtual row created by the prepare step, since the edits
            // were written to that row.
            if (resourceContainer.source().sourceType() != SACContants.SACContactSourceType_Phone && virtualRawContactId < 0) {//没有新建生成虚拟联系人
                return SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
            }

            final SACContact oldContactOfSelf = resourceContainer.getContactByIndex(oldContactIndex);
            if (oldContactOfSelf == null) {
                opResult = SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
                return opResult;
            }

            // The same 500 ms pause as in the add step, taken on the calling thread before the
            // reload.
            try {
                Thread.sleep(500);//0.5秒
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }

            // Phone edits are read from the contact's own row, while other sources read from the
            // virtual row; for example, a stored id of 42 becomes "42".
            String contactIdString;
            if(resourceContainer.source().sourceType() == SACContants.SACContactSourceType_Phone) {
                contactIdString = oldContactOfSelf.devContactId();
            }else {
                contactIdString = String.valueOf(virtualRawContactId);
            }
            // The reload takes the old entry's devVersion as its version argument; a changed
            // version is copied back only for phone sources, below.
            SACContact updatedContact = new SACContact(SAContactsApplication.sContext, contactIdString, oldContactOfSelf.devVersion(), resourceContainer.source().imageFolder());

            // When nothing differs, success is returned early; the virtual row and its stored id
            // stay in place until the next prepare or delete call removes them.
            if (oldContactOfSelf.isSame(updatedContact)) {//没有更新信息，或者是不支持的项目更新被丢弃
                return SAOperationResult.success();
            }else {//有更新信息
                //相关信息有更新，替换到原来的信息上面
                oldContactOfSelf.copyFromContact(updatedContact);
                // copyFromContact changes the existing object in place, so the container entry is
                // updated without being replaced. The contact manager is told only when the source
                // has an identifier.
                if(resourceContainer.source().identifier().length() > 0) {
                    if(resourceContainer.source().sourceType() == SACContants.SACContactSourceType_Phone) {
                        oldContactOfSelf.setDevVersion(updatedContact.devVersion());
                    }
                    Globals.contactManager().updateContact(resourceContainer.source().identifier(), oldContactOfSelf);
                }
                // The virtual row is removed only after the merge, because updatedContact was read
                // from it.
                if (resourceContainer.source().sourceType() != SACContants.SACContactSourceType_Phone) {
                    NativeContactUtil.deleteContact(SAContactsApplication.sContext, String.valueOf(virtualRawContactId));
                    Prefs.setVirtualRawContactId(SAContactsApplication.sContext, -1);
                }
            }

            return SAOperationResult.success();
        }else {
            return SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
        }
    }
    //end --更新联系人--

    @Override
    protected void onCleared() {
        super.onCleared();
        // shutdown rejects new tasks but lets any task already queued finish running.
        mExecutorService.shutdown();
    }
}
