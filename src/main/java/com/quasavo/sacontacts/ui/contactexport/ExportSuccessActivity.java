/*
 * Shows the result after contacts are copied to a phone account. createIntent stores the account
 * name and backup title as extras. onCreate hands them to ExportSuccessViewModel, shows the
 * message it builds in the text view, and closes the screen when OK is tapped.
 */
package com.quasavo.sacontacts.ui.contactexport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.databinding.ActivityExportSuccessBinding;

public class ExportSuccessActivity extends BaseActivity {
    private ActivityExportSuccessBinding mBinding;
    private ExportSuccessViewModel mViewModel;

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        mViewModel = new ViewModelProvider(this).get(ExportSuccessViewModel.class);
    }

    /**
     * The two extra keys must match the ones read in onCreate. A null or empty backup title leaves
     * out the backup line.
     */
    public static Intent createIntent(Context context, String devAccountName, String backupTitle) {
        Intent intent = new Intent(context,ExportSuccessActivity.class);
        intent.putExtra("dev_account_name", devAccountName);
        intent.putExtra("backup_title", backupTitle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityExportSuccessBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        setSupportActionBar(mBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.copy_to_phone_contacts));

        mViewModel = new ViewModelProvider(this).get(ExportSuccessViewModel.class);

        String devAccountName = getIntent().getStringExtra("dev_account_name");
        String backupTitle = getIntent().getStringExtra("backup_title");
        // The result is set before observing, and LiveData delivers its latest value to a new
        // observer, so the first observation already shows the message.
        mViewModel.setExportResult(devAccountName, backupTitle);
        mViewModel.getSuccessDesc().observe(this, desc -> {
            mBinding.textSuccessDesc.setText(desc);
        });
        mBinding.btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
