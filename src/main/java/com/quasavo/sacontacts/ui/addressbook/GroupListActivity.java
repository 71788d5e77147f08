package com.quasavo.sacontacts.ui.addressbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.base.ClearEditText;
import com.quasavo.sacontacts.csdk.SACContactGroup;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.databinding.ActivityGroupListBinding;

/**
 * Lists all groups of one address book with their member counts. A tap opens the group's
 * contacts; a change made there is passed back to this screen's caller through data_changed.
 */
public class GroupListActivity extends BaseActivity
        implements ContactGroupAdapter.OnContactGroupClickListener {
    private GroupListViewModel mViewModel;
    private ActivityGroupListBinding mBinding;
    private RecyclerView mRecyclerView;
    private ContactGroupAdapter mAdapter;

    public ActivityResultLauncher<Intent> requestGroupContactListLauncher;

    /**
     * Only the native handle is passed. The container must stay alive in native memory for as
     * long as this screen runs.
     */
    public static Intent createIntent(Context context, SACSourceContainer sourceContainer) {
        Intent intent = new Intent(context, GroupListActivity.class);
        // A long handle is all the intent carries. The receiver wraps it again, and no copy of the
        // container is made.
        intent.putExtra("container_handle", sourceContainer.getInstanceHandle());
        return intent;
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        mViewModel = new ViewModelProvider(this).get(GroupListViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityGroupListBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here only because the toolbar was installed on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.groups));

        // A missing extra yields 0, which is passed on unchanged.
        long containerHandle = getIntent().getLongExtra("container_handle", 0);
        // The load posts its result. The observer registered below still gets the latest list, so
        // nothing is lost by starting the load first.
        mViewModel.loadGroupList(containerHandle);

        mRecyclerView = mBinding.recyclerView;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mViewModel.getGroupList().observe(this, groups -> {
            // The adapter is built on the first list only. Later lists, from a search or a reload,
            // only replace its data.
            if (mAdapter == null) {
                mAdapter = new ContactGroupAdapter(groups, GroupListActivity.this);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mAdapter.updateGroups(groups);
            }
        });

        // search bar
        ClearEditText editSearch = mBinding.searchBarContainer.searchEdit;
        View btnSearchCancel = mBinding.searchBarContainer.btnSearchCancel;
        View searchBarView = mBinding.searchBarContainer.getRoot();

        // While searching, the toolbar is hidden and the search bar takes its place.
        editSearch.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mBinding.toolbar.setVisibility(View.GONE);
                btnSearchCancel.setVisibility(View.VISIBLE);
                // The search bar is moved to the end of its parent's child order so that it draws
                // above its siblings.
                searchBarView.bringToFront();
            } else {
                mBinding.toolbar.setVisibility(View.VISIBLE);
                btnSearchCancel.setVisibility(View.GONE);
            }
        });
        btnSearchCancel.setOnClickListener(v -> {
            // Emptying the text starts one more search, which restores the full group list.
            editSearch.clearFocus();
            editSearch.setText("");
            btnSearchCancel.setVisibility(View.GONE);
            mBinding.toolbar.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
            }
        });
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke starts a search. Calls made while a load is running merge into
                // one more load, which uses the newest text.
                mViewModel.searchGroups(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        // end search bar

        // The group screen can rename or delete the group or its contacts, so on a reported change
        // the list is reloaded and the flag is passed on to this screen's caller.
        requestGroupContactListLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        // A missing intent or a false flag leaves the list and the flag as they
                        // are.
                        if (data != null && data.getBooleanExtra("data_changed", false)) {
                            mViewModel.setDataChanged(true);
                            mViewModel.loadData();
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_list, menu);
        return true;
    }

    @Override
    public int getGroupContactsCount(SACContactGroup group) {
        // The adapter calls this for each group it shows, and every call asks the container again.
        return mViewModel.getGroupContactsCount(group);
    }

    @Override
    public void onContactGroupClick(SACContactGroup contactGroup) {
        SACSourceContainer container = mViewModel.getSourceContainer().getValue();
        // The container is null until loadGroupList has run, and a tap in that window is ignored.
        if (container == null) {
            return;
        }
        Intent intent = GroupContactListActivity.createIntent(this, container, contactGroup);
        requestGroupContactListLauncher.launch(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through back, so finish runs and the data_changed result is set either way.
        onBackPressed();
        return true;
    }

    /**
     * The result is set in finish so that both up navigation and back carry the data_changed flag.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        // The flag stays true once a group screen has reported a change, including after a
        // rotation, since it is kept in the saved state.
        data.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(RESULT_OK, data);
        super.finish();
    }
}
