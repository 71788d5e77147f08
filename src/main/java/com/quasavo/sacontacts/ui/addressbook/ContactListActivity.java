/*
 * Shows the contacts of one source container as a sectioned list with a fast scroller, plus a
 * search box that swaps in a separate result list. The container is identified by a native handle
 * passed in the launching intent. ContactListViewModel holds the data, and the activity observes
 * its LiveData to build or update adapters, switch between the full and search lists, and react to
 * prepared add and edit operations. Adding or editing goes through an app selector, a contacts
 * permission request, an async prepare in the view model, and then an ACTION_EDIT intent to the
 * default contacts package. When that editor returns, the view model is told to add or update.
 * Group edits come back as a data_changed flag that triggers a reload, and finish() passes the
 * view model's changed flag back to the caller.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.databinding.ActivityContactListBinding;
import com.quasavo.sacontacts.ui.common.ContactAppSelector;
import com.quasavo.sacontacts.ui.common.SwipeLeftGuideView;
import com.quasavo.sacontacts.utils.LogUtil;
import com.quasavo.sacontacts.utils.PermissionUtil;
import com.quasavo.sacontacts.utils.ToastUtil;

import java.util.List;

public class ContactListActivity extends BaseActivity implements SectionedContactAdapter.OnContactClickListener, SearchedContactAdapter.OnContactClickListener {
    private ContactListViewModel mViewModel;
    private ActivityContactListBinding mBinding;

    RecyclerView mRecyclerView;
    SectionedContactAdapter mContactAdapter;

    RecyclerView mSearchedRecyclerView;
    SearchedContactAdapter mSearchedContactAdapter;

    /**
     * Builds the intent that opens this screen for a container. Only the container's instance
     * handle travels in the extra "container_handle", which onCreate reads back with getLongExtra.
     */
    public static Intent createIntent(Context context, SACSourceContainer sacSourceContainer) {
        Intent intent = new Intent(context, ContactListActivity.class);
        intent.putExtra("container_handle", sacSourceContainer.getInstanceHandle());
        return intent;
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        // ViewModelProvider scopes the view model to this activity, so it outlives configuration
        // changes such as rotation. That is why its search text and LiveData values can be reused
        // in onCreate.
        mViewModel = new ViewModelProvider(this).get(ContactListViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = ActivityContactListBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed on the line above, so the up arrow
        // appears on it and is handled by onSupportNavigateUp.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // A missing extra yields 0, and that value is passed on unchanged to loadContactList.
        long containerHandle = getIntent().getLongExtra("container_handle", 0);


        // When the view model survived a recreation and still holds search text, the search is run
        // again so the search list can be refilled. The observer below shows that list only while
        // the search box itself is non-empty.
        mViewModel.loadContactList(containerHandle);
        String searchText = mViewModel.getSearchText();
        if (searchText != null && searchText.length() > 0) {
            mViewModel.searchContacts(searchText);
        }

        mRecyclerView = mBinding.recyclerView;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mSearchedRecyclerView = mBinding.searchedRecyclerView;
        mSearchedRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Reacts to the async prepare started from launchContactAppForEdit. A null result or an
        // empty default contacts package ends here without action. A success carrying a Uri opens
        // that Uri for editing in the default package. A failure is reported through setError. A
        // success without a payload does nothing.
        mViewModel.getUpdateRawContactOperationResult().observe(this, (opResult) -> {
            if (opResult == null) {
                return;
            }
            String defaultContactsPackage = Prefs.getDefaultContactsPackage();
            if (defaultContactsPackage.isEmpty()) {
                return;
            }

            if (opResult.success && opResult.payload != null) {
                Uri uri = (Uri) opResult.payload;
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setData(uri);
                intent.setPackage(defaultContactsPackage);
                // The launcher is assigned further down in onCreate. This is in time because
                // LiveData delivers to an observer only once the activity is at least started,
                // which happens after onCreate returns.
                requestEditContactListLauncher.launch(intent);
            } else if (!opResult.success) {
                mViewModel.setError(opResult.localizedMessage());
            }
        });
        // Same flow as the update observer, but for the prepare started by launchContactAppForAdd.
        // The editor's return is routed to requestAddContactListLauncher, so addContact runs
        // instead of updateContact.
        mViewModel.getAddRawContactOperationResult().observe(this, (opResult) -> {
            if (opResult == null) {
                return;
            }
            String defaultContactsPackage = Prefs.getDefaultContactsPackage();
            if (defaultContactsPackage.isEmpty()) {
                return;
            }

            if (opResult.success && opResult.payload != null) {
                Uri uri = (Uri) opResult.payload;
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setData(uri);
                intent.setPackage(defaultContactsPackage);
                requestAddContactListLauncher.launch(intent);
            } else if (!opResult.success) {
                mViewModel.setError(opResult.localizedMessage());
            }
        });

        // The first emission creates the sectioned adapter and wires it to the fast scroller,
        // whose section labels come from the same section title list. It also sets the title and
        // may show the swipe guide. Every later emission only hands the new sections and titles to
        // the existing adapter. The section title value is read directly, so it must already be
        // set when the contact list emits.
        mViewModel.getContactList().observe(this, new Observer<List<List<SACContact>>>() {
            @Override
            public void onChanged(List<List<SACContact>> sectionedContactList) {
                if (mContactAdapter == null) {
                    mContactAdapter = new SectionedContactAdapter(
                            sectionedContactList,
                            null,
                            mViewModel.getSectionTitleList().getValue(),
                            ContactListActivity.this);

                    mRecyclerView.setAdapter(mContactAdapter);

                    mBinding.fastScroller.setRecyclerView(mRecyclerView);
                    mBinding.fastScroller.setSections(mViewModel.getSectionTitleList().getValue().toArray(new String[0]));
                    mBinding.fastScroller.setSectionIndexer(mContactAdapter);

                    setTitle(mViewModel.getContactSourceTitle());

                    showGuideView();
                } else {
                    mContactAdapter.updateContacts(
                            sectionedContactList,
                            null,
                            mViewModel.getSectionTitleList().getValue()
                    );
                }
            }
        });

        // The view model raises this flag when the adapters must be redrawn from its current
        // values. The search adapter is refreshed only while its list is visible. The flag is
        // reset to false afterwards, so a later re-delivery of the stored value, for example after
        // rotation, does not trigger another refresh.
        mViewModel.getNeedRefreshContactList().observe(this, needRefresh -> {
            if (needRefresh != null && needRefresh) {
                mContactAdapter.updateContacts(mViewModel.getContactList().getValue(), null, mViewModel.getSectionTitleList().getValue());
                if (mBinding.searchedRecyclerView.getVisibility() == View.VISIBLE) {
                    mSearchedContactAdapter.updateContacts(mViewModel.getSearchContacts().getValue(), mViewModel.getSearchText());
                }
                mViewModel.setNeedRefreshContactList(false);
            }
        });

        mViewModel.getSearchContacts().observe(this, new Observer<List<SACContact>>() {
            @Override
            public void onChanged(List<SACContact> sacContacts) {
                // The search adapter is created lazily on the first search result. Every emission
                // while the search box holds text, first or later, switches the screen to the
                // search list and hides the full list and fast scroller; the last result, delivered
                // again after a rotation with an empty box, leaves the full list in place.
                if (mBinding.searchBarContainer.searchEdit.getText().toString().trim().length() == 0) {
                    return;
                }
                if (mSearchedContactAdapter == null) {
                    mSearchedContactAdapter = new SearchedContactAdapter(
                            sacContacts,
                            mViewModel.getSearchText(),
                            true,
                            true,
                            ContactListActivity.this);
                    mSearchedRecyclerView.setAdapter(mSearchedContactAdapter);
                    mSearchedRecyclerView.setVisibility(View.VISIBLE);

                    mRecyclerView.setVisibility(View.GONE);
                    mBinding.fastScroller.setVisibility(View.GONE);
                } else {
                    mSearchedRecyclerView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                    mBinding.fastScroller.setVisibility(View.GONE);

                    mSearchedContactAdapter.updateContacts(sacContacts, mViewModel.getSearchText());
                }
            }
        });

        final ClearEditText searchEdit = mBinding.searchBarContainer.searchEdit;
        final View btnSearchCancel = mBinding.searchBarContainer.btnSearchCancel;
        final View editBoxWrapper = mBinding.searchBarContainer.getRoot();

        // While the search field has focus, the toolbar is hidden and a cancel button is shown.
        // bringToFront raises the search bar above its sibling views so it is drawn on top of
        // them.
        searchEdit.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                mBinding.toolbar.setVisibility(View.GONE);
                btnSearchCancel.setVisibility(View.VISIBLE);
                editBoxWrapper.bringToFront();
            } else {
                mBinding.toolbar.setVisibility(View.VISIBLE);
                btnSearchCancel.setVisibility(View.GONE);
            }
        });
        // Clearing the text also fires onTextChanged with an empty string, which already hides the
        // search list; the explicit hideSearchedContacts call keeps the list hidden either way.
        // The soft keyboard is closed through the window token of the search field.
        btnSearchCancel.setOnClickListener(view -> {
            searchEdit.clearFocus();
            searchEdit.setText("");
            btnSearchCancel.setVisibility(View.GONE);
            mBinding.toolbar.setVisibility(View.VISIBLE);

            hideSearchedContacts();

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
                // Whitespace-only input counts as empty. For example, "  " trims to length 0, so
                // the full list returns and no search runs. Any other input is passed to
                // searchContacts untrimmed on every keystroke.
                if (s.toString().trim().length() == 0) {
                    hideSearchedContacts();
                } else {
                    mViewModel.searchContacts(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Result of the group list screen. A reload happens only for RESULT_OK with data_changed
        // set to true. The changed flag is also recorded so finish() can report it to this
        // screen's own caller.
        requestContactGroupListLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            if (data.getBooleanExtra("data_changed", false)) {
                                mViewModel.setDataChanged(true);
                                mViewModel.loadData();
                            }
                        }
                    }
                }
        );

        // Runs when the external contacts editor returns, whatever its result code, so addContact
        // is called even if the user backed out of the editor.
        requestAddContactListLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    mViewModel.addContact();
                }
        );

        // Like the add launcher, this calls updateContact whenever the editor returns, regardless
        // of its result code.
        requestEditContactListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            mViewModel.updateContact();
        });
    }

    /**
     * Only switches visibility back to the full list and fast scroller. The search adapter and its
     * last results are kept, ready for the next query.
     */
    private void hideSearchedContacts() {
        mBinding.searchedRecyclerView.setVisibility(View.GONE);
        mBinding.recyclerView.setVisibility(View.VISIBLE);
        mBinding.fastScroller.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_contact_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            onClickAdd();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The ResolveInfo passed by the selector is not used here. launchContactAppForAdd instead
     * reads the package to open from Prefs.getDefaultContactsPackage.
     */
    private void onClickAdd() {
        selectAContactApp(getString(R.string.msg_select_contacts_app_for_edit), new ContactAppSelector.OnContactAppSelectorListener() {
            @Override
            public void onContactAppSelectorClick(@Nullable ResolveInfo info) {
                launchContactAppForAdd();
            }
        });
    }

    /**
     * Requires an existing default contacts package and both contacts permissions. When permission
     * is granted, the view model prepares a raw contact asynchronously, and the add-result
     * observer in onCreate then opens the editor. A denial does nothing.
     */
    private void launchContactAppForAdd() {
        String defaultContactsPackage = Prefs.getDefaultContactsPackage();
        if (defaultContactsPackage.isEmpty()) {
            return;
        }

        requestPermissions(new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                },
                getString(R.string.request_write_contact_for_create_contact),
                new PermissionUtil.PermissionRequestListener() {
                    @Override
                    public void onPermissionsGranted() {
                        SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
                        mViewModel.prepareForAddRawContactAsync(sourceContainer);
                    }

                    @Override
                    public void onPermissionsDenied() {
                    }
                }
        );
    }

    @Override
    public void onContactClick(SACContact contact) {
        // Tapping a contact, from either the sectioned or the search list, goes through the app
        // selector before the edit flow. As with adding, the chosen ResolveInfo is ignored.
        selectAContactApp(getString(R.string.msg_select_contacts_app_for_edit), new ContactAppSelector.OnContactAppSelectorListener() {
            @Override
            public void onContactAppSelectorClick(@Nullable ResolveInfo info) {
                launchContactAppForEdit(contact);
            }
        });
    }

    /**
     * Follows the same permission path as adding. After starting the async update prepare, it also
     * stores the contact's index in the view model. The update-result observer in onCreate then
     * launches the editor, and updateContact runs when the editor returns.
     */
    private void launchContactAppForEdit(SACContact contact) {
        String defaultContactsPackage = Prefs.getDefaultContactsPackage();
        if (defaultContactsPackage.isEmpty()) {
            return;
        }

        requestPermissions(new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                },
                getString(R.string.request_write_contact_for_edit_contact),
                new PermissionUtil.PermissionRequestListener() {
                    @Override
                    public void onPermissionsGranted() {
                        SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
                        mViewModel.prepareForUpdateRawContactAsync(sourceContainer, contact);
                        mViewModel.setEditOrigContactIndex(contact.index());
                    }

                    @Override
                    public void onPermissionsDenied() {
                        LogUtil.d("ContactListActivity", "权限被拒绝");
                    }
                }
        );
    }

    @Override
    public void onDeleteContact(SACContact contact) {
        // The full name is read before deletion so the toast can name the contact. The toast
        // appears only when deleteContact reports success.
        String fullname = contact.fullName();
        if (mViewModel.deleteContact(contact)) {
            ToastUtil.showShortToast(this, String.format(getString(R.string.msg_contact_has_deleted_with_param), fullname));
        }
    }

    @Override
    public boolean contactHasGroup(SACContact contact) {
        return mViewModel.hasGroups(contact);
    }

    /**
     * Nothing happens if the view model has no source container yet. The group screen's result is
     * handled by requestContactGroupListLauncher in onCreate.
     */
    @Override
    public void onContactGroupClick(SACContact contact) {
        SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
        if (sourceContainer == null) {
            return;
        }
        Intent intent = ContactGroupListActivity.createIntent(this, sourceContainer, contact);

        requestContactGroupListLauncher.launch(intent);
    }

    /**
     * These launchers are registered in onCreate, which is before the activity starts, as
     * registerForActivityResult requires.
     */
    public ActivityResultLauncher<Intent> requestContactGroupListLauncher;
    public ActivityResultLauncher<Intent> requestAddContactListLauncher;
    public ActivityResultLauncher<Intent> requestEditContactListLauncher;

    /**
     * Shows the swipe-left hint once. The shown flag is written only when the guide is dismissed,
     * so if no suitable row is found, the hint is tried again the next time this is called.
     * Posting to the RecyclerView defers the work until after layout, when view holders for
     * visible rows exist.
     */
    public void showGuideView() {
        if (Prefs.getIsContactListGuideShowed(this)) {
            return;
        }
        mRecyclerView.post(() -> {
            int statusBarHeight = Globals.getStatusBarHeight(this);

            // first row showing a contact (view type 1), not a section header
            int adapterPosition = -1;
            for (int i = 0; i < mContactAdapter.getItemCount(); i++) {
                if (mContactAdapter.getItemViewType(i) == SectionedContactAdapter.TYPE_ITEM) {
                    adapterPosition = i;
                    break;
                }
            }
            if (adapterPosition < 0) {
                return;
            }
            // Returns null for a row that is not laid out. In that case the instanceof check fails
            // and the guide is skipped.
            RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(adapterPosition);
            ContactForEditViewHolder contactForEditViewHolder = null;
            if (viewHolder instanceof ContactForEditViewHolder) {
                contactForEditViewHolder = (ContactForEditViewHolder) viewHolder;
            } else {
                return;
            }
            // The row is opened by swiping so its hidden actions show under the guide. It is
            // closed again when the guide is dismissed.
            contactForEditViewHolder.openSwipe();

            int[] location = new int[2];
            contactForEditViewHolder.itemView.getLocationOnScreen(location);

            // Screen coordinates are shifted up by the status bar height. For example, a row at
            // screen y 300 that is 120 high, with a status bar of 60, gives a rect top of 240 and
            // a bottom of 360.
            Rect targetRect = new Rect(location[0], location[1] - statusBarHeight, location[0] + contactForEditViewHolder.itemView.getWidth(), location[1] + contactForEditViewHolder.itemView.getHeight() - statusBarHeight);
            SwipeLeftGuideView swipeLeftGuideView = new SwipeLeftGuideView(this, targetRect);
            ContactForEditViewHolder finalContactForEditViewHolder = contactForEditViewHolder;
            swipeLeftGuideView.setOnSwipeLeftGuideViewListener(fromOkButton -> {
                finalContactForEditViewHolder.closeSwipe();

                Prefs.setIsContactListGuideShowed(this, true);
            }).show(mRecyclerView);
        });
    }

    /**
     * Always returns RESULT_OK, carrying whether the view model recorded a data change. A caller
     * that reads data_changed can use it to decide whether to reload.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(Activity.RESULT_OK, intent);

        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow is handled exactly like the back button, so the same result
        // reaches the caller.
        onBackPressed();
        return true;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
