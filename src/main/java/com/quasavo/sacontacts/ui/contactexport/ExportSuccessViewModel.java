/*
 * Builds the success text for ExportSuccessActivity from the account name and, when given, the
 * backup title, and publishes it through LiveData.
 */
package com.quasavo.sacontacts.ui.contactexport;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;

public class ExportSuccessViewModel extends BaseViewModel {
    private final MutableLiveData<String> mSuccessDesc = new MutableLiveData<>();

    public ExportSuccessViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
    }

    /**
     * Uses setValue, so it must be called on the main thread, as onCreate does.
     */
    public void setExportResult(String devAccountName, String backupTitle) {
        String successDesc = SAContactsApplication.sContext.getString(R.string.msg_copied_to_phone_account_with_param, devAccountName);
        // The backup message is appended on a new line only for a non-null, non-empty title;
        // otherwise the text is the account message alone.
        if (backupTitle != null && !backupTitle.isEmpty()) {
            successDesc += "\n" + SAContactsApplication.sContext.getString(R.string.msg_backup_phone_contacts_saved_with_param, backupTitle);
        }
        mSuccessDesc.setValue(successDesc);
    }

    public LiveData<String> getSuccessDesc() {
        return mSuccessDesc;
    }
}
