/*
 * Shows the duplicate groups of one source container in a list, with a search box that swaps in a
 * second list of matching groups while it holds text. The container handle and duplicate type come
 * from intent extras and are passed to the view model to load. Observers on view model live data
 * refresh the two adapters, open the merge screen when a merged contact appears, and open the
 * default contacts app to view a contact. Results of the merge screen come back through a
 * launcher: in merge-all mode each applied merge advances the index and asks for the next group,
 * and any other outcome stops the run. On finish, the view model's data-changed flag is returned
 * to the caller.
 */
package com.quasavo.sacontacts.ui.mergecontacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.base.ClearEditText;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACMergedContact;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SAOperationResult;
import com.quasavo.sacontacts.databinding.ActivityDuplicateContactListBinding;
import com.quasavo.sacontacts.ui.common.ContactAppSelector;
import com.quasavo.sacontacts.utils.DialogUtil;
import com.quasavo.sacontacts.utils.PermissionUtil;

import java.util.List;

/**
 * 중복 연락목록이없는것과 모두 합해놓은 중복연락목록창을 나타내는 Activity
 */
public class DuplicateContactListActivity extends BaseActivity implements DuplicateContactListAdapter.OnContactMergeClickListener {
    private ActivityDuplicateContactListBinding mBinding;
    private DuplicateContactListViewModel mViewModel;
    private RecyclerView mRecyclerView;
    private DuplicateContactListAdapter mAdapter;
    private RecyclerView mSearchedRecyclerView;
    private DuplicateContactListAdapter mSearchedAdapter;
    public ActivityResultLauncher<Intent> requestMergeDuplicatesLauncher;
    public ActivityResultLauncher<Intent> requestViewContactLauncher;

    /**
     * Copied from the intent in onCreate so onCreateOptionsMenu can show the merge-all item only
     * for the full-name type; 0 until then.
     */
    private int mDuplicatesType = 0;

    /**
     * 중복연락목록창을 나타내는 Intent를 돌려준다.
     *
     * @param context
     * @param sacSourceContainer
     * @param duplicatesType
     * @return
     */
    public static Intent createIntent(Context context, SACSourceContainer sacSourceContainer, int duplicatesType) {
        // Only the container's instance handle travels in the intent, not the container; onCreate
        // reads both extras back under the same keys, with 0 as the default.
        Intent intent = new Intent(context, DuplicateContactListActivity.class);
        intent.putExtra("container_handle", sacSourceContainer.getInstanceHandle());
        intent.putExtra("dup_type", duplicatesType);
        return intent;
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        // ViewModelProvider scoped to this activity hands back the same instance after a
        // configuration change, so view model state such as the search text outlives a rotation.
        mViewModel = new ViewModelProvider(this).get(DuplicateContactListViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityDuplicateContactListBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        setSupportActionBar(findViewById(R.id.toolbar));
        //actionBar 추가
        ActionBar actionBar = getSupportActionBar();
        // The up arrow goes to onSupportNavigateUp, which calls finish so the data-changed result
        // is set before leaving.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        // A missing handle or type falls back to 0, and both are passed to the view model without
        // any check here.
        long containerHandle = intent.getLongExtra("container_handle", 0);
        int duplicatesType = intent.getIntExtra("dup_type", 0);
        mDuplicatesType = duplicatesType;

        mViewModel.loadDuplicateContactList(containerHandle, duplicatesType);
        // A search text still held by the view model is applied again; the searched-groups
        // observer registered below still gets the result, because live data hands its latest
        // value to a new observer.
        String s = mViewModel.getSearchText();
        if (s != null && s.length() > 0) {
            mViewModel.searchGroups(s);
        }

        setTitle(SACContants.localizedDuplicatesType(duplicatesType));
        mRecyclerView = mBinding.recyclerView;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mSearchedRecyclerView = mBinding.searchedRecyclerView;
        mSearchedRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // On success with a payload, the payload is taken as a contact URI and opened in the
        // default contacts app; on failure, the message goes to the view model's error. Nothing
        // happens when no default contacts package is stored, and a success without a payload is
        // ignored.
        mViewModel.getViewRawContactOperationResult().observe(this, new Observer<SAOperationResult>() {
            @Override
            public void onChanged(SAOperationResult result) {
                if (result == null)
                    return;
                String contactsPackage = Prefs.getDefaultContactsPackage();
                if (contactsPackage.isEmpty())
                    return;
                if (result.success && result.payload != null) {
                    Uri uri = (Uri) result.payload;
                    //Contact화면띄우기
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    intent.setPackage(contactsPackage);
                    // Coming back from the contacts app runs requestViewContactLauncher's
                    // callback, which removes the temporary raw contact.
                    requestViewContactLauncher.launch(intent);
                } else if (!result.success) {
                    mViewModel.setError(result.localizedMessage());
                }
            }
        });
        // Handles the return from the merge screen. Only RESULT_OK with data_changed true applies
        // the merge through doMerge; if merge-all is running and doMerge returns true, the index
        // goes up by one, mergeNext continues the run, and the early return keeps it alive. Every
        // other path (cancel, no data, data_changed false, or a failed merge) ends a running
        // merge-all.
        requestMergeDuplicatesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            boolean dataRefreshed = false;
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent returnIntent = result.getData();
                if (returnIntent != null) {
                    dataRefreshed = returnIntent.getBooleanExtra("data_changed", false);
                    if (dataRefreshed) {
                        boolean mergeResult = mViewModel.doMerge();
                        if (mViewModel.isIsMergingAll() && mergeResult) {
                            mViewModel.setCurrentMergingIdex(mViewModel.currentMergingIdex() + 1);
                            mViewModel.mergeNext();
                            return;
                        }
                    }
                }
            }
            if (mViewModel.isIsMergingAll()) {
                mViewModel.stopMergeAll();
            }
        });
        // Runs whatever result code the contacts app returns, so the temporary raw contact is
        // removed even when the user just backs out.
        requestViewContactLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            //Virtual RawContact 삭제
            mViewModel.deleteVirtualRawContactAsync();
        });
        // The main adapter is built on the first emission and reused afterwards; later lists
        // replace its data through updateGroups.
        mViewModel.getDuplicateGroups().observe(this, new Observer<List<DuplicateContactGroup>>() {
            @Override
            public void onChanged(List<DuplicateContactGroup> groups) {
                if (mAdapter == null) {
                    mAdapter = new DuplicateContactListAdapter(groups, DuplicateContactListActivity.this);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.updateGroups(groups);
                }
            }
        });
        mViewModel.getSearchedGroups().observe(this, new Observer<List<DuplicateContactGroup>>() {
            @Override
            public void onChanged(List<DuplicateContactGroup> groups) {
                // Visibility follows the text now in the box, not the emitted list, so a result
                // that arrives after the box was cleared stays hidden.
                boolean searching = mBinding.searchBarContainer.searchEdit.getText().toString().trim().length() > 0;
                if (mSearchedAdapter == null) {
                    mSearchedAdapter = new DuplicateContactListAdapter(groups, DuplicateContactListActivity.this);
                    mSearchedRecyclerView.setAdapter(mSearchedAdapter);
                    // Any search result, even an empty one, hides the full list while the search box
                    // holds text; only clearing the text or cancelling brings it back.
                    mSearchedRecyclerView.setVisibility(searching ? View.VISIBLE : View.GONE);
                    mRecyclerView.setVisibility(searching ? View.GONE : View.VISIBLE);
                } else {
                    mSearchedRecyclerView.setVisibility(searching ? View.VISIBLE : View.GONE);
                    mRecyclerView.setVisibility(searching ? View.GONE : View.VISIBLE);
                    mSearchedAdapter.updateGroups(groups);
                }
            }
        });
        // Each non-null merged contact opens the merge screen, whose result is handled by
        // requestMergeDuplicatesLauncher; null emissions are skipped.
        mViewModel.getMergedContact().observe(this, new Observer<SACMergedContact>() {
            @Override
            public void onChanged(SACMergedContact sacMergedContact) {
                if (sacMergedContact != null) {
                    Intent intent = MergeDuplicatesActivity.createIntent(
                            DuplicateContactListActivity.this,
                            sacMergedContact);
                    requestMergeDuplicatesLauncher.launch(intent);
                }
            }
        });

        ClearEditText searchEdit = mBinding.searchBarContainer.searchEdit;
        View btnSearchCancel = mBinding.searchBarContainer.btnSearchCancel;
        View searchBar = mBinding.searchBarContainer.getRoot();
        // While the box has focus, the toolbar is hidden and the cancel button shown, and
        // bringToFront draws the search bar above its siblings. Losing focus restores the toolbar
        // but leaves the shown list as it is.
        searchEdit.setOnFocusChangeListener((view, b) -> {
            if (b) {
                mBinding.toolbar.setVisibility(View.GONE);
                btnSearchCancel.setVisibility(View.VISIBLE);
                searchBar.bringToFront();
            } else {
                mBinding.toolbar.setVisibility(View.VISIBLE);
                btnSearchCancel.setVisibility(View.GONE);
            }
        });
        // Besides clearing the text, the explicit visibility changes below put the screen back to
        // its unsearched state: toolbar shown, cancel hidden, full list visible.
        btnSearchCancel.setOnClickListener(view -> {
            searchEdit.clearFocus();
            searchEdit.setText("");
            btnSearchCancel.setVisibility(View.GONE);
            mBinding.toolbar.setVisibility(View.VISIBLE);
            mSearchedRecyclerView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            // Hide the keyboard.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(),
                        0);
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed, so text of only spaces counts as empty and shows the full list without
                // searching; any other change searches again on every keystroke.
                String searchText = s.toString().trim();
                if (searchText.length() == 0) {
                    mSearchedRecyclerView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else
                    mViewModel.searchGroups(searchText);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onMergeClick(DuplicateContactGroup group) {
        // Merging is left to the view model; the merge screen is opened only by the merged-contact
        // observer set up in onCreate.
        mViewModel.mergeGroup(group);
    }

    @Override
    public void onContactClick(SACContact contact) {
        // The chosen ResolveInfo is not passed on; launchContactAppForView opens whichever package
        // Prefs holds as the default contacts app.
        selectAContactApp(getString(R.string.msg_select_contacts_app_for_edit), new ContactAppSelector.OnContactAppSelectorListener() {
            @Override
            public void onContactAppSelectorClick(ResolveInfo resolveInfo) {
                launchContactAppForView(contact);
            }
        });
    }

    /**
     * contacts앱에서 현재 리용시작을 띄우도록 한다.
     *
     * @param contact
     */
    private void launchContactAppForView(SACContact contact) {
        // Returns without asking for permissions when no default contacts app is stored.
        String defaultPackage = Prefs.getDefaultContactsPackage();
        if (defaultPackage.isEmpty())
            return;
        requestPermissions(new String[]{
                        android.Manifest.permission.READ_CONTACTS,
                        android.Manifest.permission.WRITE_CONTACTS},
                getString(R.string.request_read_contact_for_view_contact),
                new PermissionUtil.PermissionRequestListener() {
                    @Override
                    public void onPermissionsGranted() {
                        // The source type is read from the view model's current container at grant
                        // time and passed with the contact to the view model's preparation step; a
                        // denial does nothing.
                        int type = mViewModel.getSourceContainer().getValue().source().sourceType();
                        mViewModel.prepareForViewRawContactAsync(type, contact);
                    }

                    @Override
                    public void onPermissionsDenied() {
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Merge-all is offered only for the full-name duplicate type; other types get no items,
        // yet returning true still lets the menu be shown.
        if (mDuplicatesType == SACContants.SACSourceDuplicatesType_FullName) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_duplicate_contact_list, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_merge_all) {
            onActionMergeAll();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onActionMergeAll() {
        // Asks for confirmation with an empty title; only yes starts the merge-all run in the view
        // model, and no does nothing.
        DialogUtil.showCustomButtonDialog(
                this,
                "",
                getString(R.string.msg_if_merge_all_duplicate_contact),
                getString(R.string.yes),
                getString(R.string.no),
                () -> mViewModel.startMergeAll(),
                () -> {
                }
        );
    }

    @Override
    public void finish() {
        // Always reports RESULT_OK; the caller tells from the data_changed extra whether the view
        // model recorded a change. This is the same key this activity reads from the merge
        // screen's result.
        Intent intent = new Intent();
        intent.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
