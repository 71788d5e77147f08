/*
 * Lists the backup logs of one contact source and lets the user delete all of them. The source is
 * identified by a native handle passed in the launching intent. onCreate hands the handle to the
 * view model, which loads the logs and publishes them through LiveData. The observer creates the
 * adapter on the first delivery and feeds later lists into it. Deleting goes through a
 * confirmation dialog to the view model, and finish tells the caller whether anything was deleted.
 */
package com.quasavo.sacontacts.ui.contactexport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACBackupScheduleLog;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.databinding.ActivityBackupLogListBinding;
import com.quasavo.sacontacts.utils.DialogUtil;

import java.util.List;

public class BackupLogListActivity extends BaseActivity implements BackupLogAdapter.OnBackupLogClickListener {
    RecyclerView mRecyclerView;
    BackupLogAdapter mBackupLogAdapter;

    private ActivityBackupLogListBinding mBinding;

    private BackupLogListViewModel mViewModel;

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        // ViewModelProvider returns the same instance across configuration changes, so the loaded
        // source and the changed flag are kept.
        mViewModel = new ViewModelProvider(this).get(BackupLogListViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = ActivityBackupLogListBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        // Falls back to 0 when the extra is missing; createIntent is where this extra is set.
        long sourceHandle = intent.getLongExtra("source_handle", 0);
        // Runs on every creation, including after rotation, so the logs are read again each time.
        // Observing after loading works because LiveData delivers its latest value once the
        // observer becomes active.
        mViewModel.loadLogs(sourceHandle);

        mRecyclerView = mBinding.recyclerView;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mViewModel.getLogList().observe(this, new Observer<List<SACBackupScheduleLog>>() {
            @Override
            public void onChanged(List<SACBackupScheduleLog> logList) {
                // The first list creates the adapter and sets the title from the source, which
                // loadLogs has already assigned. Later lists, such as the reload after deleting,
                // only replace the adapter's data.
                if (mBackupLogAdapter == null) {
                    mBackupLogAdapter = new BackupLogAdapter(logList, BackupLogListActivity.this);
                    mRecyclerView.setAdapter(mBackupLogAdapter);
                    setTitle(mViewModel.getSource().title());
                } else {
                    mBackupLogAdapter.updateLogs(logList);
                }
            }
        });
    }

    public static Intent createIntent(Context context, SACContactSource source) {
        Intent intent = new Intent(context, BackupLogListActivity.class);
        // Only the source's native handle travels in the intent; the view model builds a new
        // source object from it.
        intent.putExtra("source_handle", source.getInstanceHandle());

        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_backup_log_list, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete_logs) {
            onActionDeleteLogs();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onActionDeleteLogs() {
        DialogUtil.showCustomButtonDialog(this, "", getString(R.string.msg_if_delete_all_backup_logs),
                getString(R.string.yes), getString(R.string.cancel),
                () -> mViewModel.deleteAllLogs(), () -> {}
        );
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sends the toolbar up arrow through back handling, which ends in finish and so also
        // returns the result.
        onBackPressed();

        return true;
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // The caller gets RESULT_OK in every case. data_changed is true only when logs were
        // deleted here, including deletions remembered in a restored saved state.
        intent.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onBackupLogClick(SACBackupScheduleLog scheduleLog) {

    }
}
