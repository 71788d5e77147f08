/*
 * Holds the merged contact being edited on the merge screen and maps the activity's field codes
 * and item indexes onto the contact's selection getters and setters. The contact is set by
 * loadMergedContact and read back from the LiveData by the other methods; those methods do
 * nothing, or return false, while it is still null. A changed flag is raised on every selection
 * write and read when the screen finishes. Two lifecycle hooks set and clear the contact's
 * saved-instance flag around state saving and finishing.
 */
package com.quasavo.sacontacts.ui.mergecontacts;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACMergedContact;

public class MergeDuplicatesViewModel extends BaseViewModel {
    public MergeDuplicatesViewModel(@NonNull SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
    }

    /**
     * The value stays null until loadMergedContact runs. setValue must be called on the main
     * thread, and it then notifies any active observers.
     */
    private final MutableLiveData<SACMergedContact> mMergedContact = new MutableLiveData<>();
    public void loadMergedContact(long instanceHandle) {
        // Wraps an existing native handle rather than building a new contact.
        // setWeakReference(true) is applied to the wrapper before it is published to observers.
        SACMergedContact mergedContact = new SACMergedContact(instanceHandle);
        mergedContact.setWeakReference(true);
        mMergedContact.setValue(mergedContact);
    }
    public LiveData<SACMergedContact> getMergedContact() {
        return mMergedContact;
    }

    /**
     * For single-value fields, an item is checked when its index equals the contact's one stored
     * selection index, so at most one item per field reads true. For example, with fullNameSelIdx
     * 1, index 1 gives true while indexes 0 and 2 give false. Multi-value fields instead ask the
     * contact index by index, and an unknown code gives false.
     */
    public boolean getChecked(int fieldType, int valueIdx) {
        SACMergedContact mergedContact = mMergedContact.getValue();
        if (mergedContact == null) return false;
        if (fieldType == SACContants.SACContactFieldName_FullName) {
            return valueIdx == mergedContact.fullNameSelIdx();
        }
        else if (fieldType == SACContants.SACContactFieldName_Image) {
            return valueIdx == mergedContact.imageSelIdx();
        }
        else if (fieldType == SACContants.SACContactFieldName_OrganizationName) {
            return valueIdx == mergedContact.organizationNameSelIdx();
        }
        else if (fieldType == SACContants.SACContactFieldName_JobTitle) {
            return valueIdx == mergedContact.jobTitleSelIdx();
        }
        else if (fieldType == SACContants.SACContactFieldName_DepartmentName) {
            return valueIdx == mergedContact.departmentNameSelIdx();
        }
        else if (fieldType == SACContants.SACContactFieldName_NickName) {
            return valueIdx == mergedContact.nickNameSelIdx();
        }
        else if (fieldType == SACContants.SACContactFieldName_Birthday) {
            return valueIdx == mergedContact.birthdaySelIdx();
        }
        else if (fieldType == SACContants.SACContactFieldName_Note) {
            return valueIdx == mergedContact.noteSelIdx();
        }
        else if (fieldType == SACContants.SACContactFieldName_PhoneNumber) {
            return mergedContact.getPhoneNumberSelectedAt(valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_EmailAddress) {
            return mergedContact.getEmailAddressSelectedAt(valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_UrlAddress) {
            return mergedContact.getUrlAddressSelectedAt(valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_IMAddress) {
            return mergedContact.getIMAddressSelectedAt(valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_SocialProfile) {
            return mergedContact.getSocialProfileSelectedAt(valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_PostalAddress) {
            return mergedContact.getPostalAddressSelectedAt(valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_ContactRelation) {
            return mergedContact.getContactRelationSelectedAt(valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_Date) {
            return mergedContact.getDateSelectedAt(valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_Group) {
            return mergedContact.getGroupSelectedAt(valueIdx);
        }
        return false;
    }

    /**
     * Writes one selection change. The changed flag is set by every call that gets past the null
     * check, even an uncheck that alters nothing.
     */
    public void setChecked(int fieldType, boolean checked, int valueIdx) {
        SACMergedContact mergedContact = mMergedContact.getValue();
        if (mergedContact == null) return;

        setDataChanged(true);
        // These branches compare the code against plain numbers and act only on a checked event,
        // so unchecking a radio never clears a single-value index. The multi-value branches
        // further down pass both on and off through to the contact.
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
        else if (fieldType == SACContants.SACContactFieldName_PhoneNumber) {
            mergedContact.setPhoneNumberSelected(checked, valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_EmailAddress) {
            mergedContact.setEmailAddressSelected(checked, valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_UrlAddress) {
            mergedContact.setUrlAddressSelected(checked, valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_IMAddress) {
            mergedContact.setIMAddressSelected(checked, valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_SocialProfile) {
            mergedContact.setSocialProfileSelected(checked, valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_PostalAddress) {
            mergedContact.setPostalAddressSelected(checked, valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_ContactRelation) {
            mergedContact.setContactRelationSelected(checked, valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_Date) {
            mergedContact.setDateSelected(checked, valueIdx);
        }
        else if (fieldType == SACContants.SACContactFieldName_Group) {
            mergedContact.setGroupSelected(checked, valueIdx);
        }
    }

    /**
     * The flag is kept only in this instance and is not stored in the SavedStateHandle. It lasts
     * as long as the ViewModel does, across configuration changes, and otherwise starts out false.
     */
    private boolean mDataChanged = false;
    public void setDataChanged(boolean dataChanged) {
        mDataChanged = dataChanged;
    }
    public boolean isDataChanged() {
        return mDataChanged;
    }

    /**
     * Called from the activity's onSaveInstanceState. It marks the contact, and onViewFinish later
     * resets that mark.
     */
    public void onViewSaveInstanceState() {
        SACMergedContact mergedContact = mMergedContact.getValue();
        if (mergedContact != null) {
            mergedContact.setIsSavedInstanceState(true);
        }
    }

    /**
     * Called from finish before super.finish, undoing the mark set by onViewSaveInstanceState.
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
