/*
 * Shows and edits the contacts of one native container that lack a field, while the list, search
 * and deletions live in NoFieldContactListViewModel. onCreate wires the view model's LiveData to
 * the adapter and the search bar to searchContacts and loadData. It also registers two result
 * launchers, one for the group screen and one for the external contacts editor. An edit runs
 * through a permission request, prepareForUpdateRawContactAsync, the operation-result observer
 * that launches ACTION_EDIT, and updateContact once the editor returns.
 */
package com.quasavo.sacontacts.ui.addressbook;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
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
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.databinding.ActivityNoFieldContactListBinding;
import com.quasavo.sacontacts.ui.common.ContactAppSelector;
import com.quasavo.sacontacts.ui.common.SwipeLeftGuideView;
import com.quasavo.sacontacts.utils.DialogUtil;
import com.quasavo.sacontacts.utils.PermissionUtil;
import com.quasavo.sacontacts.utils.ToastUtil;

import java.util.List;

/**
 * Lists the contacts of one address book that miss a field: 0 name, 1 phone number, 2 group.
 * Contacts can be edited, given groups, swiped away or all cleared at once. The result always
 * carries data_changed.
 */
public class NoFieldContactListActivity extends BaseActivity implements SearchedContactAdapter.OnContactClickListener {
    private NoFieldContactListViewModel mViewModel;
    private ActivityNoFieldContactListBinding mBinding;

    RecyclerView mSearchedRecyclerView;
    SearchedContactAdapter mSearchedContactAdapter;

    /**
     * Both launchers are assigned in onCreate, as the activity result API needs registration
     * before the activity starts; they are null until then.
     */
    public ActivityResultLauncher<Intent> requestContactGroupListLauncher;
    public ActivityResultLauncher<Intent> requestEditContactListLauncher;

    /**
     * Only the container's native handle and the type travel in the intent; onCreate reads them
     * back with 0 as the default for each.
     */
    public static Intent createIntent(Context context, SACSourceContainer sacSourceContainer, int noFieldType) {
        Intent intent = new Intent(context, NoFieldContactListActivity.class);
        intent.putExtra("container_handle", sacSourceContainer.getInstanceHandle());
        intent.putExtra("no_field_type", noFieldType);
        return intent;
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        // ViewModelProvider hands back the same instance after a rotation, so loaded contacts and
        // the changed flag outlive recreation.
        mViewModel = new ViewModelProvider(this).get(NoFieldContactListViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = ActivityNoFieldContactListBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is not null here, because a toolbar was just set as the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Missing extras give handle 0 and type 0. Any type other than the phone and group
        // constants gets the missing-name title below.
        long containerHandle = getIntent().getLongExtra("container_handle", 0);
        int noFieldType = getIntent().getIntExtra("no_field_type", 0);

        // no-field type: 0 name, 1 phone number, 2 group
        if (noFieldType == SACContants.SACSourceMissingFieldType_NoPhone) {
            setTitle(getString(R.string.missing_phone_number));
        } else if (noFieldType == SACContants.SACSourceMissingFieldType_NoGroup) {
            setTitle(getString(R.string.missing_group));
        } else {
            setTitle(getString(R.string.missing_name));
        }

        // After a rotation the search box restores its text, and its watcher runs the search
        // again.
        mViewModel.loadContactList(containerHandle, noFieldType);

        mSearchedRecyclerView = mBinding.searchedRecyclerView;
        mSearchedRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Opens the prepared raw contact in the default contacts app; its return runs
        // updateContact through the launcher.
        mViewModel.getUpdateRawContactOperationResult().observe(this, (opResult) -> {
            // A null result, or no stored contacts app, ends here without opening the editor, so
            // updateContact is not reached through the launcher.
            if (opResult == null) {
                return;
            }
            String defaultContactsPackage = Prefs.getDefaultContactsPackage();
            if (defaultContactsPackage.isEmpty()) {
                return;
            }

            // A success without a payload does nothing, and a failure shows its localized message
            // through the view model's error.
            if (opResult.success && opResult.payload != null) {
                Uri uri = (Uri) opResult.payload;
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setData(uri);
                // Pinning the package sends the edit straight to the stored contacts app, with no
                // chooser.
                intent.setPackage(defaultContactsPackage);
                requestEditContactListLauncher.launch(intent);
            } else if (!opResult.success) {
                mViewModel.setError(opResult.localizedMessage());
            }
        });

        mViewModel.getSearchContacts().observe(this, contacts -> {
            // The adapter is created on the first list; later lists, from a search, a delete or a
            // reload, only swap the data.
            if (mSearchedContactAdapter == null) {
                mSearchedContactAdapter = new SearchedContactAdapter(
                        contacts,
                        mViewModel.getSearchText(),
                        true,
                        true,
                        NoFieldContactListActivity.this);
                mSearchedRecyclerView.setAdapter(mSearchedContactAdapter);
                // The guide is tried only when the adapter is first created; showGuideView itself
                // returns if the list is still empty.
                showGuideView();
            } else {
                mSearchedContactAdapter.updateContacts(contacts, mViewModel.getSearchText());
            }
        });

        // This flag asks for a redraw of the current list, not a reload. It is reset to false
        // right after, so one request redraws once.
        mViewModel.getNeedRefreshContactList().observe(this, needRefresh -> {
            if (needRefresh != null && needRefresh) {
                if (mSearchedContactAdapter != null) {
                    mSearchedContactAdapter.updateContacts(mViewModel.getSearchContacts().getValue(), mViewModel.getSearchText());
                }
                mViewModel.setNeedRefreshContactList(false);
            }
        });

        mViewModel.getClearAllSuccess().observe(this, success -> {
            // The cleared rows are gone from the container, so the list is loaded again. After a
            // partial failure the view model reloads it itself.
            if (success != null && success) {
                mViewModel.loadData();
            }
        });

        final ClearEditText searchEdit = mBinding.searchBarContainer.searchEdit;
        final View btnSearchCancel = mBinding.searchBarContainer.btnSearchCancel;
        final View editBoxWrapper = mBinding.searchBarContainer.getRoot();

        searchEdit.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                mBinding.toolbar.setVisibility(View.GONE);
                btnSearchCancel.setVisibility(View.VISIBLE);
                // bringToFront raises the search bar in its parent's drawing order, so it shows
                // where the toolbar was.
                editBoxWrapper.bringToFront();
            } else {
                mBinding.toolbar.setVisibility(View.VISIBLE);
                btnSearchCancel.setVisibility(View.GONE);
            }
        });
        btnSearchCancel.setOnClickListener(view -> {
            searchEdit.clearFocus();
            // Emptying the text fires onTextChanged, which brings back the missing-field list.
            searchEdit.setText("");
            btnSearchCancel.setVisibility(View.GONE);
            mBinding.toolbar.setVisibility(View.VISIBLE);

            // Clearing focus does not close the soft keyboard, so it is hidden explicitly with the
            // field's window token.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty input clears the stored search text and loads the missing-field list
                // again; other input searches the missing-field contacts.
                if (s.toString().trim().length() == 0) {
                    mViewModel.searchContacts("");
                    mViewModel.loadData();
                } else {
                    // Emptiness is judged on the trimmed text, so input of only spaces counts as
                    // empty; any other text is passed without trimming.
                    mViewModel.searchContacts(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A group change can take a contact out of the missing-group list, so the list is
        // reloaded when the group screen reports one.
        requestContactGroupListLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A canceled group screen, or one without the flag, leaves the list as it is.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null && data.getBooleanExtra("data_changed", false)) {
                            mViewModel.setDataChanged(true);
                            mViewModel.loadData();
                        }
                    }
                }
        );

        // updateContact runs for any result code, including a canceled edit.
        requestEditContactListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            mViewModel.updateContact();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_no_name_contact_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear_all) {
            onClickClearAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears every contact in the list shown, after a confirmation that names how many.
     */
    private void onClickClearAll() {
        List<SACContact> contacts = mViewModel.getSearchContacts().getValue();
        // An empty list, or one not loaded yet, shows no dialog.
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        // Example: with 12 contacts in the list, 12 fills the count in the confirmation message.
        // Cancel does nothing and leaves the list as shown.
        String message = String.format(getString(R.string.msg_if_delete_contacts_with_param), contacts.size());
        DialogUtil.showCustomButtonDialog(this, "", message,
                getString(R.string.yes), getString(R.string.cancel),
                () -> mViewModel.clearAllContacts(),
                () -> {
                });
    }

    @Override
    public void onContactClick(SACContact contact) {
        // The ResolveInfo passed back is not read; launchContactAppForEdit takes the package from
        // Prefs instead.
        selectAContactApp(getString(R.string.msg_select_contacts_app_for_edit), new ContactAppSelector.OnContactAppSelectorListener() {
            @Override
            public void onContactAppSelectorClick(@Nullable ResolveInfo info) {
                launchContactAppForEdit(contact);
            }
        });
    }

    private void launchContactAppForEdit(SACContact contact) {
        String defaultContactsPackage = Prefs.getDefaultContactsPackage();
        // With no stored contacts app, no permission is requested and nothing is edited.
        if (defaultContactsPackage.isEmpty()) {
            return;
        }

        // Preparation starts only from onPermissionsGranted; a denial leaves the list and the view
        // model unchanged.
        requestPermissions(new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                },
                getString(R.string.request_write_contact_for_edit_contact),
                new PermissionUtil.PermissionRequestListener() {
                    @Override
                    public void onPermissionsGranted() {
                        SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
                        // The prepared URI arrives later through
                        // getUpdateRawContactOperationResult, whose observer in onCreate opens the
                        // editor.
                        mViewModel.prepareForUpdateRawContactAsync(sourceContainer, contact);
                        // updateContact() finds the row by this index once the editor returns.
                        mViewModel.setEditOrigContactIndex(contact.index());
                    }

                    @Override
                    public void onPermissionsDenied() {
                    }
                }
        );
    }

    @Override
    public void onDeleteContact(SACContact contact) {
        // The name is read before deletion so the toast can still show it.
        String fullname = contact.fullName();
        // deleteContact reports whether it succeeded, and a false result shows no toast.
        if (mViewModel.deleteContact(contact)) {
            ToastUtil.showShortToast(this, String.format(getString(R.string.msg_contact_has_deleted_with_param), fullname));
        }
    }

    @Override
    public boolean contactHasGroup(SACContact contact) {
        return mViewModel.hasGroups(contact);
    }

    @Override
    public void onContactGroupClick(SACContact contact) {
        SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
        // Without a loaded container, the group screen is not opened.
        if (sourceContainer == null) {
            return;
        }
        // The group screen's data_changed result comes back through
        // requestContactGroupListLauncher, which reloads the list.
        Intent intent = ContactGroupListActivity.createIntent(this, sourceContainer, contact);
        requestContactGroupListLauncher.launch(intent);
    }

    /**
     * Shows the swipe-left hint on the first row, once per no-field type, after the user
     * dismisses it.
     */
    public void showGuideView() {
        int noFieldType = mViewModel.getNoFieldType();
        // The shown flag is stored per no-field type, so each list type shows its own hint once.
        if (Prefs.getIsNoFieldContactListGuideShowed(this, noFieldType)) {
            return;
        }
        // Runs after the next layout pass, so that the first row's view holder exists.
        mSearchedRecyclerView.post(() -> {
            // The list may have emptied by the time this posted task runs.
            if (mSearchedContactAdapter == null || mSearchedContactAdapter.getItemCount() == 0) {
                return;
            }
            RecyclerView.ViewHolder viewHolder = mSearchedRecyclerView.findViewHolderForAdapterPosition(0);
            // A null holder, as when row 0 is not bound, also fails this check and skips the
            // guide.
            if (!(viewHolder instanceof ContactForEditViewHolder)) {
                return;
            }
            ContactForEditViewHolder contactForEditViewHolder = (ContactForEditViewHolder) viewHolder;
            // The row is opened to its swiped state under the hint, and the dismiss listener below
            // closes it again.
            contactForEditViewHolder.openSwipe();

            int statusBarHeight = Globals.getStatusBarHeight(this);
            int[] location = new int[2];
            contactForEditViewHolder.itemView.getLocationOnScreen(location);
            // Screen coordinates include the status bar, which the guide view does not.
            Rect targetRect = new Rect(location[0], location[1] - statusBarHeight,
                    location[0] + contactForEditViewHolder.itemView.getWidth(),
                    location[1] + contactForEditViewHolder.itemView.getHeight() - statusBarHeight);
            // Example: a row at screen y 300 with height 120 and a 60 px status bar gives a target
            // from top 240 to bottom 360.
            SwipeLeftGuideView swipeLeftGuideView = new SwipeLeftGuideView(this, targetRect);
            // The flag is saved in this listener whatever fromOkButton is, so the hint keeps
            // appearing on later visits until this listener has run.
            swipeLeftGuideView.setOnSwipeLeftGuideViewListener(fromOkButton -> {
                contactForEditViewHolder.closeSwipe();
                Prefs.setIsNoFieldContactListGuideShowed(this, noFieldType, true);
            }).show(mSearchedRecyclerView);
        });
    }

    @Override
    public void finish() {
        // Always RESULT_OK with the changed flag, so the caller decides whether to reload.
        Intent intent = new Intent();
        intent.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up is routed through back, so finish sets the data_changed result for both.
        onBackPressed();
        return true;
    }
}
