/*
 * Shows a merge-duplicates screen where, for each contact field, the user picks which candidate
 * values of a merged contact to keep, then reports back whether anything changed. The caller
 * builds the launch intent from the merged contact's native handle, and onCreate has the ViewModel
 * wrap that handle once. The LiveData observer then fills one radio group for each single-value
 * field and one checkbox list for each multi-value field. Each later check, uncheck or avatar tap
 * is written through the ViewModel into the merged contact and raises its changed flag, and finish
 * returns that flag as the activity result.
 */
package com.quasavo.sacontacts.ui.mergecontacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACBirthday;
import com.quasavo.sacontacts.csdk.SACContactGroup;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACLabeledDay;
import com.quasavo.sacontacts.csdk.SACLabeledIMAddress;
import com.quasavo.sacontacts.csdk.SACLabeledPostalAddress;
import com.quasavo.sacontacts.csdk.SACLabeledSocialProfile;
import com.quasavo.sacontacts.csdk.SACLabeledString;
import com.quasavo.sacontacts.csdk.SACLanguageHelper;
import com.quasavo.sacontacts.csdk.SACMergedContact;
import com.quasavo.sacontacts.databinding.ActivityMergeDuplicatesBinding;

import java.io.File;
import java.util.ArrayList;

public class MergeDuplicatesActivity extends BaseActivity {
    /**
     * Only the long native handle travels in the extra, not the object itself. The activity turns
     * it back into a usable SACMergedContact through loadMergedContact.
     */
    public static Intent createIntent(Context context, SACMergedContact mergedContact) {
        Intent intent = new Intent(context, MergeDuplicatesActivity.class);

        intent.putExtra("merged_contact_handle", mergedContact.getInstanceHandle());

        return intent;
    }

    private MergeDuplicatesViewModel mViewModel;
    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }
    @Override
    protected void initViewModel() {
        // SavedStateViewModelFactory supplies the SavedStateHandle that the ViewModel constructor
        // takes. The provider hands back the same instance across configuration changes, so the
        // loaded contact and the changed flag survive a rotation.
        mViewModel = new ViewModelProvider(this, (new SavedStateViewModelFactory(getApplication(), this)))
                .get(MergeDuplicatesViewModel.class);
    }

    private ActivityMergeDuplicatesBinding mBinding;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = ActivityMergeDuplicatesBinding.inflate(getLayoutInflater());
        View root = mBinding.getRoot();
        setContentView(root);

        // If the extra is missing, this yields 0, and that value is passed on to loadMergedContact
        // without any check.
        long instanceHandle = getIntent().getLongExtra("merged_contact_handle", 0);
        // The contact is loaded only on first creation. After a recreation, the retained ViewModel
        // still holds the contact, so the handle is not wrapped a second time.
        if (savedInstanceState == null) {
            mViewModel.loadMergedContact(instanceHandle);
        }

        findViewById(R.id.btn_cancel).setOnClickListener(view -> finish());
        findViewById(R.id.btn_merge).setOnClickListener(view -> onClickMerge());

        // The observer runs once the activity is started and again on every value change. It
        // rebuilds every section from scratch, which is why both setup helpers clear their
        // container before they add items.
        mViewModel.getMergedContact().observe(this, new Observer<SACMergedContact>() {
            @Override
            public void onChanged(SACMergedContact mergedContact) {
                if (mergedContact == null) return;

                mBinding.titleImage.setText(SACLanguageHelper.localizedColumnHeader("image"));
                mBinding.titleFullName.setText(getString(R.string.full_name));
                mBinding.titleCompany.setText(SACLanguageHelper.localizedColumnHeader("company"));
                mBinding.titleJobTitle.setText(SACLanguageHelper.localizedColumnHeader("jobtitle"));
                mBinding.titleDepartment.setText(SACLanguageHelper.localizedColumnHeader("department"));
                mBinding.titleNickname.setText(SACLanguageHelper.localizedColumnHeader("nickname"));
                mBinding.titleNote.setText(SACLanguageHelper.localizedColumnHeader("note"));
                mBinding.titleBirthday.setText(SACLanguageHelper.localizedColumnHeader("birthday"));
                mBinding.titlePhoneNumber.setText(SACLanguageHelper.localizedColumnHeader("phonenumber"));
                mBinding.titleEmailAddress.setText(SACLanguageHelper.localizedColumnHeader("emailaddress"));
                mBinding.titleAddress.setText(SACLanguageHelper.localizedColumnHeader("address"));
                mBinding.titleWebsiteUrl.setText(SACLanguageHelper.localizedColumnHeader("websiteurl"));
                mBinding.titleRelation.setText(SACLanguageHelper.localizedColumnHeader("relatedname"));
                mBinding.titleImAddress.setText(SACLanguageHelper.localizedColumnHeader("instantmessageid"));
                mBinding.titleSocialProfile.setText(SACLanguageHelper.localizedColumnHeader("socialprofile"));
                mBinding.titleAssociatedDate.setText(SACLanguageHelper.localizedColumnHeader("associateddate"));
                mBinding.titleGroup.setText(SACLanguageHelper.localizedColumnHeader("groupname"));

                // Single-value fields use radio groups. Each candidate gets one entry, and an
                // entry is checked when its index equals the contact's stored selection index.
                setupSingleChoiceField(R.id.layout_avatar, R.id.avatar_group, mergedContact.imageFilePaths(), SACContants.SACContactFieldName_Image);
                setupSingleChoiceField(R.id.layout_full_name, R.id.fullname_group, mergedContact.fullNames(), SACContants.SACContactFieldName_FullName);
                setupSingleChoiceField(R.id.layout_company, R.id.organization_group, mergedContact.organizationNames(), SACContants.SACContactFieldName_OrganizationName);
                setupSingleChoiceField(R.id.layout_job_title, R.id.jobtitle_group, mergedContact.jobTitles(), SACContants.SACContactFieldName_JobTitle);
                setupSingleChoiceField(R.id.layout_department, R.id.department_group, mergedContact.departmentNames(), SACContants.SACContactFieldName_DepartmentName);
                setupSingleChoiceField(R.id.layout_nickname, R.id.nickname_group, mergedContact.nickNames(), SACContants.SACContactFieldName_NickName);

                // Multi-value fields use checkbox lists, and each tick maps to that item's own
                // per-index selection flag.
                setupMultiChoiceField(R.id.layout_phone_number, R.id.phone_group, mergedContact.phoneNumbers(), SACContants.SACContactFieldName_PhoneNumber);
                setupMultiChoiceField(R.id.layout_email_address, R.id.email_group, mergedContact.emailAddresses(), SACContants.SACContactFieldName_EmailAddress);
                setupMultiChoiceField(R.id.layout_address, R.id.address_group, mergedContact.postalAddresses(), SACContants.SACContactFieldName_PostalAddress);
                setupMultiChoiceField(R.id.layout_url_address, R.id.url_group, mergedContact.urlAddresses(), SACContants.SACContactFieldName_UrlAddress);
                setupMultiChoiceField(R.id.layout_contact_relation, R.id.relation_group, mergedContact.contactRelations(), SACContants.SACContactFieldName_ContactRelation);
                setupMultiChoiceField(R.id.layout_im_address, R.id.im_group, mergedContact.imAddresses(), SACContants.SACContactFieldName_IMAddress);
                setupMultiChoiceField(R.id.layout_social_profile, R.id.social_group, mergedContact.socialProfiles(), SACContants.SACContactFieldName_SocialProfile);
                setupMultiChoiceField(R.id.layout_date, R.id.date_group, mergedContact.dates(), SACContants.SACContactFieldName_Date);

                // Birthdays are first turned into localized date strings. When there are none,
                // this setup call is skipped, so the birthday section keeps whatever visibility
                // the layout gives it rather than being hidden.
                if (mergedContact.birthdays().size() > 0) {
                    ArrayList<SACBirthday> birthdays = mergedContact.birthdays();
                    String[] birthdayTexts = new String[birthdays.size()];
                    for (int i = 0; i < birthdays.size(); i++) {
                        birthdayTexts[i] = birthdays.get(i).localizedDate();
                    }
                    setupSingleChoiceField(R.id.layout_birthday, R.id.birthday_group, birthdayTexts, SACContants.SACContactFieldName_Birthday);
                }

                setupSingleChoiceField(R.id.layout_note, R.id.note_group, mergedContact.notes(), SACContants.SACContactFieldName_Note);

                setupMultiChoiceField(R.id.layout_group, R.id.group_group, mergedContact.groups(), SACContants.SACContactFieldName_Group);
            }
        });
    }

    /**
     * Fills the radio group for one single-value field, or hides the whole section when the array
     * is null or empty. Position i on screen is index i in the contact's selection, so the order
     * of the values must match the contact's own lists.
     */
    private void setupSingleChoiceField(int layoutRes, int checkGroupRes, String[] values, int fieldType) {
        View layout = findViewById(layoutRes);
        if (values == null || values.length == 0) {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);

        RadioGroup checkGroup = findViewById(checkGroupRes);
        // The group is cleared first so that repeated calls, from observer updates or avatar taps,
        // do not stack duplicate entries.
        checkGroup.removeAllViews();
        // Avatars use an inflated row that holds a RadioButton and an image. That RadioButton sits
        // inside the row instead of directly in the RadioGroup, so the group does not uncheck the
        // other rows by itself.
        if (fieldType == SACContants.SACContactFieldName_Image) {
            for (int i = 0; i < values.length; i++) {
                View itemView = getLayoutInflater().inflate(R.layout.item_avatar_radio, checkGroup, false);
                RadioButton radio = itemView.findViewById(R.id.radio);
                ImageView avatar = itemView.findViewById(R.id.avatar);
                // The checked state is read from the ViewModel on every pass, so a rebuild shows
                // the index that was just stored.
                radio.setChecked(mViewModel.getChecked(fieldType, i));
                String path = values[i];
                // A null or empty path shows the default avatar. Otherwise Glide loads the file
                // cropped to a circle, showing the default while the image loads and again if
                // building the request throws.
                if (path == null || path.isEmpty()) {
                    avatar.setImageResource(R.mipmap.icn_share_avatar_default);
                }
                else {
                    try {
                        Glide.with(this)
                                .load(new File(path))
                                .circleCrop()
                                .placeholder(R.mipmap.icn_share_avatar_default)
                                .into(avatar);
                    }
                    catch (Exception e) {
                        avatar.setImageResource(R.mipmap.icn_share_avatar_default);
                    }
                }
                int idx = i;
                // Selecting an avatar rebuilds the group so only one item stays checked
                itemView.setOnClickListener(view -> {
                    mViewModel.setChecked(fieldType, true, idx);
                    setupSingleChoiceField(layoutRes, checkGroupRes, values, fieldType);
                });

                checkGroup.addView(itemView);
            }
        }
        else {
            for (int i = 0; i < values.length; i++) {
                RadioButton radio = new RadioButton(this);
                radio.setTextColor(getColor(R.color.text_dark_color));
                radio.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_default));
                radio.setText(values[i]);
                // A generated id lets the RadioGroup track which child is checked and uncheck the
                // previous one when another is picked.
                radio.setId(View.generateViewId());
                checkGroup.addView(radio);

                // The stored state is applied before the listener is attached, so restoring it
                // neither calls setChecked nor raises the changed flag. When the group later
                // unchecks an old button, that button's false event still reaches setChecked,
                // which marks the data as changed.
                radio.setChecked(mViewModel.getChecked(fieldType, i));
                int idx = i;
                radio.setOnCheckedChangeListener((cButton, checked) -> {
                    mViewModel.setChecked(fieldType, checked, idx);
                });
            }
        }
    }

    /**
     * Fills the checkbox list for one multi-value field, or hides its section when the list is
     * null or empty. T is left open because each field's list has its own element type, and the
     * display text is then chosen by the instanceof chain below.
     */
    private <T>  void setupMultiChoiceField(int layoutRes, int checkGroupRes, ArrayList<T> values, int fieldType) {
        View layout = findViewById(layoutRes);
        if (values == null || values.size() == 0) {
            layout.setVisibility(View.GONE);
            return;
        }

        layout.setVisibility(View.VISIBLE);
        LinearLayout checkGroup = findViewById(checkGroupRes);
        checkGroup.removeAllViews();
        for (int i = 0; i < values.size(); i++) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setId(View.generateViewId());
            checkBox.setTextColor(getColor(R.color.text_dark_color));
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_default));

            // The initial state is applied before the listener is attached, so it does not count
            // as a change. Every later toggle, whether on or off, is forwarded together with its
            // index.
            checkBox.setChecked(mViewModel.getChecked(fieldType, i));
            int idx = i;
            checkBox.setOnCheckedChangeListener((cButton, checked) -> {
                mViewModel.setChecked(fieldType, checked, idx);
            });

            T value = values.get(i);

            String label;
            String text;
            // Each known type supplies a label and a text. IM and social entries use the service
            // name as the label, groups have only a name, and any other type ends up with an empty
            // box text.
            if (value instanceof SACLabeledString) {
                SACLabeledString labeledString = (SACLabeledString)value;
                label = labeledString.label().localizedLabel();
                text = labeledString.value();
            }
            else if (value instanceof SACLabeledPostalAddress) {
                SACLabeledPostalAddress postalAddress = (SACLabeledPostalAddress)value;
                label = postalAddress.label().localizedLabel();
                text = postalAddress.localizedAddress();
            }
            else if (value instanceof SACLabeledIMAddress) {
                SACLabeledIMAddress imAddress = (SACLabeledIMAddress)value;
                label = imAddress.service();
                text = imAddress.username();
            }
            else if (value instanceof SACLabeledSocialProfile) {
                SACLabeledSocialProfile socialProfile = (SACLabeledSocialProfile)value;
                label = socialProfile.service();
                text = socialProfile.username();
            }
            else if (value instanceof SACLabeledDay) {
                SACLabeledDay date = (SACLabeledDay)value;
                label = date.label().localizedLabel();
                text = date.date().localizedDate();
            }
            else if (value instanceof SACContactGroup) {
                SACContactGroup group = (SACContactGroup)value;
                label = "";
                text = group.name();
            }
            else {
                label = "";
                text = "";
            }
            // With a label, the box reads label, colon, then text: a labeled string whose
            // localized label is Home and whose value is 555-0100 shows "Home: 555-0100". An empty
            // label shows the text on its own.
            if (label.isEmpty()) {
                checkBox.setText(text);
            }
            else {
                checkBox.setText(label + ": " + text);
            }

            checkGroup.addView(checkBox);
        }
    }

    /**
     * Merge sets the changed flag unconditionally, so the caller sees true even when no box was
     * toggled.
     */
    private void onClickMerge() {
        mViewModel.setDataChanged(true);
        finish();
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(RESULT_OK, data);

        // The ViewModel clears the contact's saved-instance flag before the activity goes away.
        mViewModel.onViewFinish();

        super.finish();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Marks the contact as saved-instance, and onViewFinish clears that mark again when the
        // screen finishes.
        mViewModel.onViewSaveInstanceState();
    }
}
