package com.quasavo.sacontacts.ui.contactexport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.cloudstorage.CloudStorageFile;
import com.quasavo.sacontacts.cloudstorage.CloudStorageHelper;
import com.quasavo.sacontacts.ui.common.EditTextDialogFragment;
import com.quasavo.sacontacts.ui.contactimport.CloudFileAdapter;
import com.quasavo.sacontacts.utils.ToastUtil;

/**
 * Lets the user pick, or create, a folder on one cloud drive. "Export here" returns the current
 * folder as the String extra "file_path" with RESULT_OK.
 */
public class SelectCloudFolderActivity extends BaseActivity implements CloudFileAdapter.OnCloudFileClickListener {
    private static final String PARAM_CLOUD_TYPE = "cloud_type";
    private static final String PARAM_CURRENT_FOLDER = "current_folder";

    private SelectCloudFolderViewModel mViewModel;
    private CloudFileAdapter mAdapter;
    private TextView mTextPath;

    /**
     * cloudType is one of CloudStorageHelper.CLOUD_DROPBOX (1), CLOUD_GOOGLEDRIVE (2) or
     * CLOUD_BOX (4). An empty or null folder starts at the root.
     */
    public static Intent createIntent(Context context, int cloudType, String currentFolder) {
        Intent intent = new Intent(context, SelectCloudFolderActivity.class);
        intent.putExtra(PARAM_CLOUD_TYPE, cloudType);
        intent.putExtra(PARAM_CURRENT_FOLDER, currentFolder);
        return intent;
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        mViewModel = new ViewModelProvider(this, new SavedStateViewModelFactory(getApplication(), this)).get(SelectCloudFolderViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_cloud_folder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        int cloudType = getIntent().getIntExtra(PARAM_CLOUD_TYPE, CloudStorageHelper.CLOUD_DROPBOX);
        CloudStorageHelper cloudHelper = CloudStorageHelper.getCloudStorageHelper(cloudType, this);
        setTitle(cloudHelper.cloudName());

        mTextPath = findViewById(R.id.text_path);

        mAdapter = new CloudFileAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        View btnExportHere = findViewById(R.id.btn_export_here);
        btnExportHere.setOnClickListener(v -> onClickExportHere());

        mViewModel.getCurrentPath().observe(this, path -> {
            // The root is shown as the default folder, other folders by their full path.
            if (mViewModel.currentIsRoot()) {
                mTextPath.setText(getString(R.string.default_folder));
            } else {
                mTextPath.setText(mViewModel.getRealCurrentPath());
            }
        });
        mViewModel.getFolderList().observe(this, folders -> mAdapter.setData(folders));

        mViewModel.setStartFolder(getIntent().getStringExtra(PARAM_CURRENT_FOLDER));
        mViewModel.initCloudHelper(cloudHelper);
    }

    @Override
    public void onCloudFileClick(CloudStorageFile file) {
        mViewModel.onClickFolder(file);
    }

    private void onClickExportHere() {
        String path = mViewModel.getCurrentPath().getValue();
        if (path == null) {
            return;
        }
        mViewModel.saveAsDefaultFolder();
        Intent intent = new Intent();
        intent.putExtra("file_path", path);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onClickCreateFolder() {
        EditTextDialogFragment dialog = EditTextDialogFragment.newInstance(
                getString(R.string.msg_enter_folder_name), "", getString(R.string.create));
        dialog.setOnEditTextDialogListener(new EditTextDialogFragment.OnEditTextDialogListener() {
            @Override
            public boolean isEditTextDialogValid(String text) {
                // An empty name, or one holding a slash, keeps the dialog open.
                if (TextUtils.isEmpty(text.trim()) || text.contains("/")) {
                    ToastUtil.showLongToast(SelectCloudFolderActivity.this, getString(R.string.msg_enter_folder_name));
                    return false;
                }
                if (mViewModel.folderExists(text.trim())) {
                    ToastUtil.showLongToast(SelectCloudFolderActivity.this,
                            String.format(getString(R.string.folder_exists_with_param), text.trim()));
                    return false;
                }
                return true;
            }

            @Override
            public void onPositiveButtonClicked(String text) {
                mViewModel.createFolder(text.trim());
            }
        });
        dialog.show(getSupportFragmentManager(), "create_folder");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_cloud_folder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            onClickCreateFolder();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back goes up one folder first; only at the root does it leave the screen, with no result.
     */
    @Override
    public void onBackPressed() {
        if (!mViewModel.currentIsRoot()) {
            mViewModel.backToParent();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mViewModel.endAuthenticationOnResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        mViewModel.endAuthenticationOnActivityResult(requestCode, resultCode, intent);
    }
}
