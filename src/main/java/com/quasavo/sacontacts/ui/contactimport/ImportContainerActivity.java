/*
 * Shows the options for importing one contacts container into another. The user can open lists of
 * the source's contacts, groups, duplicates and entries missing a field, set whether to clear the
 * target first, and start the import from the menu. The two containers travel as native handles in
 * the intent, and the view model loads them. Child screens that return data_changed make the view
 * model reload. A successful import opens a summary screen, and when that screen closes this
 * activity finishes. finish always returns RESULT_OK with the view model's data_changed flag.
 */
package com.quasavo.sacontacts.ui.contactimport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SettingItem;
import com.quasavo.sacontacts.databinding.ActivityImportMainBinding;
import com.quasavo.sacontacts.ui.addressbook.ContactListActivity;
import com.quasavo.sacontacts.ui.addressbook.GroupListActivity;
import com.quasavo.sacontacts.ui.addressbook.NoFieldContactListActivity;
import com.quasavo.sacontacts.ui.common.SettingItemAdapter;
import com.quasavo.sacontacts.ui.mergecontacts.DuplicateContactListActivity;
import com.quasavo.sacontacts.utils.DialogUtil;

public class ImportContainerActivity extends BaseActivity implements SettingItemAdapter.OnItemClickListener {
    private ActivityImportMainBinding mBinding;
    private ImportContainerViewModel mViewModel;
    private RecyclerView mRecyclerView;
    private SettingItemAdapter mAdapter;

    private ActivityResultLauncher<Intent> mImportSuccessLauncher;
    public ActivityResultLauncher<Intent> requestContactListLauncher;
    public ActivityResultLauncher<Intent> requestGroupListLauncher;
    public ActivityResultLauncher<Intent> requestMergeDupLauncher;
    public ActivityResultLauncher<Intent> requestNoFieldLauncher;

    /**
     * Passes only the containers' instance handles as longs. onCreate reads them back with 0 as
     * the default.
     */
    public static Intent createIntent(Context context, SACSourceContainer fromContainer, SACSourceContainer toContainer) {
        Intent intent = new Intent(context, ImportContainerActivity.class);
        intent.putExtra("from_container_handle", fromContainer.getInstanceHandle());
        intent.putExtra("to_container_handle", toContainer.getInstanceHandle());
        return intent;
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Uses a SavedState factory so the view model lives through configuration changes, which is
     * why onCreate loads containers only on a fresh start.
     */
    @Override
    protected void initViewModel() {
        SavedStateViewModelFactory savedStateVMFactory = new SavedStateViewModelFactory(getApplication(), this);
        mViewModel = new ViewModelProvider(this, savedStateVMFactory).get(ImportContainerViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityImportMainBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        setSupportActionBar(mBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.verb_import));

        Intent intent = getIntent();
        long fromContainerHandle = intent.getLongExtra("from_container_handle", 0L);
        long toContainerHandle = intent.getLongExtra("to_container_handle", 0L);

        // On recreation the retained view model already holds the containers, so loading again is
        // skipped.
        if (savedInstanceState == null) {
            mViewModel.loadContainer(fromContainerHandle, toContainerHandle);
        }

        mRecyclerView = mBinding.recyclerView;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new SettingItemAdapter();
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);

        mViewModel.getSectionList().observe(this, list -> {
            mAdapter.setData(list);
        });

        // Only a true value starts the summary screen. The contact and group counts are read from
        // the source container at that moment. mImportSuccessLauncher is assigned later in this
        // method, but LiveData delivers only once the activity is started, so the launcher exists
        // by then.
        mViewModel.getImportSuccess().observe(this, success -> {
            if (success) {
                SACSourceContainer fromContainer = mViewModel.getFromContainer();
                if (fromContainer != null) {
                    Intent successIntent = ImportSuccessActivity.createIntent(this, fromContainer.getContactsCount(), fromContainer.getGroupsCount());
                    mImportSuccessLauncher.launch(successIntent);
                }
            }
        });

        // The launchers must be registered during onCreate, before the activity is started, or
        // AndroidX throws. Each child-screen callback reloads the list only when the child returns
        // RESULT_OK with data_changed set to true. A cancel or a missing extra leaves the list as
        // it is.
        requestContactListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent resultIntent = result.getData();
                    if (resultIntent != null) {
                        if (resultIntent.getBooleanExtra("data_changed", false)) {
                            mViewModel.loadData();
                        }
                    }
                }
            }
        });

        requestGroupListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent resultIntent = result.getData();
                    if (resultIntent != null) {
                        if (resultIntent.getBooleanExtra("data_changed", false)) {
                            mViewModel.loadData();
                        }
                    }
                }
            }
        });

        // The summary screen closes this activity whatever result it returns. The overridden
        // finish then reports data_changed to the caller.
        mImportSuccessLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                finish();
            }
        });

        // Shared by all three duplicate-type screens, since they report changes the same way.
        requestMergeDupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent resultIntent = result.getData();
                    if (resultIntent != null) {
                        if (resultIntent.getBooleanExtra("data_changed", false)) {
                            mViewModel.loadData();
                        }
                    }
                }
            }
        });

        // Shared by the three missing-field screens for the same reason.
        requestNoFieldLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent resultIntent = result.getData();
                    if (resultIntent != null) {
                        if (resultIntent.getBooleanExtra("data_changed", false)) {
                            mViewModel.loadData();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick(int position, SettingItem item) {
        if (item.mItemId == ImportContainerViewModel.IMPORTITEM_CONTACTS) {
            SACSourceContainer container = mViewModel.getFromContainer();
            if (container == null) {
                return;
            }
            Intent intent = ContactListActivity.createIntent(this, container);
            requestContactListLauncher.launch(intent);
        }
        else if (item.mItemId == ImportContainerViewModel.IMPORTITEM_GROUPS) {
            SACSourceContainer container = mViewModel.getFromContainer();
            if (container == null) {
                return;
            }
            Intent intent = GroupListActivity.createIntent(this, container);
            requestGroupListLauncher.launch(intent);
        }
        else if (item.mItemId == ImportContainerViewModel.IMPORTITEM_DUPLICATE_NAME) {
            SACSourceContainer container = mViewModel.getFromContainer();
            if (container == null) {
                return;
            }
            Intent intent = DuplicateContactListActivity.createIntent(this, container, SACContants.SACSourceDuplicatesType_FullName);
            requestMergeDupLauncher.launch(intent);
        }
        else if (item.mItemId == ImportContainerViewModel.IMPORTITEM_DUPLICATE_PHONE) {
            SACSourceContainer container = mViewModel.getFromContainer();
            if (container == null) {
                return;
            }
            Intent intent = DuplicateContactListActivity.createIntent(this, container, SACContants.SACSourceDuplicatesType_Phonenumber);
            requestMergeDupLauncher.launch(intent);
        }
        else if (item.mItemId == ImportContainerViewModel.IMPORTITEM_DUPLICATE_EMAIL) {
            SACSourceContainer container = mViewModel.getFromContainer();
            if (container == null) {
                return;
            }
            Intent intent = DuplicateContactListActivity.createIntent(this, container, SACContants.SACSourceDuplicatesType_Emailaddress);
            requestMergeDupLauncher.launch(intent);
        }
        else if (item.mItemId == ImportContainerViewModel.IMPORTITEM_MISSING_NAME) {
            SACSourceContainer container = mViewModel.getFromContainer();
            if (container == null) {
                return;
            }
            Intent intent = NoFieldContactListActivity.createIntent(this, container, SACContants.SACSourceMissingFieldType_NoName);
            requestNoFieldLauncher.launch(intent);
        }
        else if (item.mItemId == ImportContainerViewModel.IMPORTITEM_MISSING_PHONE) {
            SACSourceContainer container = mViewModel.getFromContainer();
            if (container == null) {
                return;
            }
            Intent intent = NoFieldContactListActivity.createIntent(this, container, SACContants.SACSourceMissingFieldType_NoPhone);
            requestNoFieldLauncher.launch(intent);
        }
        else if (item.mItemId == ImportContainerViewModel.IMPORTITEM_MISSING_GROUP) {
            SACSourceContainer container = mViewModel.getFromContainer();
            if (container == null) {
                return;
            }
            Intent intent = NoFieldContactListActivity.createIntent(this, container, SACContants.SACSourceMissingFieldType_NoGroup);
            requestNoFieldLauncher.launch(intent);
        }
    }

    @Override
    public void onSwitchChanged(int position, SettingItem item, boolean checked) {
        // Only the clear-contacts switch is handled; it sets the option to clear contacts before
        // import.
        if (item.mItemId == ImportContainerViewModel.IMPORTITEM_CLEAR_CONTACTS) {
            mViewModel.setClearContactsBeforeImport(checked);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_import_container, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_import) {
            enterImportStep1();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * First confirmation, naming both containers' source titles. "Yes" moves to step 2, and "no"
     * does nothing. If either container is not loaded yet, no dialog is shown.
     */
    private void enterImportStep1() {
        SACSourceContainer fromContainer = mViewModel.getFromContainer();
        SACSourceContainer toContainer = mViewModel.getToContainer();
        if (fromContainer == null || toContainer == null) {
            return;
        }

        String title = "";
        String message = String.format(getString(R.string.msg_if_import_from_to_with_params),
                fromContainer.source().title(), toContainer.source().title());
        String button1 = getString(R.string.yes);
        String button2 = getString(R.string.no);

        DialogUtil.showCustomButtonDialog(this, title, message, button1, button2,
                () -> enterImportStep2(), () -> {});
    }

    /**
     * A second confirmation naming the target appears only when the clear-contacts option is on.
     * Otherwise the import starts at once. The import result comes back through the
     * getImportSuccess observer, not through a return value.
     */
    private void enterImportStep2() {
        SACSourceContainer toContainer = mViewModel.getToContainer();
        if (toContainer == null) {
            return;
        }

        if (mViewModel.isClearContactsBeforeImport()) {
            String title = "";
            String message = String.format(getString(R.string.msg_if_clear_contacts_before_import_with_param), toContainer.source().title());
            String button1 = getString(R.string.yes);
            String button2 = getString(R.string.no);

            DialogUtil.showCustomButtonDialog(this, title, message, button1, button2,
                    () -> mViewModel.doImport(), () -> {});
        }
        else {
            mViewModel.doImport();
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sends the toolbar up arrow down the same path as the back button.
        onBackPressed();
        return true;
    }
}
