/*
 * Holds the upgrade result as LiveData, which the activity sets after an unlock and observes to
 * show success and choose its result.
 */
package com.quasavo.sacontacts.ui.settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.base.BaseViewModel;

public class UpgradeToProViewModel extends BaseViewModel {
    private final MutableLiveData<Boolean> mSuccess = new MutableLiveData<>();

    public UpgradeToProViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
    }

    public void loadData() {
    }

    public void setSuccess(Boolean success) {
        // postValue lets billing callbacks set the value from any thread, and observers receive it
        // later on the main thread.
        mSuccess.postValue(success);
    }

    public LiveData<Boolean> getSuccess() {
        return mSuccess;
    }
}
