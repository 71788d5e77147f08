/*
 * Shows how many contacts and groups an import added, read from the launching intent and formatted
 * by ImportSuccessViewModel; the OK button simply closes the screen.
 */
package com.quasavo.sacontacts.ui.contactimport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.databinding.ActivityImportSuccessBinding;

public class ImportSuccessActivity extends BaseActivity {

    private ActivityImportSuccessBinding mBinding;
    private ImportSuccessViewModel mViewModel;

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        mViewModel = new ViewModelProvider(this).get(ImportSuccessViewModel.class);
    }

    /**
     * Counts are stored under "contact_count" and "group_count", the keys onCreate reads back.
     */
    public static Intent createIntent(Context context, int countImportedContacts, int countImportedGroups) {
        Intent intent = new Intent(context, ImportSuccessActivity.class);
        intent.putExtra("contact_count", countImportedContacts);
        intent.putExtra("group_count", countImportedGroups);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityImportSuccessBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        setSupportActionBar(mBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.verb_import));

        // Extras that are missing default to 0, so the text then reports zero contacts or groups.
        int countImportedContacts = getIntent().getIntExtra("contact_count", 0);
        int countImportedGroups = getIntent().getIntExtra("group_count", 0);
        // Runs on every creation, including recreation, so the description is rebuilt from the
        // intent each time.
        mViewModel.setImportResult(countImportedContacts, countImportedGroups);

        mViewModel.getSuccessDesc().observe(this, desc -> mBinding.textSuccessDesc.setText(desc));

        // Finishing sets no result, so the caller receives no data from this screen.
        mBinding.btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
