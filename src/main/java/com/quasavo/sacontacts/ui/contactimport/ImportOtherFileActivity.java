/*
 * Shows the file chosen for import and lets the user pick the address book to import it into, then
 * hands both on to ImportContainerActivity. The flow is driven by the view model's LiveData in a
 * fixed order. Confirming runs doImport, which posts the parsed "from" container. Its observer
 * asks for the target container, and when that arrives the from container's pending flag is taken
 * once and the container screen is launched. A data_changed result from that screen closes this
 * one, and finish reports the flag to the caller.
 */
package com.quasavo.sacontacts.ui.contactimport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.databinding.ActivityImportOtherFileBinding;
import com.quasavo.sacontacts.ui.common.CommonBottomSheetPicker;
import com.quasavo.sacontacts.utils.DialogUtil;
import com.quasavo.sacontacts.utils.FileUtil;
import com.quasavo.sacontacts.utils.StringUtil;

import java.util.List;
import java.util.Locale;

public class ImportOtherFileActivity extends BaseActivity {

    private ActivityImportOtherFileBinding mBinding;
    private ImportOtherFileViewModel mViewModel;

    /**
     * Registered in onCreate because the Activity Result API requires registration before the
     * activity is started; launchImportContainerActivity uses it.
     */
    public ActivityResultLauncher<Intent> requestImportFromDeviceLauncher;

    /**
     * The path is stored under "file_path", the key onCreate reads back; onCreate passes it to
     * loadData, which builds a File from it.
     */
    public static Intent createIntent(Context context, String filePath) {
        Intent intent = new Intent(context, ImportOtherFileActivity.class);
        intent.putExtra("file_path", filePath);
        return intent;
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        // SavedStateViewModelFactory is used so the view model's constructor receives the
        // SavedStateHandle it requires.
        ViewModelProvider provider = new ViewModelProvider(this, new SavedStateViewModelFactory(getApplication(), this));
        mViewModel = provider.get(ImportOtherFileViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityImportOtherFileBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        setSupportActionBar(mBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.import_from_file);

        String filePath = getIntent().getStringExtra("file_path");
        // Only on first creation: after recreation the retained view model keeps its list and
        // selection, and calling loadData again would reset the selection to index 0.
        if (savedInstanceState == null) {
            mViewModel.loadData(filePath);
        }

        mBinding.cardTarget.setOnClickListener(v -> showTargetSourcePicker());
        mBinding.btnImport.setOnClickListener(v -> confirmImport());

        mViewModel.getSourceFile().observe(this, file -> {
            if (file == null) return;
            mBinding.sourceFileName.setText(file.getName());
            String fileSize = FileUtil.getFileSizeString(file.length());
            mBinding.sourceFileSize.setText(fileSize);
        });

        // After recreation LiveData redelivers the last container, so the pending check keeps an
        // import that was already handled from building a second target container.
        mViewModel.getFromContainer().observe(this, container -> {
            if (container == null || !mViewModel.isFromContainerPending()) return;
            mViewModel.generateTargetContainer();
        });

        // Both containers are needed before launching; the from container is re-read here because
        // this observer fires on its own LiveData. A container already shown is not shown again.
        mViewModel.getTargetContainer().observe(this, container -> {
            if (container == null) return;
            if (mViewModel.getFromContainer().getValue() == null || !mViewModel.takeFromContainer()) return;
            launchImportContainerActivity(mViewModel.getFromContainer().getValue(), container);
        });

        // Fills the target card from the source at the selected index; an index outside the list
        // yields null and leaves the card unchanged.
        mViewModel.getSelectedSourceIndex().observe(this, index -> {
            if (index == null) return;
            SACContactSource source = mViewModel.getTargetSource(index);
            if (source == null) return;

            mBinding.targetTitleText.setText(source.title());
            mBinding.iconTargetIcon.setBackgroundTintList(ColorStateList.valueOf(Globals.getThumbnailBgColor(1)));
            mBinding.iconTargetIcon.setText(StringUtil.getFirstCharacter(source.title()).toUpperCase());

            String countDesc = String.format(Locale.US, SAContactsApplication.sContext.getString(R.string.n_contacts), source.contactsCount());
            mBinding.targetCountText.setText(countDesc);

            // Enlarges and colours the count within the formatted text: if the text were "12
            // contacts", targetCount is "12", start is 0, and the span covers characters 0 to 2.
            // If the number is not found, the plain text set above stays.
            String targetCount = String.format(Locale.US, "%d", source.contactsCount());
            int start = countDesc.indexOf(targetCount);
            if (start >= 0) {
                int textBlueColor = SAContactsApplication.getInstance().getColor(R.color.text_blue_color);
                SpannableString spanString = new SpannableString(countDesc);
                spanString.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(22.0)), start, start + targetCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new ForegroundColorSpan(textBlueColor), start, start + targetCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mBinding.targetCountText.setText(spanString);
            }
        });

        // Only RESULT_OK with data_changed set to true marks the data as changed and closes this
        // screen; any other result leaves the user here to pick again.
        requestImportFromDeviceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent intent = result.getData();
                if (intent != null && intent.getBooleanExtra("data_changed", false)) {
                    mViewModel.setDataChanged(true);
                    finish();
                }
            }
        });
    }

    /**
     * Titles are listed in the same order as the target sources, so the index the picker returns
     * maps directly onto getTargetSource. A null or empty list shows nothing.
     */
    private void showTargetSourcePicker() {
        List<SACContactSource> contactSources = mViewModel.getTargetSources().getValue();
        if (contactSources == null || contactSources.size() == 0) return;

        String[] names = new String[contactSources.size()];
        for (int k = 0; k < contactSources.size(); ++k) {
            SACContactSource source = contactSources.get(k);
            names[k] = source.title();
        }

        // The current selection is passed in as the initially checked entry.
        CommonBottomSheetPicker.show(this, names, mViewModel.getSelectedSourceIndex().getValue(), (index, text) -> {
            mViewModel.setSelectedSourceIndex(index);
        });
    }

    private void confirmImport() {
        // Without a source at the selected index there is nothing to import into;
        // getTargetSource returns null for an out-of-range index.
        SACContactSource targetSource = mViewModel.getTargetSource(mViewModel.getSelectedSourceIndex().getValue());
        if (targetSource == null) return;
        String message = String.format(getString(R.string.msg_if_import_contacts_to_address_book_with_param), targetSource.title());
        // Yes starts the import; Cancel does nothing. The dialog is given an empty title.
        DialogUtil.showCustomButtonDialog(this, "", message, getString(R.string.yes), getString(R.string.cancel), () -> mViewModel.doImport(), () -> {});
    }

    private void launchImportContainerActivity(SACSourceContainer fromContainer, SACSourceContainer targetContainer) {
        Intent intent = ImportContainerActivity.createIntent(this, fromContainer, targetContainer);
        requestImportFromDeviceLauncher.launch(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow and the home item both go through onBackPressed, which ends in
        // finish below.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The result code is always RESULT_OK, so the caller has to read data_changed to tell whether
     * anything was imported. Container flags are updated through onViewFinish before the activity
     * actually finishes.
     */
    @Override
    public void finish() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(Activity.RESULT_OK, resultIntent);

        mViewModel.onViewFinish();
        super.finish();
    }

    /**
     * Lets the view model mark its containers as taking part in saved state, alongside the
     * framework's own save.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mViewModel.onViewSaveInstanceState();
    }
}
