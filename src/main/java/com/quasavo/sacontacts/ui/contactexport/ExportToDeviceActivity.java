/*
 * Copies every contact of an app contact source into a phone contacts account the user picks,
 * after a confirmation. The caller passes only a native container handle; the ViewModel wraps it,
 * lists the device accounts and holds all screen state, and this activity observes that LiveData
 * to fill the source and target cards. Tapping the target card opens a picker, and the export
 * button opens a dialog that starts the copy. A successful copy opens the success screen, and
 * whatever that screen returns closes this activity, which hands a data-changed flag back to its
 * caller.
 */
package com.quasavo.sacontacts.ui.contactexport;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Spannable;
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
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.databinding.ActivityExportToDeviceBinding;
import com.quasavo.sacontacts.ui.common.CommonBottomSheetPicker;
import com.quasavo.sacontacts.ui.settings.UpgradeToProActivity;
import com.quasavo.sacontacts.utils.AdPresentHelper;
import com.quasavo.sacontacts.utils.DialogUtil;
import com.quasavo.sacontacts.utils.StringUtil;
import com.quasavo.sacontacts.utils.ToastUtil;

import java.util.Locale;

public class ExportToDeviceActivity extends BaseActivity {
    
    private ActivityExportToDeviceBinding mBinding;
    private ExportToDeviceViewModel mViewModel;
    /**
     * Launches the success screen; its result callback ignores the result code and finishes this
     * activity.
     */
    private ActivityResultLauncher<Intent> mExportSuccessLauncher;

    /**
     * Only the container's native handle travels in the intent, as a long; the ViewModel builds a
     * new container object around it.
     */
    public static Intent createIntent(Context context, SACSourceContainer sourceContainer) {
        Intent intent = new Intent(context, ExportToDeviceActivity.class);
        intent.putExtra("container_handle", sourceContainer.getInstanceHandle());
        return intent;
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        // SavedStateViewModelFactory supplies the SavedStateHandle that the
        // ExportToDeviceViewModel constructor needs.
        mViewModel = new ViewModelProvider(
                this,
                new SavedStateViewModelFactory(this.getApplication(), this)
        ).get(ExportToDeviceViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityExportToDeviceBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        setSupportActionBar(mBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.copy_to_phone_contacts);

        // Falls back to handle 0 when the extra is missing.
        long sourceContainerHandle = getIntent().getLongExtra("container_handle", 0);
        // Loading only on first creation keeps a retained ViewModel from being reset on
        // recreation, because loadData puts the target index back to 0 and the backup choice back
        // to on.
        if (savedInstanceState == null) {
            mViewModel.loadData(sourceContainerHandle);
        }


        mBinding.cardTarget.setOnClickListener(v -> {
            showAccountPicker();
        });

        mBinding.btnExport.setOnClickListener(v -> {
            confirmCopy();
        });


        // Checkbox and LiveData feed each other; setBackupPhoneContacts ignores unchanged values,
        // so the observer's setChecked echo does not post again.
        mBinding.backupCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mViewModel.setBackupPhoneContacts(isChecked);
        });

        mViewModel.getBackupPhoneContacts().observe(this, en -> {
            if (en != null) {
                mBinding.backupCheckBox.setChecked(en);
            }
        });


        // A source card is drawn only when the container and its source both exist.
        mViewModel.getSourceContainer().observe(this, sourceContainer -> {
            if (sourceContainer == null || sourceContainer.source() == null) {
                return;
            }
            SACContactSource source = sourceContainer.source();

            mBinding.sourceTitleText.setText(source.title());
            // Thumbnail colour slot 0 goes to the source and slot 1 to the target, so the two
            // cards look different.
            mBinding.iconSourceIcon.setBackgroundTintList(ColorStateList.valueOf(Globals.getThumbnailBgColor(0)));
            mBinding.iconSourceIcon.setText(StringUtil.getFirstCharacter(source.title()).toUpperCase());

            String fmt = String.format(Locale.US, SAContactsApplication.sContext.getString(R.string.n_contacts), sourceContainer.getContactsCount());
            mBinding.sourceCountText.setText(fmt);
            // Highlight the number inside the formatted count text
            String n = String.format(Locale.US, "%d", sourceContainer.getContactsCount());
            // indexOf finds the first occurrence of the count. If the format gives "250 contacts",
            // n is "250", idx is 0, and characters 0 to 3 get the 22dp size and blue colour. If
            // the digits are not found, the plain text set above stays.
            int idx = fmt.indexOf(n);
            if (idx >= 0) {
                int blueColor = SAContactsApplication.getInstance().getColor(R.color.text_blue_color);
                Spannable spannable = new SpannableString(fmt);
                spannable.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(22.0)), idx, idx + n.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(blueColor), idx, idx + n.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mBinding.sourceCountText.setText(spannable);
            }
        });

        // An index outside the device source list makes getDeviceSource return null, so the target
        // card is left unchanged.
        mViewModel.getSelectedDeviceSourceIndex().observe(this, idx -> {
            if (idx == null || mViewModel.getDeviceSource(idx) == null) {
                return;
            }
            SACContactSource source = mViewModel.getDeviceSource(idx);
            if (source == null) {
                return;
            }
            mBinding.targetTitleText.setText(source.title());
            mBinding.iconTargetIcon.setBackgroundTintList(ColorStateList.valueOf(Globals.getThumbnailBgColor(1)));
            mBinding.iconTargetIcon.setText(StringUtil.getFirstCharacter(source.title()).toUpperCase());

            String fmt = String.format(Locale.US, SAContactsApplication.sContext.getString(R.string.n_contacts), source.contactsCount());
            mBinding.targetCountText.setText(fmt);

            // The warning names the device account whose contacts the copy replaces.
            mBinding.warningText.setText(String.format(getString(R.string.backup_phone_contacts_tip_with_param), source.devAccountName()));

            String n = String.format(Locale.US, "%d", source.contactsCount());
            int idx2 = fmt.indexOf(n);
            if (idx2 >= 0) {
                int blueColor = SAContactsApplication.getInstance().getColor(R.color.text_blue_color);
                Spannable spannable = new SpannableString(fmt);
                spannable.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(22.0)), idx2, idx2 + n.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(blueColor), idx2, idx2 + n.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mBinding.targetCountText.setText(spannable);
            }
        });

        // The ViewModel posts true before the background copy and false after it, so the screen
        // stays awake only while copying.
        mViewModel.getKeepScreenOn().observe(this, en -> {
            if (en != null && getWindow() != null && getWindow().getDecorView() != null) {
                getWindow().getDecorView().setKeepScreenOn(en);
            }
        });

        // The backup title is posted only when a backup was made, so backupTitle can be null when
        // the checkbox was off.
        mViewModel.getExportSuccess().observe(this, en -> {
            if (en) {
                int idx = mViewModel.getSelectedDeviceSourceIndex().getValue();
                SACContactSource source = mViewModel.getDeviceSource(idx);
                String backupTitle = mViewModel.getBackupTitle().getValue();
                // The success screen gets the target account name and the backup title, which may
                // be null.
                Intent i = ExportSuccessActivity.createIntent(this, source.devAccountName(), backupTitle);
                mExportSuccessLauncher.launch(i);
            }
        });

        // Registered during onCreate, as the Activity Result API requires. The success observer
        // above uses this field only once LiveData delivers to a started activity, and by then the
        // field is set.
        mExportSuccessLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    finish();
                }
        );

        // The copy runs after the upgrade screen only when it returns RESULT_OK and the stored
        // preference confirms the upgrade.
        requestUpgradeToProLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK &&
                            Prefs.getSuccessUpgradeToPro(this)) {
                        mViewModel.doCopy();
                    }
                }
        );
    }

    /**
     * LiveData hands the current list straight to an active observer. The titles keep list order,
     * so the picked index matches the index into the ViewModel's device sources.
     */
    private void showAccountPicker() {
        mViewModel.getDeviceSources().observe(this, sources -> {
            if (sources != null && !sources.isEmpty()) {
                String[] titles = new String[sources.size()];
                for (int i = 0; i < sources.size(); i++) {
                    titles[i] = sources.get(i).title();
                }
                // Picking an index goes through setSelectedDeviceSourceIndex, which redraws the
                // target card through its observer.
                CommonBottomSheetPicker.show(
                        this,
                        titles,
                        mViewModel.getSelectedDeviceSourceIndex().getValue(),
                        (index, value) -> mViewModel.setSelectedDeviceSourceIndex(index)
                );
            }
        });
    }

    /**
     * On confirmation this calls doCopy directly.
     */
    private void confirmCopy() {
        // Without a device account there is nothing to copy to, so no dialog is shown.
        int idx = mViewModel.getSelectedDeviceSourceIndex().getValue();
        SACContactSource source = mViewModel.getDeviceSource(idx);
        if (source == null) {
            return;
        }
        DialogUtil.showCustomButtonDialog(
                this,
                "",
                String.format(getString(R.string.msg_if_copy_to_phone_contacts_with_param), source.devAccountName()),
                getString(R.string.yes),
                getString(R.string.cancel),
                () -> {
                    mViewModel.doCopy();
                },
                () -> {
                }
        );
    }

    /**
     * Copies at once unless the user is on the free tier, an ad helper exists with ads enabled,
     * and the source holds more than 100 contacts. In that case the last ad must be more than
     * 900000 ms (15 minutes) old before the unlock dialog appears. For example, 150 contacts and
     * an ad watched 10 minutes ago copies at once, while an ad 20 minutes ago shows the dialog.
     */
    private void willCopy() {
        SACSourceContainer sourceContainer = mViewModel.getSourceContainer().getValue();
        if (sourceContainer == null) {
            return;
        }
        // Free users copying many contacts must watch an ad or upgrade, unless an ad was watched recently
        if (!Globals.isUpgradedToPro(this) &&
                Globals.adPresentHelper != null &&
                Globals.adPresentHelper.AdEnabled() &&
                sourceContainer.getContactsCount() > 100) {
            long lastWatchAdsTime = Prefs.getLastWatchAdsTime(this);
            if (System.currentTimeMillis() - lastWatchAdsTime > 15 * 60 * 1000) {
                // The three buttons are watch an ad, upgrade, or cancel; cancel does nothing.
                DialogUtil.showTripleButtonDialog(
                        this,
                        getString(R.string.title_unlock_export),
                        getString(R.string.msg_unlock_export),
                        getString(R.string.watch_ads),
                        getString(R.string.upgrade_to_pro),
                        getString(R.string.cancel),
                        () -> {
                            watchAdsBeforeCopy();
                        },
                        () -> {
                            upgradeToPro();
                        },
                        () -> {
                        }
                );
                // Returning here leaves the copy to the ad-close or upgrade-result callbacks.
                return;
            }
        }
        mViewModel.doCopy();
    }

    private void upgradeToPro() {
        Intent i = UpgradeToProActivity.createIntent(this);
        requestUpgradeToProLauncher.launch(i);
    }

    /**
     * Reset to false each time an ad is requested and set true only by the reward callback, so
     * closing an ad early does not start the copy.
     */
    private Boolean mWatchedFullAd;
    private void watchAdsBeforeCopy() {
        mWatchedFullAd = false;
        Globals.adPresentHelper.PresentRewardAd(this, 0, new AdPresentHelper.RewardAdListener() {
            @Override
            public void onADRewardLoaded() {

            }

            @Override
            public void onADRewardSuccess() {
                mWatchedFullAd = true;
                // Stores the reward time, which lets willCopy skip the unlock dialog for the next
                // 15 minutes.
                Prefs.setLastWatchAdsTime(
                        ExportToDeviceActivity.this,
                        System.currentTimeMillis());
            }

            @Override
            public void onADRewardFailed() {
                // Retrying calls watchAdsBeforeCopy again, which resets the reward flag and
                // requests a new ad.
                DialogUtil.showCustomButtonDialog(
                        ExportToDeviceActivity.this,
                        "",
                        getString(R.string.msg_load_ads_fail_and_retry),
                        getString(R.string.retry),
                        getString(R.string.cancel),
                        () -> {
                            watchAdsBeforeCopy();
                        },
                        () -> {
                        }
                );
            }

            @Override
            public void onADRewardClose() {
                // The copy starts only after the ad closes, and only when the reward was granted.
                if (mWatchedFullAd) {
                    mViewModel.doCopy();
                }
            }
        });
        // The toast appears right after the ad request, while the ad is still loading.
        ToastUtil.showShortToast(this, getString(R.string.msg_loading_ads_dont_leave));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar up navigation behaves like the back key.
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
     * Every finish call, including the one after the success screen, returns RESULT_OK with the
     * data_changed extra taken from the ViewModel.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(RESULT_OK, data);
        super.finish();
    }

    /**
     * Set in onCreate and used by upgradeToPro; its callback can start the copy.
     */
    public ActivityResultLauncher<Intent> requestUpgradeToProLauncher;
}
