/*
 * Shows the action list for one contact source, whose id arrives in the "sourceId" intent extra.
 * The view model loads the source and publishes its sections, the source container and a deleted
 * flag, which this activity observes to fill the list, set the title and close itself. Tapping an
 * item opens a sub-screen through one of the result launchers registered in onCreate. When a
 * sub-screen returns RESULT_OK with "data_changed" set, the activity refreshes through the view
 * model. finish always hands "data_changed" back to the caller.
 */
package com.quasavo.sacontacts.ui.addressbook;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACBackupSchedule;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SettingItem;
import com.quasavo.sacontacts.databinding.ActivityContactSourceMainBinding;
import com.quasavo.sacontacts.ui.common.EditTextDialogFragment;
import com.quasavo.sacontacts.ui.common.SettingItemAdapter;
import com.quasavo.sacontacts.ui.contactexport.BackupLogListActivity;
import com.quasavo.sacontacts.ui.contactexport.EditBackupScheduleActivity;
import com.quasavo.sacontacts.ui.contactexport.ExportMainActivity;
import com.quasavo.sacontacts.ui.contactexport.ExportToDeviceActivity;
import com.quasavo.sacontacts.ui.contactimport.ImportMainActivity;
import com.quasavo.sacontacts.ui.mergecontacts.DuplicateContactListActivity;
import com.quasavo.sacontacts.utils.DialogUtil;
import com.quasavo.sacontacts.utils.LogUtil;
import com.quasavo.sacontacts.utils.PermissionUtil;
import com.quasavo.sacontacts.utils.ToastUtil;

public class ContactSourceMainActivity extends BaseActivity implements SettingItemAdapter.OnItemClickListener {
    /**
     * Set in initViewModel; onCreate uses it right after super.onCreate, so it must already be
     * assigned by then.
     */
    private ContactSourceMainViewModel mViewModel;
    private ActivityContactSourceMainBinding mBinding;
    private RecyclerView mRecyclerView;
    private SettingItemAdapter mAdapter;
    private View mFooterView;
    private String sourceName;

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        // The provider is scoped to this activity, so the same view model instance, with its
        // loaded source and data-changed flag, survives configuration changes such as rotation.
        mViewModel = new ViewModelProvider(this).get(ContactSourceMainViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = ActivityContactSourceMainBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        setSupportActionBar(mBinding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow enabled here is handled by onSupportNavigateUp below.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        String sourceId = getIntent().getStringExtra("sourceId");
        // Loading starts before any observer is attached; LiveData delivers the latest value to
        // observers added afterwards, so nothing published in between is lost.
        mViewModel.loadContactSource(sourceId);

        mRecyclerView = mBinding.recyclerView;
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new SettingItemAdapter();
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);

        // Each new section list replaces the adapter's data, including lists produced by the
        // reloads that the result callbacks below trigger.
        mViewModel.getSectionList().observe(this, (sectionList) -> {
            mAdapter.setData(sectionList);
        });

        // The source name is read from the view model at the moment the flag turns true. finish
        // here goes through the override below, so the caller still receives the "data_changed"
        // result.
        mViewModel.getAddressBookIsDeleted().observe(this, (isDeleted) -> {
            if (isDeleted) {
                String message = mViewModel.getSourceName().getValue();
                ToastUtil.showLongToast(this, String.format(getString(R.string.msg_address_book_was_deleted_with_param),message));
                finish();
            }
        });

        mViewModel.getSourceContainer().observe(this, new Observer<SACSourceContainer>() {
            @Override
            public void onChanged(SACSourceContainer sourceContainer) {
                // A null container means the source is not available yet, so the current title is
                // kept.
                if (sourceContainer == null) {
                    return;
                }

                // source type 1 is the phone's own address book
                if (sourceContainer.source().sourceType() == SACContants.SACContactSourceType_Phone) {
                    setTitle(getString(R.string.phone_contacts));
                } else {
                    setTitle(getString(R.string.local_contacts));
                }
            }
        });

        // All launchers are registered in onCreate because the Activity Result API requires
        // registration before the activity is started. Each callback acts only on RESULT_OK with
        // "data_changed" true; a missing extra defaults to false and is ignored.
        requestContactListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null && data.getBooleanExtra("data_changed", false)) {
                    mViewModel.setDataChanged(true);
                    // After the contact list, group list and export screens the activity refreshes
                    // with loadData. After merge, missing-field and import it uses
                    // reloadContactSource instead.
                    mViewModel.loadData();
                }
            }
        });

        requestGroupListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null && data.getBooleanExtra("data_changed", false)) {
                    mViewModel.setDataChanged(true);
                    mViewModel.loadData();
                }
            }
        });

        requestMergeDupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null && data.getBooleanExtra("data_changed", false)) {
                    mViewModel.setDataChanged(true);
                    mViewModel.reloadContactSource();
                }
            }
        });

        requestNoFieldLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null && data.getBooleanExtra("data_changed", false)) {
                    mViewModel.setDataChanged(true);
                    mViewModel.reloadContactSource();
                }
            }
        });

        requestImportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null && data.getBooleanExtra("data_changed", false)) {
                    mViewModel.setDataChanged(true);
                    mViewModel.reloadContactSource();
                    // The interstitial is shown only after an import that changed data. It was
                    // requested for loading when the import screen was launched.
                    showAdAfterImport();
                }
            }
        });

        requestExportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null && data.getBooleanExtra("data_changed", false)) {
                    mViewModel.setDataChanged(true);
                    mViewModel.loadData();
                }
            }
        });

        // Unlike the other callbacks, a schedule edit reloads the list without setting the
        // data-changed flag, so it alone does not make finish report a change to the caller.
        requestEditBackupScheduleLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null && data.getBooleanExtra("data_changed", false)) {
                    mViewModel.loadData();
                }
            }
        });
    }

    @Override
    public void onItemClick(int position, SettingItem settingItem) {
        // Items are dispatched by mItemId. Every branch that needs the source container returns
        // silently while it is still null, so taps before the load completes do nothing.
        if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_NAME) {
            onClickContactSourceTitle();
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_CONTACTS){
            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
            if (sourceContainer == null) {
                return;
            }
            Intent intent = ContactListActivity.createIntent(this, sourceContainer);
            requestContactListLauncher.launch(intent);
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_GROUPS){
            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
            if (sourceContainer == null) {
                return;
            }
            Intent intent = GroupListActivity.createIntent(this, sourceContainer);
            requestGroupListLauncher.launch(intent);
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_DUPLICATE_NAME){
            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
            if (sourceContainer == null) {
                return;
            }
            // The three duplicate items share requestMergeDupLauncher and differ only in the
            // duplicate-type constant passed to the list screen.
            Intent intent = DuplicateContactListActivity.createIntent(this, sourceContainer , SACContants.SACSourceDuplicatesType_FullName);
            requestMergeDupLauncher.launch(intent);
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_DUPLICATE_PHONE){
            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
            if (sourceContainer == null) {
                return;
            }
            Intent intent = DuplicateContactListActivity.createIntent(this, sourceContainer , SACContants.SACSourceDuplicatesType_Phonenumber);
            requestMergeDupLauncher.launch(intent);
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_DUPLICATE_EMAIL){
            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
            if (sourceContainer == null) {
                return;
            }
            Intent intent = DuplicateContactListActivity.createIntent(this, sourceContainer , SACContants.SACSourceDuplicatesType_Emailaddress);
            requestMergeDupLauncher.launch(intent);
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_MISSING_NAME){
            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
            if (sourceContainer == null) {
                return;
            }
            // The three missing-field items share requestNoFieldLauncher and differ only in the
            // missing-field constant.
            Intent intent = NoFieldContactListActivity.createIntent(this, sourceContainer , SACContants.SACSourceMissingFieldType_NoName);
            requestNoFieldLauncher.launch(intent);
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_MISSING_PHONE){
            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
            if (sourceContainer == null) {
                return;
            }
            Intent intent = NoFieldContactListActivity.createIntent(this, sourceContainer , SACContants.SACSourceMissingFieldType_NoPhone);
            requestNoFieldLauncher.launch(intent);
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_MISSING_GROUP){
            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
            if (sourceContainer == null) {
                return;
            }
            Intent intent = NoFieldContactListActivity.createIntent(this, sourceContainer , SACContants.SACSourceMissingFieldType_NoGroup);
            requestNoFieldLauncher.launch(intent);
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_IMPORT){
            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
            if (sourceContainer == null) {
                return;
            }
            Intent intent = ImportMainActivity.createIntent(this, sourceContainer);
            requestImportLauncher.launch(intent);
            // The ad load starts after the import screen is launched, so it can load while that
            // screen is in front. showAdAfterImport shows it on return.
            loadAdBeforeImport();
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_EXPORT){
            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
            if (sourceContainer == null) {
                return;
            }
            Intent intent = ExportMainActivity.createIntent(this, sourceContainer);
            requestExportLauncher.launch(intent);
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_SAVE_TO_PHONE){
            // Copying to the phone needs both READ_CONTACTS and WRITE_CONTACTS. The string passed
            // here is the rationale given with the request.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS},
                    getString(R.string.request_write_contact_for_copy_to_phone_contacts),
                    new PermissionUtil.PermissionRequestListener() {
                        @Override
                        public void onPermissionsGranted() {
                            // The container is read when permission is granted, not when the item
                            // was tapped, so a value published in between is the one used.
                            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
                            if (sourceContainer == null) {
                                return;
                            }
                            Intent intent = ExportToDeviceActivity.createIntent(ContactSourceMainActivity.this, sourceContainer);
                            // This reuses the export launcher, so its result is handled exactly
                            // like an export result: flag set, then loadData.
                            requestExportLauncher.launch(intent);
                        }

                        @Override
                        public void onPermissionsDenied() {
                        }
                    });
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_BACKUP_SCHEDULE_CREATE){
            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
            if (sourceContainer == null) {
                return;
            }
            Intent intent = EditBackupScheduleActivity.createIntentForCreate(this, sourceContainer.source());
            requestEditBackupScheduleLauncher.launch(intent);
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_BACKUP_SCHEDULE_DETAIL){
            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
            if (sourceContainer == null) {
                return;
            }
            // Editing needs an existing schedule as well as the source; with no schedule the tap
            // does nothing.
            SACBackupSchedule sourceSchedule = mViewModel.getSourceSchedule();
            if (sourceSchedule == null) {
                return;
            }
            Intent intent = EditBackupScheduleActivity.createIntentForEdit(this, sourceContainer.source(), sourceSchedule.identifier());
            requestEditBackupScheduleLauncher.launch(intent);
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_BACKUP_SCHEDULE_LOGS){
            SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
            if (sourceContainer == null) {
                return;
            }
            // The log list is opened with plain startActivity because nothing here depends on its
            // result.
            startActivity(BackupLogListActivity.createIntent(this, sourceContainer.source()));
        } else if (settingItem.mItemId == ContactSourceMainViewModel.MAINITEM_DELETE){
            weillDelete();
        }
    }

    @Override
    public void onSwitchChanged(int position, SettingItem settingItem, boolean isChecked) {

    }

    /**
     * Runs the same checks as showAdAfterImport: not upgraded to pro, helper present, ads enabled
     * and the interstitial enabled for the same argument. Because && short-circuits, the helper is
     * never dereferenced when it is null.
     */
    private void loadAdBeforeImport() {
        if (!Globals.isUpgradedToPro(this) && Globals.adPresentHelper != null
                && Globals.adPresentHelper.AdEnabled() && Globals.adPresentHelper.InterstitialADEnabled(1)) {
            Globals.adPresentHelper.loadInterstitialAD(1, this);
        }
    }

    private void showAdAfterImport() {
        if (!Globals.isUpgradedToPro(this) && Globals.adPresentHelper != null
                && Globals.adPresentHelper.AdEnabled() && Globals.adPresentHelper.InterstitialADEnabled(1)) {
            Globals.adPresentHelper.showInterstitialAD(1, this);
        }
    }

    @Override
    public void finish() {
        // Every exit path passes through here, including Up, back and the deleted observer. Each
        // one sets RESULT_OK with the current data-changed flag, so callers may rely on the extra
        // being present.
        Intent intent = new Intent();
        intent.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(RESULT_OK, intent);
        LogUtil.d("TAG0505", "ContactSourceMainActivity 调用 finish");
        // The view model is told about the finish before super.finish runs.
        mViewModel.onViewFinish();
        super.finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routing Up through onBackPressed makes the Up arrow behave like the back key instead of
        // using a separate navigation path.
        onBackPressed();
        return true;
    }

    private void onClickContactSourceTitle() {
        // The dialog is prefilled with the current title. Only a non-empty result reaches
        // changeContactSourceTitle, because the validator rejects empty text with a toast.
        String oldName = mViewModel.getContactSourceTitle();
        EditTextDialogFragment dialog = EditTextDialogFragment
                .newInstance(getString(R.string.msg_enter_address_book_name),
                        oldName,
                        getString(R.string.ok));
        dialog.setOnEditTextDialogListener(new EditTextDialogFragment
                .OnEditTextDialogListener() {
            @Override
            public boolean isEditTextDialogValid(String text) {
                if (TextUtils.isEmpty(text)) {
                    ToastUtil.showLongToast(ContactSourceMainActivity.this,
                            Globals.getString(R.string.msg_enter_address_book_name));
                    return false;
                }
                return true;
            }

            @Override
            public void onPositiveButtonClicked(String text) {
                mViewModel.changeContactSourceTitle(text);
            }
        });
        dialog.show(getSupportFragmentManager(), "change_address_book_name");
    }
    private void weillDelete() {
        // The confirmation has an empty title. Only "yes" proceeds to confirmDelete; "no" runs an
        // empty action.
        DialogUtil.showCustomButtonDialog(this,
                "",
                getString(R.string.msg_if_delete_address_book),
                getString(R.string.yes),
                getString(R.string.no),
                () -> confirmDelete(),
                () -> {});
    }

    private void confirmDelete() {
        SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
        if (sourceContainer == null) {
            return;
        }

        // An empty source is deleted at once with a count of 0, without the typed-count check.
        if (sourceContainer.getContactsCount() == 0) {
            mViewModel.deleteThisAddressbook(0);
            return;
        }

        // a non-empty address book is only deleted after the user types its contact count
        EditTextDialogFragment dialog = EditTextDialogFragment
                .newInstance(getString(R.string.msg_enter_contacts_in_address_book),
                        "",
                        getString(R.string.ok));
        dialog.setOnEditTextDialogListener(new EditTextDialogFragment
                .OnEditTextDialogListener() {
            @Override
            public boolean isEditTextDialogValid(String text) {
                // Validation accepts any non-negative integer, so "abc" and "-3" are rejected.
                // Whether the number matches the real count is checked only on the positive click.
                // For example, with 42 contacts, "41" passes here but then gets the invalid-count
                // toast.
                try {
                    int totalNumberOfContacts = Integer.parseInt(text);
                    if (totalNumberOfContacts >= 0) {
                        return true;
                    }
                } catch (Exception e) {
                }
                return false;
            }

            @Override
            public void onPositiveButtonClicked(String text) {
                try {
                    // The container is read again at click time rather than reusing the one
                    // checked in confirmDelete. Typing 42 for a 42-contact source calls
                    // deleteThisAddressbook(42), and the deleted observer then closes the screen.
                    int totalNumberOfContacts = Integer.parseInt(text);
                    if (mViewModel.getSourceContainer().getValue().getContactsCount()
                            == totalNumberOfContacts) {
                        mViewModel.deleteThisAddressbook(totalNumberOfContacts);
                    } else {
                        ToastUtil.showShortToast(ContactSourceMainActivity.this,
                                getString(R.string.msg_invalid_total_number_of_contacts_entered));
                    }
                } catch (Exception e) {
                }
            }
        });
        // The dialog is shown with the fragment tag held in KTagDeleteAddressBook.
        dialog.show(getSupportFragmentManager(), KTagDeleteAddressBook);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.d("TAG0505", "ContactSourceMainActivity 调用 onSaveInstanceState");
        // The view model is notified after the framework has saved its own state.
        mViewModel.onViewSaveInstanceState();
    }

    /**
     * Each launcher is assigned once in onCreate and reused for every launch of its screen.
     */
    public ActivityResultLauncher<Intent> requestContactListLauncher;
    public ActivityResultLauncher<Intent> requestGroupListLauncher;
    public ActivityResultLauncher<Intent> requestMergeDupLauncher;
    public ActivityResultLauncher<Intent> requestNoFieldLauncher;
    public ActivityResultLauncher<Intent> requestImportLauncher;
    /**
     * Fragment tag used only for the delete-confirmation count dialog.
     */
    private static final String KTagDeleteAddressBook = "update_group_name";
    public ActivityResultLauncher<Intent> requestExportLauncher;
    public ActivityResultLauncher<Intent> requestEditBackupScheduleLauncher;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
