/*
 * Shows a folder browser for one cloud storage provider and returns a chosen contacts file to the
 * caller. The provider type comes from an intent extra and selects a helper that is handed to the
 * view model. The view model's LiveData drive the path label and the file list, while item taps
 * and Back presses go to the view model. When a downloaded local path is posted, the activity
 * returns it under "file_path" with RESULT_OK and finishes.
 */
package com.quasavo.sacontacts.ui.contactimport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.cloudstorage.CloudStorageFile;
import com.quasavo.sacontacts.cloudstorage.CloudStorageHelper;
import com.quasavo.sacontacts.databinding.ActivityImportFromCloudBinding;

public class ImportFromCloudActivity extends BaseActivity implements CloudFileAdapter.OnCloudFileClickListener {
    private static final String PARAM_CLOUD_TYPE = "cloud_type";

    private ActivityImportFromCloudBinding mBinding;
    private ImportFromCloudViewModel mViewModel;
    private CloudFileAdapter mAdapter;

    public static Intent createIntent(Context context, int cloudType) {
        Intent intent = new Intent(context, ImportFromCloudActivity.class);
        intent.putExtra(PARAM_CLOUD_TYPE, cloudType);

        return intent;
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        mViewModel = new ViewModelProvider(this, new SavedStateViewModelFactory(getApplication(), this)).get(ImportFromCloudViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = ActivityImportFromCloudBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        setSupportActionBar(mBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Falls back to Dropbox when the extra is missing.
        int cloudType = getIntent().getIntExtra(PARAM_CLOUD_TYPE, CloudStorageHelper.CLOUD_DROPBOX);
        CloudStorageHelper cloudHelper = CloudStorageHelper.getCloudStorageHelper(cloudType, this);
        // The view model outlives recreation, so the default folder is loaded only on a fresh
        // start, and after rotation the last browsed path is kept.
        if (savedInstanceState == null) {
            mViewModel.loadRoot(cloudType);
        }
        // Runs on every creation because the helper is built with this activity. It must follow
        // loadRoot, because a linked account lists mCurrentPath right away.
        mViewModel.initCloudHelper(cloudHelper);
        setTitle(cloudHelper.cloudName());

        mAdapter = new CloudFileAdapter(this);
        mBinding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mBinding.recyclerView.setAdapter(mAdapter);

        mViewModel.getCurrentPath().observe(this, (v) -> {
            mBinding.textPath.setText(mViewModel.getRealCurrentPath());
        });
        mViewModel.getFileList().observe(this, (list) -> {
            mAdapter.setData(list);
        });
        mViewModel.getReceivedFilePath().observe(this, (filePath) -> {
            // Only a non-empty path ends the screen, and null or empty values leave it open.
            if (filePath != null && !filePath.isEmpty()) {
                Intent intent = new Intent();
                intent.putExtra("file_path", filePath);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mAdapter.setOnCloudFileClickListener(this);
    }

    @Override
    public void onCloudFileClick(CloudStorageFile cloudFile) {
        mViewModel.onClickItem(cloudFile);
    }

    @Override
    public void onBackPressed() {
        // Back walks up one folder while the path stack has ancestors, and only at the root does
        // it close the screen.
        if (!mViewModel.currentIsRoot()) {
            mViewModel.backToParent();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar Up button closes the screen at once, whatever folder is shown.
        finish();
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Gives the helper a chance to finish a pending sign-in when this screen comes back to the
        // foreground.
        mViewModel.endAuthenticationOnResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        mViewModel.endAuthenticationOnActivityResult(requestCode, resultCode, intent);
    }
}
