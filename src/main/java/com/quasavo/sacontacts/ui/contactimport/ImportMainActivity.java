/*
 * Shows the list of import sources and turns a click on one into a source container that the view
 * model builds. A source can be a device account once the contacts permission is granted, a file
 * chosen with the system picker, or a file path returned by the Wi-Fi or cloud screens. Each path
 * ends with the view model posting a container. The observer on that value then opens the
 * container import screen with that source and the destination rebuilt from the intent's handle.
 * When that screen reports changed data, this one finishes and passes data_changed back through
 * finish.
 */
package com.quasavo.sacontacts.ui.contactimport;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.cloudstorage.CloudStorageHelper;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SettingItem;
import com.quasavo.sacontacts.databinding.ActivityImportMainBinding;
import com.quasavo.sacontacts.ui.common.SettingItemAdapter;
import com.quasavo.sacontacts.utils.DialogUtil;
import com.quasavo.sacontacts.utils.FileUtil;
import com.quasavo.sacontacts.utils.LogUtil;
import com.quasavo.sacontacts.utils.PermissionUtil;

import java.io.File;

public class ImportMainActivity extends BaseActivity implements SettingItemAdapter.OnItemClickListener{
    /**
     * Only the container's native handle travels in the intent; the view model wraps it in a new
     * container object when the options load.
     */
    public static Intent createIntent(Context context, SACSourceContainer container) {
        Intent intent = new Intent(context, ImportMainActivity.class);
        intent.putExtra("container_handle", container.getInstanceHandle());
        return intent;
    }
    /**************************************************************************
    / MVVM
    ***************************************************************************/
    private ActivityImportMainBinding mBinding;
    private RecyclerView mRecyclerView;
    private ImportMainViewModel mViewModel;
    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }
    @Override
    protected void initViewModel() {
        mViewModel = new ViewModelProvider(
                this,
                new SavedStateViewModelFactory(getApplication(), this)
        ).get(ImportMainViewModel.class);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityImportMainBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        Toolbar toolbar = mBinding.toolbar;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.verb_import));
        long containerHandle = getIntent().getLongExtra("container_handle", 0);
        // Options load only on first creation, because after recreation the retained view model
        // already holds them; a missing extra gives a handle of 0.
        if (savedInstanceState == null) {
            mViewModel.loadImportOptions(containerHandle);
        }
        mRecyclerView = mBinding.recyclerView;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new SettingItemAdapter();
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // The adapter is refilled with the whole list, headers included, each time the view model
        // posts it.
        mViewModel.getSectionList().observe(this, sectionList -> {
            mAdapter.setData(sectionList);
        });
        // LiveData hands its latest value to each new observer, so after rotation this runs again
        // with a container that was already shown.
        mViewModel.getFromContainer().observe(this, fromContainer -> {
            SACSourceContainer toContainer = mViewModel.getSourceContainer();
            // Both ends are needed to open the import screen; either may still be null right after
            // recreation or before options load. A container already shown is not shown again.
            if (fromContainer == null || toContainer == null || !mViewModel.takeFromContainer()) {
                return;
            }
            launchImportContainerActivity(fromContainer, toContainer);
        });
        // All launchers are registered here because the result API requires registration before
        // the activity starts. This one carries the container import screen's result: only
        // RESULT_OK with data_changed true marks the change and closes this screen, and any other
        // outcome keeps it open.
        requestImportFromDeviceLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        boolean changed = data.getBooleanExtra("data_changed", false);
                        if (changed) {
                            mViewModel.setDataChanged(true);
                            finish();
                        }
                    }
                }
        });
        // A picked file comes back as a content Uri, which handleChooseFileResult copies into the
        // cache before importing.
        requestChooseFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent resultIntent = result.getData();
                        handleChooseFileResult(resultIntent);
                    }
        });
        // The Wi-Fi screen returns a local path under file_path; a result without one imports
        // nothing.
        requestImportFromWiFiLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent resultIntent = result.getData();
                        String filePath = resultIntent.getStringExtra("file_path");
                        if (filePath != null) {
                            File contactFile = new File(filePath);
                            mViewModel.importFromFile(contactFile);
                        }
                    }
                });
        // Cloud screens return a path under file_path the same way, and it goes through the same
        // import.
        requestImportFromCloudLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent resultIntent = result.getData();
                        String filePath = resultIntent.getStringExtra("file_path");
                        if (filePath != null) {
                            File contactFile = new File(filePath);
                            mViewModel.importFromFile(contactFile);
                        }
                    }
                });
    }
    /**************************************************************************
     / recycler
     ***************************************************************************/
    private SettingItemAdapter mAdapter;
    @Override
    public void onItemClick(int position, SettingItem item) {
        LogUtil.d("ImportMainActivity", "点击: "+item.mTitle);
        // Device items use ids from 10 up (10 plus the source's index), so the range test comes
        // first. Item 12 reaches generateFromDevContainer for source index 2 once READ_CONTACTS is
        // granted, and a denial leaves the screen as it was.
        if (item.mItemId >= ImportMainViewModel.MAINITEM_IMPORT_FROM_DEVICE) {
            //请求读通讯录权限
            requestPermissions(new String[] { Manifest.permission.READ_CONTACTS },
                    getString(R.string.request_read_contact_for_import_phone_contacts),
                    new PermissionUtil.PermissionRequestListener() {
                @Override
                public void onPermissionsGranted() {
                    mViewModel.generateFromDevContainer(item.mItemId);
                }

                @Override
                public void onPermissionsDenied() {
                }
            });
        }
        else if (item.mItemId == ImportMainViewModel.MAINITEM_IMPORT_FROM_WIFI) {
            // Started for a result so that the file it receives can be imported here.
            Intent intent = ImportFromWiFiActivity.createIntent(this);
            requestImportFromWiFiLauncher.launch(intent);
        }
        else if (item.mItemId == ImportMainViewModel.MAINITEM_IMPORT_FROM_FILE) {
            // The picker accepts any type; the MIME check after the pick decides what is imported.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            requestChooseFileLauncher.launch(intent);
        }
        else if (item.mItemId == ImportMainViewModel.MAINITEM_IMPORT_FROM_DROPBOX) {
            // The number passed selects the cloud service.
            Intent intent = ImportFromCloudActivity.createIntent(this, CloudStorageHelper.CLOUD_DROPBOX);
            requestImportFromCloudLauncher.launch(intent);
        }
        else if (item.mItemId == ImportMainViewModel.MAINITEM_IMPORT_FROM_BOX) {
            // Box and Google Drive reuse the cloud screen, differing only in the service number.
            Intent intent = ImportFromCloudActivity.createIntent(this, CloudStorageHelper.CLOUD_BOX);
            requestImportFromCloudLauncher.launch(intent);
        }
        else if (item.mItemId == ImportMainViewModel.MAINITEM_IMPORT_FROM_GOOGLEDRIVE) {
            Intent intent =  ImportFromCloudActivity.createIntent(this, CloudStorageHelper.CLOUD_GOOGLEDRIVE);
            requestImportFromCloudLauncher.launch(intent);
        }
    }
    @Override
    public void onSwitchChanged(int position, SettingItem item, boolean isChecked) {
    }
    /**************************************************************************
     / private
     ***************************************************************************/
    public ActivityResultLauncher<Intent> requestImportFromDeviceLauncher;
    private ActivityResultLauncher<Intent> requestChooseFileLauncher;
    private ActivityResultLauncher<Intent> requestImportFromWiFiLauncher;
    private ActivityResultLauncher<Intent> requestImportFromCloudLauncher;
    /**
     * Accepts the picked file only when its MIME type is that of xls, xlsx, zip or vcf. It copies
     * the file into the cache root under a plain name and hands the copy to the view model. An
     * empty result, a missing Uri, an unknown type or a failed copy stops here, and the last two
     * show a dialog.
     */
    private void handleChooseFileResult(Intent data) {
        if (data == null) {
            return;
        }
        Uri pickedUri = data.getData();
        if (pickedUri == null) {
            return;
        }
        // 只接受 xls、xlsx、zip 和 vcf 文件
        String mime = null;
        try {
            // The resolver call can throw for a provider that rejects the Uri; the exception is
            // logged and the null type then leads to the dialog below.
            mime = getContentResolver().getType(pickedUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mime == null) {
            DialogUtil.showSimpleOkDialog(this, getString(R.string.select_paticular_file_for_import));
            return;
        }
        String postfix;
        // MimeTypeMap returns null for an extension it does not know, and equalsIgnoreCase with
        // null is false, so such a type simply fails to match.
        if (mime.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"))) {
            postfix = "xls";
        }
        else if (mime.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx"))) {
            postfix = "xlsx";
        }
        else if (mime.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"))) {
            postfix = "zip";
        }
        else if (mime.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("vcf"))) {
            postfix = "vcf";
        }
        else {
            DialogUtil.showSimpleOkDialog(this, getString(R.string.select_paticular_file_for_import));
            return;
        }
        File cacheRootDir = new File(Globals.getCacheRootPath());
        String filename = FileUtil.getFileNameFromUri(this, pickedUri);
        if (filename != null) {
            // Only the last path element is kept, so a reported name such as a/b/list.xls becomes
            // list.xls and the copy stays in the cache root; empty, "." and ".." are rejected for
            // the same reason.
            filename = new File(filename).getName();
            if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
                filename = null;
            }
        }
        if (filename == null) {
            // With no usable name, the file takes the untitled string followed by the detected
            // extension, such as that title plus ".zip".
            filename = getString(R.string.untitled_title)+"."+postfix;
        }
        else if (postfix.equals("vcf") && !filename.endsWith(".vcf")) {
            // The view model picks the vCard parser only by a lowercase ".vcf" name, so a vCard
            // named otherwise gets that extension.
            filename = filename+".vcf";
        }
        File localFile = new File(cacheRootDir, filename);
        // A file left under the same name by an earlier import is removed before the copy is
        // written.
        if (localFile.exists()) {
            localFile.delete();
        }
        // A failed copy is reported to the user as missing access to the file.
        boolean status = FileUtil.copyFileUriToLocal(this, pickedUri, localFile.getAbsolutePath());
        if (status) {
            mViewModel.importFromFile(localFile);
        }
        else {
            DialogUtil.showSimpleOkDialog(this, getString(R.string.no_permission_to_access_file));
        }
    }
    /**
     * Pairs the parsed or loaded source with the destination container and waits for the import
     * screen's result in requestImportFromDeviceLauncher.
     */
    private void launchImportContainerActivity(SACSourceContainer fromContainer, SACSourceContainer toContainer) {
        Intent intent;
        intent = ImportContainerActivity.createIntent(this, fromContainer, toContainer);
        requestImportFromDeviceLauncher.launch(intent);
    }
    /**************************************************************************
     / other
     ***************************************************************************/
    @Override
    public void finish() {
        // Every finish, Up included, reports RESULT_OK, so the caller learns the outcome only from
        // data_changed.
        Intent intent = new Intent();
        intent.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(RESULT_OK, intent);
        // Clears the saved-state mark on the source container, since this is a real finish and not
        // a recreation.
        mViewModel.onViewFinish();
        super.finish();
    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Marks the current source container as belonging to a saved state; finish clears the mark
        // again.
        mViewModel.onViewSaveInstanceState();
    }
}
