/*
 * Screen that shows the groups of one contact source with checkboxes marking those one contact
 * belongs to, and lets the user tick or untick memberships. Native handles for the container and
 * contact arrive in the intent and go to the view model, which loads and sorts the groups in the
 * background and publishes them. The check adapter is built on the first list and refreshed on
 * later ones, and its questions are answered from view-model state. Search text filters the
 * groups, a content tap opens that group's contact list, and finish reports whether anything
 * changed.
 */
package com.quasavo.sacontacts.ui.addressbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.base.ClearEditText;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContactGroup;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.databinding.ActivityGroupListBinding;

import java.util.List;

public class ContactGroupListActivity extends BaseActivity
        implements ContactGroupCheckAdapter.OnContactGroupCheckListener {
    private ContactGroupListViewModel mViewModel;
    private ActivityGroupListBinding mBinding;
    private RecyclerView mRecyclerView;
    private ContactGroupCheckAdapter mAdapter;

    /**
     * Registered in onCreate, before the activity starts, as the activity result API requires; it
     * opens a group's contact list and collects that screen's data_changed flag.
     */
    public ActivityResultLauncher<Intent> requestGroupContactListLauncher;

    /**
     * Only the numeric instance handles travel in the intent, not the objects; the view model
     * rebuilds wrappers from them.
     */
    public static Intent createIntent(Context context, SACSourceContainer sourceContainer, SACContact contact) {
        Intent intent = new Intent(context, ContactGroupListActivity.class);
        intent.putExtra("container_handle", sourceContainer.getInstanceHandle());
        intent.putExtra("contact_handle", contact.getInstanceHandle());
        return intent;
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        mViewModel = new ViewModelProvider(this).get(ContactGroupListViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityGroupListBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        long containerHandle = intent.getLongExtra("container_handle", 0);
        long contactHandle = intent.getLongExtra("contact_handle", 0);
        // Loading starts before the observer is attached; LiveData delivers the latest posted list
        // once observed, so a result that arrives early is not lost.
        mViewModel.loadGroupList(containerHandle, contactHandle);

        mRecyclerView = mBinding.recyclerView;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mViewModel.getAllGroupList().observe(this, new Observer<List<SACContactGroup>>() {
            @Override
            public void onChanged(List<SACContactGroup> contactGroups) {
                // The first list creates the adapter and sets the title from the contact; later
                // lists, such as search results, only swap the data.
                if (mAdapter == null) {
                    mAdapter = new ContactGroupCheckAdapter(contactGroups, ContactGroupListActivity.this);
                    mRecyclerView.setAdapter(mAdapter);
                    SACContact contact = mViewModel.getContact();
                    if (contact != null) {
                        setTitle(contact.fullName());
                    }
                }
                else {
                    mAdapter.updateGroups(contactGroups);
                }
            }
        });

        // search bar
        ClearEditText editSearch = mBinding.searchBarContainer.searchEdit;
        View btnSearchCancel = mBinding.searchBarContainer.btnSearchCancel;
        View searchBarView = mBinding.searchBarContainer.getRoot();

        // While the search field has focus the toolbar is hidden and the cancel button shown;
        // bringToFront keeps the search bar drawn above its sibling views.
        editSearch.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mBinding.toolbar.setVisibility(View.GONE);
                btnSearchCancel.setVisibility(View.VISIBLE);
                searchBarView.bringToFront();
            }
            else {
                mBinding.toolbar.setVisibility(View.VISIBLE);
                btnSearchCancel.setVisibility(View.GONE);
            }
        });
        // Cancel clears focus before emptying the text; the emptied text fires the watcher, which
        // reloads the unfiltered group list.
        btnSearchCancel.setOnClickListener(v -> {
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
                // Runs on every keystroke with surrounding spaces trimmed, so typing a trailing
                // space reloads with the same text; the view model queues calls that arrive during
                // a load.
                String text = s.toString().trim();
                mViewModel.searchGroups(text);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        // end search bar

        requestGroupContactListLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), (result) -> {
                    // A child screen that changed data marks this screen changed too, so the flag
                    // is carried up to whoever opened it; a false or missing flag leaves it as it
                    // was.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent resultIntent = result.getData();
                        if (resultIntent != null) {
                            boolean dataChanged = resultIntent.getBooleanExtra("data_changed", false);
                            if (dataChanged) {
                                mViewModel.setDataChanged(true);
                            }
                        }
                    }
                }
        );
    }

    @Override
    public int getGroupContactsCount(SACContactGroup group) {
        // Returns 0 while no container has been set, so rows can still bind.
        SACSourceContainer container = mViewModel.getSourceContainer().getValue();
        if (container == null) {
            return 0;
        }
        return container.getGroupContactsCount(group.index());
    }

    @Override
    public void onGroupCheckChanged(SACContactGroup group, boolean checked) {
        // The view model may leave the membership as it was on error; its checked set is then
        // untouched, and the adapter's rebind shows the old state.
        mViewModel.setGroupChecked(group, checked);
    }

    @Override
    public boolean isGroupChecked(SACContactGroup group) {
        // Membership is tested by group index against the set the view model rebuilds after each
        // load.
        return mViewModel.getCheckedGroupIndexes().contains(group.index());
    }

    @Override
    public void onContactGroupClick(SACContactGroup sacContactGroup) {
        // Taps that arrive before the container is set are ignored.
        SACSourceContainer container = mViewModel.getSourceContainer().getValue();
        if (container == null) {
            return;
        }
        Intent intent = GroupContactListActivity.createIntent(this, container, sacContactGroup);
        requestGroupContactListLauncher.launch(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Whatever ends the screen through finish returns RESULT_OK with the data_changed flag, so the
     * caller learns whether memberships changed.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(RESULT_OK, data);
        super.finish();
    }
}
