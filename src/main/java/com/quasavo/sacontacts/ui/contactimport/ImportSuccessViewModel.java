/*
 * Formats the import counts into the text shown on the success screen.
 */
package com.quasavo.sacontacts.ui.contactimport;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;

public class ImportSuccessViewModel extends BaseViewModel {

    private final MutableLiveData<String> mSuccessDesc = new MutableLiveData<>();

    public ImportSuccessViewModel(@NonNull SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
    }

    /**
     * The resource string receives the contact count first and the group count second. setValue
     * requires the main thread; the activity calls this from onCreate.
     */
    public void setImportResult(int countImportedContacts, int countImportedGroups) {
        String desc = SAContactsApplication.sContext.getString(R.string.import_success_desc_with_params, countImportedContacts, countImportedGroups);
        mSuccessDesc.setValue(desc);
    }

    public LiveData<String> getSuccessDesc() {
        return mSuccessDesc;
    }
}
