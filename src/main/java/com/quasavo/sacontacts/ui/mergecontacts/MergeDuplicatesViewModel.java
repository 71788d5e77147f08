package com.quasavo.sacontacts.ui.mergecontacts;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACMergedContact;

/**
 * Holds the merged contact during the merge screen and maps the numeric field type codes onto its
 * selection accessors.
 */
public class MergeDuplicatesViewModel extends BaseViewModel {
    public MergeDuplicatesViewModel(@NonNull SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
    }

    private final MutableLiveData<SACMergedContact> mMergedContact = new MutableLiveData<>();
    public void loadMergedContact(long instanceHandle) {
        SACMergedContact mergedContact = new SACMergedContact(instanceHandle);
        // The contact is wrapped from an existing handle with weak reference set, so this wrapper
        // is not treated as the sole owner of the native instance.
        mergedContact.setWeakReference(true);
        mMergedContact.setValue(mergedContact);
    }
    public LiveData<SACMergedContact> getMergedContact() {
        return mMergedContact;
    }

    /**
     * For single-value fields, an index counts as checked when it equals the stored selection
     * index. For list fields, each index has its own flag. Unknown codes, or no contact yet, give
     * false.
     */
    public boolean getChecked(int fieldType, int valueIdx) {
        SACMergedContact mergedContact = mMergedContact.getValue();
        if (mergedContact == null) return false;
        if (fieldType == 2) {
            return valueIdx == mergedContact.fullNameSelIdx();
        }
        else if (fieldType == 1) {
            return valueIdx == mergedContact.imageSelIdx();
        }
        else if (fieldType == 5) {
            return valueIdx == mergedContact.organizationNameSelIdx();
        }
        else if (fieldType == 7) {
            return valueIdx == mergedContact.jobTitleSelIdx();
        }
        else if (fieldType == 6) {
            return valueIdx == mergedContact.departmentNameSelIdx();
        }
        else if (fieldType == 4) {
            return valueIdx == mergedContact.nickNameSelIdx();
        }
        else if (fieldType == 9) {
            return valueIdx == mergedContact.birthdaySelIdx();
        }
        else if (fieldType == 8) {
            return valueIdx == mergedContact.noteSelIdx();
        }
        else if (fieldType == 10) {
            return mergedContact.getPhoneNumberSelectedAt(valueIdx);
        }
        else if (fieldType == 11) {
            return mergedContact.getEmailAddressSelectedAt(valueIdx);
        }
        else if (fieldType == 13) {
            return mergedContact.getUrlAddressSelectedAt(valueIdx);
        }
        else if (fieldType == 16) {
            return mergedContact.getIMAddressSelectedAt(valueIdx);
        }
        else if (fieldType == 15) {
            return mergedContact.getSocialProfileSelectedAt(valueIdx);
        }
        else if (fieldType == 12) {
            return mergedContact.getPostalAddressSelectedAt(valueIdx);
        }
        else if (fieldType == 14) {
            return mergedContact.getContactRelationSelectedAt(valueIdx);
        }
        else if (fieldType == 17) {
            return mergedContact.getDateSelectedAt(valueIdx);
        }
        else if (fieldType == 18) {
            return mergedContact.getGroupSelectedAt(valueIdx);
        }
        return false;
    }

    /**
     * Any call counts as a change, including an uncheck that alters nothing for single-value
     * fields. Unchecking a single-value field never clears its index, so one value stays chosen.
     * List fields store both true and false.
     */
    public void setChecked(int fieldType, boolean checked, int valueIdx) {
        SACMergedContact mergedContact = mMergedContact.getValue();
        if (mergedContact == null) return;

        setDataChanged(true);
        if (fieldType == 2 && checked) {
            mergedContact.setFullNameSelIdx(valueIdx);
        }
        else if (fieldType == 1 && checked) {
            mergedContact.setImageSelIdx(valueIdx);
        }
        else if (fieldType == 5 && checked) {
            mergedContact.setOrganizationNameSelIdx(valueIdx);
        }
        else if (fieldType == 7 && checked) {
            mergedContact.setJobTitleSelIdx(valueIdx);
        }
        else if (fieldType == 6 && checked) {
            mergedContact.setDepartmentNameSelIdx(valueIdx);
        }
        else if (fieldType == 4 && checked) {
            mergedContact.setNickNameSelIdx(valueIdx);
        }
        else if (fieldType == 9 && checked) {
            mergedContact.setBirthdaySelIdx(valueIdx);
        }
        else if (fieldType == 8 && checked) {
            mergedContact.setNoteSelIdx(valueIdx);
        }
        else if (fieldType == 10) {
            mergedContact.setPhoneNumberSelected(checked, valueIdx);
        }
        else if (fieldType == 11) {
            mergedContact.setEmailAddressSelected(checked, valueIdx);
        }
        else if (fieldType == 13) {
            mergedContact.setUrlAddressSelected(checked, valueIdx);
        }
        else if (fieldType == 16) {
            mergedContact.setIMAddressSelected(checked, valueIdx);
        }
        else if (fieldType == 15) {
            mergedContact.setSocialProfileSelected(checked, valueIdx);
        }
        else if (fieldType == 12) {
            mergedContact.setPostalAddressSelected(checked, valueIdx);
        }
        else if (fieldType == 14) {
            mergedContact.setContactRelationSelected(checked, valueIdx);
        }
        else if (fieldType == 17) {
            mergedContact.setDateSelected(checked, valueIdx);
        }
        else if (fieldType == 18) {
            mergedContact.setGroupSelected(checked, valueIdx);
        }
    }

    /**
     * This flag lives only in memory and is not kept in the SavedStateHandle, so it resets if the
     * process is recreated.
     */
    private boolean mDataChanged = false;
    public void setDataChanged(boolean dataChanged) {
        mDataChanged = dataChanged;
    }
    public boolean isDataChanged() {
        return mDataChanged;
    }

    /**
     * Called from the activity's onSaveInstanceState so the contact knows it is being kept past
     * the activity's teardown.
     */
    public void onViewSaveInstanceState() {
        SACMergedContact mergedContact = mMergedContact.getValue();
        if (mergedContact != null) {
            mergedContact.setIsSavedInstanceState(true);
        }
    }

    /**
     * Called from the activity's finish, so it undoes the flag set on saving state.
     */
    public void onViewFinish() {
        SACMergedContact mergedContact = mMergedContact.getValue();
        if (mergedContact != null) {
            mergedContact.setIsSavedInstanceState(false);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }
}
