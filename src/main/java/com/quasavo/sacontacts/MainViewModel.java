/*
 * Gives MainActivity a view model that only passes the saved-state handle to BaseViewModel.
 */
package com.quasavo.sacontacts;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.base.BaseViewModel;

public class MainViewModel extends BaseViewModel {

    public MainViewModel(@NonNull SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
    }
}
