/*
 * Shows the contacts of one group from a source container as a searchable list and lets the user
 * rename the group, delete it, or delete it together with its contacts. The activity reads two
 * native handles from its intent and hands them to GroupContactListViewModel. After that it mostly
 * reacts to the view model's LiveData: the contact list fills or refreshes the adapter, the
 * update-raw-contact result starts an external edit, and the delete flag closes the screen.
 * Editing a contact runs as a chain: a contacts-app selection, a permission request, the view
 * model's raw-contact preparation, an ACTION_EDIT in the default contacts app, and on return a
 * re-read through updateContact. When the screen closes, the caller learns whether anything
 * changed.
 */
package com.quasavo.sacontacts.ui.addressbook;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.base.ClearEditText;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContactGroup;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.databinding.ActivityGroupContactListBinding;
import com.quasavo.sacontacts.ui.common.ContactAppSelector;
import com.quasavo.sacontacts.ui.common.EditTextDialogFragment;
import com.quasavo.sacontacts.utils.DialogUtil;
import com.quasavo.sacontacts.utils.NativeContactUtil;
import com.quasavo.sacontacts.utils.PermissionUtil;
import com.quasavo.sacontacts.utils.ToastUtil;

import java.util.List;

/**
 * Receives the adapter's row callbacks. A contact tap and the group-membership query do work here,
 * while delete and group clicks are ignored on this screen.
 */
public class GroupContactListActivity extends BaseActivity implements SearchedContactAdapter.OnContactClickListener {
    private ActivityGroupContactListBinding mBinding;
    private GroupContactListViewModel mViewModel;

    RecyclerView mRecyclerView;
    SearchedContactAdapter mSearchedContactAdapter;

    /**
     * Its result, whatever the result code, makes the view model re-read the edited contact.
     */
    public ActivityResultLauncher<Intent> requestEditContactListLauncher;

    private static final int VIEW_CONTACT_REQUEST = 1;
    private long mVirtualRawContactId;

    /**
     * Passes only the native instance handles, not the objects, so the receiving activity rebuilds
     * its wrappers from them in the view model.
     */
    public static Intent createIntent(Context context, SACSourceContainer sourceContainer, SACContactGroup contactGroup) {
        Intent intent = new Intent(context, GroupContactListActivity.class);
        intent.putExtra("container_handle", sourceContainer.getInstanceHandle());
        intent.putExtra("group_handle", contactGroup.getInstanceHandle());
        return intent;
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        // Scoped to this activity, so the same instance and its saved state outlive configuration
        // changes.
        mViewModel = new ViewModelProvider(this).get(GroupContactListViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A value of -1 means there is no temporary native contact, and onActivityResult deletes
        // one only when this id is positive.
        mVirtualRawContactId = -1;

        mBinding = ActivityGroupContactListBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        // Both handles default to 0 when the extra is absent.
        long containerHandle = intent.getLongExtra("container_handle", 0);
        long groupHandle = intent.getLongExtra("group_handle", 0);
        // Loading starts before the observers below are attached. LiveData delivers the latest
        // value once they are, so a result posted in between still reaches them.
        mViewModel.loadContactList(containerHandle, groupHandle);

        mRecyclerView = mBinding.recyclerView;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The payload of a successful result is the raw contact Uri to edit. A success with a null
        // payload does nothing, and a failure is shown through the view model's error.
        mViewModel.getUpdateRawContactOperationResult().observe(this, result -> {
            if (result == null) {
                return;
            }
            String contactPackage = Prefs.getDefaultContactsPackage();
            // Without a stored default contacts app there is no package to target, so nothing is
            // launched.
            if (contactPackage.isEmpty()) {
                return;
            }
            if (result.success && result.payload != null) {
                Uri rawContactUri = (Uri) result.payload;
                Intent editIntent = new Intent(Intent.ACTION_EDIT);
                editIntent.setData(rawContactUri);
                // setPackage limits the intent to that app, so the edit opens there instead of in
                // a system chooser.
                editIntent.setPackage(contactPackage);
                requestEditContactListLauncher.launch(editIntent);
            } else if (!result.success) {
                mViewModel.setError(result.localizedMessage());
            }
        });

        // The first emission creates the adapter and sets the title. Later emissions, from
        // searches or reloads, swap data into the existing adapter.
        mViewModel.getContactList().observe(this, new Observer<List<SACContact>>() {
            @Override
            public void onChanged(List<SACContact> contactArray) {
                if (mSearchedContactAdapter == null) {
                    mSearchedContactAdapter = new SearchedContactAdapter(contactArray,
                            mViewModel.getSearchText(), false, false, GroupContactListActivity.this);
                    mRecyclerView.setAdapter(mSearchedContactAdapter);
                    // The title is set only once here; a rename updates it in
                    // onActionUpdateGroupName.
                    setTitle(mViewModel.getGroupName());
                } else {
                    mSearchedContactAdapter.updateContacts(contactArray, mViewModel.getSearchText());
                }
            }
        });

        // Raised by updateContact after an edit is written back. The adapter is re-bound from the
        // current list value and search text without a new load. The flag is then reset to false,
        // so a later re-observe does not repeat the refresh.
        mViewModel.getNeedRefreshContactList().observe(this, needRefresh -> {
            if (needRefresh != null && needRefresh == true) {
                mSearchedContactAdapter.updateContacts(mViewModel.getContactList().getValue(), mViewModel.getSearchText());
                mViewModel.setNeedRefreshContactList(false);
            }
        });

        mViewModel.getDeleteGroupSuccess().observe(this, deleteSuccess -> {
            if (deleteSuccess != null && deleteSuccess == true) {
                // mGroupName is a cached String, so the name is still available after the group
                // has been deleted.
                ToastUtil.showShortToast(this, String.format(getString(R.string.msg_group_has_deleted_with_param), mViewModel.getGroupName()));
                // The overridden finish() reports the data_changed flag, which the delete has
                // already set.
                finish();
            }
        });

        ClearEditText searchEdit = mBinding.searchBarContainer.searchEdit;
        View searchCancelBtn = mBinding.searchBarContainer.btnSearchCancel;
        View searchBarContainer = mBinding.searchBarContainer.getRoot();

        // While searching, the toolbar is hidden and the search bar is brought to the front.
        // Losing focus restores the toolbar but keeps the typed text and its filter.
        searchEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mBinding.toolbar.setVisibility(View.GONE);
                searchCancelBtn.setVisibility(View.VISIBLE);
                searchBarContainer.bringToFront();
            } else {
                mBinding.toolbar.setVisibility(View.VISIBLE);
                searchCancelBtn.setVisibility(View.GONE);
            }
        });

        searchCancelBtn.setOnClickListener(view -> {
            searchEdit.clearFocus();
            // setText("") fires the text watcher below, which runs an empty search and restores
            // the full list.
            searchEdit.setText("");
            searchCancelBtn.setVisibility(View.GONE);
            mBinding.toolbar.setVisibility(View.VISIBLE);

            // Clearing focus does not dismiss the soft keyboard by itself, so it is hidden
            // explicitly.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke triggers a search with trimmed text. loadData merges bursts:
                // typing "a" then "ab" during one load gives one extra load, which reads "ab".
                String searchText = s.toString().trim();
                mViewModel.searchContacts(searchText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Registered inside onCreate because registerForActivityResult must be called before the
        // activity starts. The result code is ignored, so even a cancelled edit triggers
        // updateContact.
        requestEditContactListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            mViewModel.updateContact();
        });
    }

    @Override
    public void onContactClick(SACContact sacContact) {
        // The user first picks a contacts app. After the pick, launchContactAppForEdit targets the
        // package stored in Prefs.
        selectAContactApp(getString(R.string.msg_select_contacts_app_for_edit), new ContactAppSelector.OnContactAppSelectorListener() {
            @Override
            public void onContactAppSelectorClick(ResolveInfo contactAppInfo) {
                launchContactAppForEdit(sacContact);
            }
        });
    }

    /**
     * Stops without asking for permissions when no default contacts app is stored.
     */
    private void launchContactAppForEdit(SACContact sacContact) {
        String contactPackage = Prefs.getDefaultContactsPackage();
        if (contactPackage.isEmpty()) {
            return;
        }
        // The edit goes through the device contacts provider, so read and write access are
        // requested first. A denial does nothing.
        String[] permissions = {
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        };
        requestPermissions(permissions, getString(R.string.request_write_contact_for_edit_contact), new PermissionUtil.PermissionRequestListener() {
            @Override
            public void onPermissionsGranted() {
                // The original index is kept in the view model's saved state, so updateContact can
                // use it when the editor returns, even after the process is recreated.
                mViewModel.prepareForUpdateRawContactAsync(mViewModel.getSourceContainer().getValue(), sacContact);
                mViewModel.setEditOrigContactIndex(sacContact.index());
            }

            @Override
            public void onPermissionsDenied() {
            }
        });
    }

    @Override
    public void onDeleteContact(SACContact sacContact) {
    }

    @Override
    public boolean contactHasGroup(SACContact sacContact) {
        // Asks the container whether the contact belongs to any group.
        return mViewModel.hasGroups(sacContact);
    }

    @Override
    public void onContactGroupClick(SACContact sacContact) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Removes the temporary native contact after a view request, and the positive-id check
        // skips this while none exists (-1).
        if (requestCode == VIEW_CONTACT_REQUEST) {
            if (mVirtualRawContactId > 0) {
                NativeContactUtil.deleteContact(this, String.valueOf(mVirtualRawContactId));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_group_contact_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each of the three actions opens a confirmation or input dialog, and nothing changes
        // until the user confirms there.
        if (id == R.id.action_delete_group) {
            onActionDeleteGroup();
            return true;
        } else if (id == R.id.action_delete_group_contacts) {
            onActionDeleteGroupAndContacts();
            return true;
        } else if (id == R.id.action_update_group) {
            onActionUpdateGroupName();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onActionUpdateGroupName() {
        String groupName = mViewModel.getGroupName();
        // The dialog opens with the current name filled in.
        EditTextDialogFragment dialogFragment = EditTextDialogFragment.newInstance(
                getString(R.string.msg_enter_group_name),
                groupName,
                getString(R.string.ok));
        dialogFragment.setOnEditTextDialogListener(new EditTextDialogFragment.OnEditTextDialogListener() {
            @Override
            public boolean isEditTextDialogValid(String text) {
                // The validator rejects an empty name and shows a toast.
                if (TextUtils.isEmpty(text)) {
                    ToastUtil.showLongToast(GroupContactListActivity.this, Globals.getString(R.string.msg_enter_group_name));
                    return false;
                }
                return true;
            }

            @Override
            public void onPositiveButtonClicked(String dialogText) {
                // The title changes only if every store accepted the name. On failure the view
                // model has already set an error.
                if (mViewModel.updateGroupName(dialogText)) {
                    setTitle(mViewModel.getGroupName());
                }
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "update_group_name");
    }

    private void onActionDeleteGroup() {
        // Deletes only the group and leaves its contacts; Cancel does nothing.
        DialogUtil.showCustomButtonDialog(this, "", getString(R.string.msg_if_delete_group),
                getString(R.string.yes), getString(R.string.cancel),
                () -> {
                    // Runs in the background, and on success the delete observer closes the
                    // activity.
                    mViewModel.deleteGroup();
                }, () -> {

                });
    }

    private void onActionDeleteGroupAndContacts() {
        // First of two confirmations. After Yes, confirmDeleteGroupAndContacts asks the user to
        // type the group's contact count.
        DialogUtil.showCustomButtonDialog(this, "", getString(R.string.msg_if_delete_group_and_contacts),
                getString(R.string.yes), getString(R.string.cancel),
                () -> {
                    confirmDeleteGroupAndContacts();
                }, () -> {

                });

    }

    /**
     * Deletion goes ahead only after the user types the exact number of contacts in the group. An
     * empty group is deleted straight away.
     */
    private void confirmDeleteGroupAndContacts() {
        List<SACContact> contacts = mViewModel.getContactList().getValue();
        // Without a loaded list nothing happens.
        if (contacts == null) {
            return;
        }
        // The whole group is counted, not the list a search has filtered.
        int contactsCount = mViewModel.getGroupContactsCount();
        // With zero contacts there is nothing to confirm, so the count dialog is skipped.
        if (contactsCount == 0) {
            mViewModel.deleteGroupAndContacts();
            return;
        }
        EditTextDialogFragment dialogFragment = EditTextDialogFragment.newInstance(
                getString(R.string.msg_enter_contacts_in_group),
                "",
                getString(R.string.ok));
        dialogFragment.setOnEditTextDialogListener(new EditTextDialogFragment.OnEditTextDialogListener() {
            @Override
            public boolean isEditTextDialogValid(String text) {
                // Accepts any non-negative integer. Letters, blanks or values outside the int
                // range make parseInt throw and are rejected. Whether the number matches the real
                // count is checked only when OK is pressed.
                try {
                    int total = Integer.parseInt(text);
                    if (total >= 0) {
                        return true;
                    }
                } catch (Exception exp) {

                }
                return false;
            }

            @Override
            public void onPositiveButtonClicked(String dialogText) {
                try {
                    int total = Integer.parseInt(dialogText);
                    // Example: for a group of 12 contacts, entering 10 shows a toast and deletes
                    // nothing, while entering 12 starts the deletion.
                    if (total != contactsCount) {
                        ToastUtil.showShortToast(GroupContactListActivity.this,
                                getString(R.string.msg_invalid_total_number_of_contacts_entered));
                        return;
                    }
                    mViewModel.deleteGroupAndContacts();
                } catch (Exception exp) {

                }
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "delete_group_contacts");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through back handling, which ends in finish(), so data_changed is
        // still reported.
        onBackPressed();
        return true;
    }

    /**
     * Back, up and the delete observer all end here. The caller always gets RESULT_OK, with
     * data_changed false when nothing was modified.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(RESULT_OK, intent);
        super.finish();
    }
}
