/*
 * Lets the user create a backup schedule for a contact source, or view, edit and delete an
 * existing one, through a list of setting rows whose taps open pickers and dialogs. The launch
 * intent carries the source handle and, when editing, a schedule id. The view model loads these
 * once and then publishes a section list. That list feeds the adapter and also decides which
 * button bar is visible. Each picker writes its result back through a view-model setter. Creating
 * a schedule first passes a confirmation, a battery-optimization check and a pro-or-trial check,
 * and finish reports to the caller whether anything changed.
 */
package com.quasavo.sacontacts.ui.contactexport;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.quasavo.sacontacts.AppArrays;
import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.cloudstorage.CloudStorageHelper;
import com.quasavo.sacontacts.csdk.SACBackupSchedule;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.data.model.SettingItem;
import com.quasavo.sacontacts.databinding.ActivityEditBackupScheduleBinding;
import com.quasavo.sacontacts.ui.common.CommonBottomSheetPicker;
import com.quasavo.sacontacts.ui.common.EditTextDialogFragment;
import com.quasavo.sacontacts.ui.common.SettingItemAdapter;
import com.quasavo.sacontacts.ui.settings.UpgradeToProActivity;
import com.quasavo.sacontacts.utils.DialogUtil;
import com.quasavo.sacontacts.utils.PermissionUtil;
import com.quasavo.sacontacts.utils.ToastUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Serves as the adapter's listener, so row taps and switch toggles arrive here and are routed by
 * the row's item id.
 */
public class EditBackupScheduleActivity extends BaseActivity implements SettingItemAdapter.OnItemClickListener {

    /**
     * Extra keys shared by both intent factories and by onCreate; the writer and the reader must
     * use the same strings or the extras come back empty.
     */
    private static final String SOURCE_HANDLE = "source_handle";
    private static final String SCHEDULE_ID = "schedule_id";

    private ActivityEditBackupScheduleBinding mBinding;
    private EditBackupScheduleViewModel mViewModel;

    private RecyclerView mRecyclerView;
    private SettingItemAdapter mAdapter;

    /**
     * Both launchers are registered in onCreate rather than when a row is tapped, because the
     * activity result API requires registration before the activity starts.
     */
    public ActivityResultLauncher<Intent> requestSelectCloudFolderLauncher;
    public ActivityResultLauncher<Intent> requestUpgradeToProLauncher;
    private ActivityResultLauncher<Intent> mExportSuccessLauncher;

    /**
     * Leaves out the schedule id extra, so onCreate reads null for it and passes that null to
     * loadData as the create case.
     */
    public static Intent createIntentForCreate(Context context, SACContactSource source) {
        Intent intent = new Intent(context, EditBackupScheduleActivity.class);
        intent.putExtra(SOURCE_HANDLE, source.getInstanceHandle());

        return intent;
    }

    /**
     * Adds the schedule id to the source handle so loadData opens an existing schedule instead of
     * a blank one.
     */
    public static Intent createIntentForEdit(Context context, SACContactSource source, String scheduleId) {
        Intent intent = new Intent(context, EditBackupScheduleActivity.class);
        intent.putExtra(SOURCE_HANDLE, source.getInstanceHandle());
        intent.putExtra(SCHEDULE_ID, scheduleId);

        return intent;
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        // The saved-state factory builds the view model with this activity's application and saved
        // state, and the provider returns the same instance across configuration changes.
        ViewModelProvider viewModelProvider = new ViewModelProvider(this, new SavedStateViewModelFactory(getApplication(), this));
        mViewModel = viewModelProvider.get(EditBackupScheduleViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = ActivityEditBackupScheduleBinding.inflate(getLayoutInflater());

        setContentView(mBinding.getRoot());

        setSupportActionBar(mBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle(R.string.backup_schedule);

        Intent intent = getIntent();
        // A missing handle extra becomes 0, and that 0 is passed to loadData unchanged.
        long handle = intent.getLongExtra(SOURCE_HANDLE, 0);
        String scheduleId = intent.getStringExtra(SCHEDULE_ID);
        // Loads only on a fresh start; after recreation the retained view model still holds its
        // data, and loading again would replace whatever the user had changed.
        if (savedInstanceState == null) {
            mViewModel.loadData(handle, scheduleId);
        }

        mBinding.btnCreate.setOnClickListener(v -> createSchedule());
        mBinding.btnUpdate.setOnClickListener(v -> updateSchedule());
        // Cancel does not close the screen; it hands the end of editing over to the view model.
        mBinding.btnCancel.setOnClickListener(v -> mViewModel.cancelUpdateSchedule());

        mRecyclerView = mBinding.recyclerView;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new SettingItemAdapter();
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // Adds 120 dp of bottom space after the last row only, for example 360 px at a density of
        // 3.0, so the final row can be scrolled clear of the bottom of the list; all other rows
        // get no offset.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                if (pos == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = (int) (120 * getResources().getDisplayMetrics().density);
                }
            }
        });
        // Each new section list also selects the bar: a new schedule shows the create bar, edit
        // mode shows the update and cancel bar, and plain viewing shows neither. isNewSchedule is
        // checked first, so it wins even when the editing flag is also set.
        mViewModel.getSectionList().observe(this, settingSections -> {
            if (mViewModel.isNewSchedule()) {
                mBinding.layoutAddAction.setVisibility(View.VISIBLE);
                mBinding.layoutEditAction.setVisibility(View.GONE);
            } else if (mViewModel.isEditting()) {
                mBinding.layoutAddAction.setVisibility(View.GONE);
                mBinding.layoutEditAction.setVisibility(View.VISIBLE);
            } else {
                mBinding.layoutAddAction.setVisibility(View.GONE);
                mBinding.layoutEditAction.setVisibility(View.GONE);
            }
            mAdapter.setData(settingSections);
        });
        // Successful creation and deletion both close the screen, and finish then returns the
        // data_changed flag.
        mViewModel.getCreateSuccess().observe(this, b -> {
            if (b)
                finish();
        });
        mViewModel.getDeleteSuccess().observe(this, b -> {
            if (b)
                finish();
        });

        // The folder picker returns its choice in the "file_path" extra; a result other than OK,
        // or a null path, leaves the stored folder unchanged.
        requestSelectCloudFolderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent intent1 = result.getData();
                        String folderPath = intent1.getStringExtra("file_path");
                        if (folderPath != null) {
                            mViewModel.setTargetFolder(folderPath);
                        }
                    }
                });

        // A result of OK is not enough: the stored pro flag is read again, and the pending
        // schedule is created only if that upgrade actually succeeded.
        requestUpgradeToProLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                boolean isSuccessful = Prefs.getSuccessUpgradeToPro(this);
                if (isSuccessful) {
                    mViewModel.createSchedule();
                }
            }
        });
    }

    @Override
    public void onItemClick(int sectionPosition, SettingItem item) {
        // Each id opens its own editor; a row whose id is not listed here does nothing when
        // tapped.
        int id = item.mItemId;
        if (id == EditBackupScheduleViewModel.SCHEDULEITEM_START_AT) {
            enterStartAt();
        } else if (id == EditBackupScheduleViewModel.SCHEDULEITEM_REPEAT) {
            enterRepeatInterval();
        } else if (id == EditBackupScheduleViewModel.SCHEDULEITEM_KEEP_OLD) {
            enterKeepOldInterval();
        } else if (id == EditBackupScheduleViewModel.SCHEDULEITEM_FILENAME_PREFIX) {
            enterFilenamePrefix();
        } else if (id == EditBackupScheduleViewModel.SCHEDULEITEM_FILE_TYPE) {
            chooseFileType();
        } else if (id == EditBackupScheduleViewModel.SCHEDULEITEM_SELECT_LANGUAGE) {
            chooseLanguage();
        } else if (id == EditBackupScheduleViewModel.SCHEDULEITEM_DATE_FORMAT) {
            chooseDateFormat();
        } else if (id == EditBackupScheduleViewModel.SCHEDULEITEM_TARGET_CLOUD_STORAGE) {
            chooseBackupTo();
        } else if (id == EditBackupScheduleViewModel.SCHEDULEITEM_TARGET_FOLDER) {
            chooseBackupToFolder();
        }
    }

    @Override
    public void onSwitchChanged(int sectionPosition, SettingItem item, boolean isOn) {
        int id = item.mItemId;
        // Only these two ids are handled as switches; toggles on any other row are ignored.
        if (id == EditBackupScheduleViewModel.SCHEDULEITEM_UPLOAD_ON_WIFI) {
            mViewModel.setUploadOnWifi(isOn);
        } else if (id == EditBackupScheduleViewModel.SCHEDULEITEM_PHOTOS_IN_EXCEL) {
            mViewModel.setTargetFilePhotoInExcel(isOn);
        }
    }

    /**
     * The time picker starts at the hour and minute of the current start time and uses a 24-hour
     * clock.
     */
    private void enterStartAt() {
        Date startAt = mViewModel.getStartAt();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startAt);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setHour(hour)
                .setMinute(minute)
                .setTitleText(getString(R.string.title_schedule_start_at))
                .build();
        picker.addOnPositiveButtonClickListener(v -> {
            int newHour = picker.getHour();
            int newMinute = picker.getMinute();
            // The new start time takes today's date with the chosen hour and minute, and seconds
            // and milliseconds set to zero. Choosing 07:30 gives today at 07:30:00.000 even if
            // that time has already passed, and the date part of the old start time is dropped.
            Calendar newCalendar = Calendar.getInstance();
            newCalendar.set(Calendar.HOUR_OF_DAY, newHour);
            newCalendar.set(Calendar.MINUTE, newMinute);
            newCalendar.set(Calendar.SECOND, 0);
            newCalendar.set(Calendar.MILLISECOND, 0);
            Date newStartAt = newCalendar.getTime();
            mViewModel.setStartAt(newStartAt);
        });
        picker.show(getSupportFragmentManager(), "TIME_PICKER");
    }

    private void enterRepeatInterval() {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_repeat_interval_picker, null);
        NumberPicker intervalPicker = contentView.findViewById(R.id.number_picker);
        NumberPicker unitPicker = contentView.findViewById(R.id.unit_picker);

        SACBackupSchedule schedule = mViewModel.getBackupSchedule();
        int nextInterval = schedule.nextInterval();
        int nextIntervalUnit = schedule.nextIntervalUnit();
        // Fits the stored value into the picker's 1 to 20 range, so a stored 0 is shown as 1 and a
        // stored 30 is shown as 20.
        if (nextInterval < 1) {
            nextInterval = 1;
        } else if (nextInterval > 20) {
            nextInterval = 20;
        }
        if (nextIntervalUnit < 0) {
            nextIntervalUnit = 0;
        } else if (nextIntervalUnit > 1) {
            nextIntervalUnit = 1;
        }

        intervalPicker.setMinValue(1);
        intervalPicker.setMaxValue(20);
        intervalPicker.setValue(nextInterval);

        // The index of each label is the unit value passed to setRepeatInterval, so 0 means days
        // and 1 means weeks.
        String[] units = new String[]{getString(R.string.days), getString(R.string.weeks)};
        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(units.length - 1);
        unitPicker.setDisplayedValues(units);
        unitPicker.setValue(nextIntervalUnit);

        // The custom title view uses raw pixel padding and the default text size dimension,
        // converted with COMPLEX_UNIT_PX.
        TextView textView = new TextView(this);
        textView.setText(getString(R.string.title_schedule_repeat_every));
        textView.setPadding(32, 32, 32, 16);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_default));
        textView.setTextColor(getColor(R.color.text_dark_color));

        // Only OK writes the picked interval and unit back; Cancel closes the dialog without
        // changing the schedule.
        new AlertDialog.Builder(this)
                .setCustomTitle(textView)
                .setView(contentView)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    int interval = intervalPicker.getValue();
                    int unit = unitPicker.getValue();
                    mViewModel.setRepeatInterval(interval, unit);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void enterKeepOldInterval() {
        // Reuses the repeat-interval layout with the same 1 to 20 range, but sets the title text
        // and the setter for keeping old backups.
        View contentView = getLayoutInflater().inflate(R.layout.dialog_repeat_interval_picker, null);
        NumberPicker intervalPicker = contentView.findViewById(R.id.number_picker);
        NumberPicker unitPicker = contentView.findViewById(R.id.unit_picker);

        SACBackupSchedule schedule = mViewModel.getBackupSchedule();
        int interval = schedule.keepOldsInterval();
        int unit = schedule.keepOldsIntervalUnit();
        if (interval < 1) {
            interval = 1;
        } else if (interval > 20) {
            interval = 20;
        }
        if (unit < 0) {
            unit = 0;
        } else if (unit > 2) {
            unit = 2;
        }

        intervalPicker.setMinValue(1);
        intervalPicker.setMaxValue(20);
        intervalPicker.setValue(interval);

        // The picked index goes to setKeepOldInterval as the unit, so 0 means days and 1 means
        // weeks.
        String[] units = new String[]{getString(R.string.days), getString(R.string.weeks)};
        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(units.length - 1);
        unitPicker.setDisplayedValues(units);
        unitPicker.setValue(unit);

        TextView textView = new TextView(this);
        textView.setText(getString(R.string.title_keep_old_backups));
        textView.setPadding(32, 32, 32, 16);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_default));
        textView.setTextColor(getColor(R.color.text_dark_color));

        new AlertDialog.Builder(this)
                .setCustomTitle(textView)
                .setView(contentView)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    int newInterval = intervalPicker.getValue();
                    int newUnit = unitPicker.getValue();
                    mViewModel.setKeepOldInterval(newInterval, newUnit);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void enterFilenamePrefix() {
        SACBackupSchedule schedule = mViewModel.getBackupSchedule();
        // Opens the text dialog already filled with the schedule's current filename prefix.
        EditTextDialogFragment fragment = EditTextDialogFragment.newInstance(getString(R.string.filename_prefix),
                schedule.targetFilenamePrefix(), getString(R.string.ok));
        fragment.setOnEditTextDialogListener(new EditTextDialogFragment.OnEditTextDialogListener() {
            @Override
            public boolean isEditTextDialogValid(String editTextValue) {
                // A prefix of more than 20 characters is refused with a toast naming the limit and
                // the value is reported as invalid; exactly 20 characters is accepted.
                if (editTextValue.length() > 20) {
                    String format = String.format(getString(R.string.msg_file_prefix_too_long_with_param), 20);
                    ToastUtil.showLongToast(EditBackupScheduleActivity.this, format);
                    return false;
                }
                return true;
            }

            @Override
            public void onPositiveButtonClicked(String editTextValue) {
                mViewModel.setTargetFilenamePrefix(editTextValue);
            }
        });
        fragment.show(getSupportFragmentManager(), "change_filename_prefix");
    }

    private void chooseFileType() {
        // The index the user picks is passed straight to setTargetFiletype, so the order of the
        // array must match the file-type codes the schedule stores.
        String[] typeArray = AppArrays.getFileTypeStrings(this);
        SACBackupSchedule backupSchedule = mViewModel.getBackupSchedule();
        int currentTypeInSettings = backupSchedule.targetFileType();
        CommonBottomSheetPicker.show(this, typeArray, currentTypeInSettings, (which, text) -> mViewModel.setTargetFiletype(which));
    }

    private void chooseDateFormat() {
        String[] dateFormatArray = AppArrays.getDateFormatterStrings();
        SACBackupSchedule backupSchedule = mViewModel.getBackupSchedule();
        int currentFormatInSettings = backupSchedule.targetDateFormat();
        CommonBottomSheetPicker.show(this, dateFormatArray, currentFormatInSettings, (which, text) -> mViewModel.setTargetDateFormat(which));
    }

    private void chooseLanguage() {
        String[] languageArray = AppArrays.getLanguageStrings();
        SACBackupSchedule backupSchedule = mViewModel.getBackupSchedule();
        int currentLanguageInSettings = backupSchedule.targetFileLanguage();
        CommonBottomSheetPicker.show(this, languageArray, currentLanguageInSettings, (which, text) -> mViewModel.setTargetFileLanguage(which));
    }

    private void chooseBackupTo() {
        String[] array = AppArrays.getBackupToStrings(this);
        SACBackupSchedule backupSchedule = mViewModel.getBackupSchedule();
        int currentCloudStorageInSettings = backupSchedule.targetClouldStorage();
        CommonBottomSheetPicker.show(this, array, currentCloudStorageInSettings,
                (position, text) -> mViewModel.setTargetCloudStorage(position));
    }

    private void chooseBackupToFolder() {
        SACBackupSchedule backupSchedule = mViewModel.getBackupSchedule();
        // Map the schedule's cloud storage to the folder picker's storage type
        int type;
        // Any storage value other than 1 or 2, including 0, falls through to the Dropbox picker
        // type.
        if (backupSchedule.targetClouldStorage() == 2) {
            type = CloudStorageHelper.CLOUD_BOX;
        } else if (backupSchedule.targetClouldStorage() == 1) {
            type = CloudStorageHelper.CLOUD_GOOGLEDRIVE;
        } else {
            type = CloudStorageHelper.CLOUD_DROPBOX;
        }

        // The current target folder is passed as the picker's starting point, and the user's
        // choice comes back through requestSelectCloudFolderLauncher.
        Intent intent = SelectCloudFolderActivity.createIntent(this, type, backupSchedule.targetFolder());
        requestSelectCloudFolderLauncher.launch(intent);
    }

    private void createSchedule() {
        SACBackupSchedule schedule = mViewModel.getBackupSchedule();
        // The confirmation message names the selected destination; "no" closes the dialog and
        // nothing else happens.
        String message = String.format(getString(R.string.msg_if_create_backup_schedule_with_param), AppArrays.getBackupToString(this, schedule.targetClouldStorage()));
        DialogUtil.showCustomButtonDialog(this, "", message, getString(R.string.yes),
                getString(R.string.no), this::preCreateSchedule, () -> {
                });
    }

    private void preCreateSchedule() {
        // Creation goes ahead only while the app is exempt from battery optimization. Otherwise
        // the user is offered the settings screen and this attempt ends there, so the create
        // button must be tapped again afterward. If scheduleIsValid returns false, this method
        // stops without doing anything more.
        if (PermissionUtil.isIgnoringBatteryOptimizations(this)) {
            if (mViewModel.scheduleIsValid()) {
                willCreateSchedule();
            }
        } else {
            DialogUtil.showCustomButtonDialog(this, "",
                    getString(R.string.msg_disable_optimization_for_backup_schedule),
                    getString(R.string.go_to_settings), getString(R.string.cancel), () -> {
                        PermissionUtil.openBackgroundPermissionSettings(this);
                    }, () -> {
                    });
        }
    }

    /**
     * Works out which path to take before showing anything. Pro users create the schedule at once.
     * Users with no recorded trial start get the first-time dialog. Users past the trial window
     * get the upgrade dialog. Users still inside the window either create directly, if they turned
     * off reminders, or see how many days remain.
     */
    private void willCreateSchedule() {
        boolean canCreate = false;
        boolean shouldShowRemaining = false;
        boolean shouldUpgrade = false;
        boolean shouldShowFirstTrialDlg = false;
        int remainingDays = 0;
        if (Globals.isUpgradedToPro(this)) {
            canCreate = true;
        } else {
            Date firstBackupTrialTime = Prefs.getFirstBackupTrialTime(this);
            if (firstBackupTrialTime == null) {
                shouldShowFirstTrialDlg = true;
            } else {
                long now = System.currentTimeMillis();
                long diff = now - firstBackupTrialTime.getTime();
                // The free trial lasts 14 days
                if (diff > 1209600000L) {
                    shouldUpgrade = true;
                } else {
                    long remaining = 1209600000L - diff;
                    // Rounds up to whole days. If 3.5 days have passed, 10.5 days remain, which
                    // shows as 11. If exactly 14 days have passed, diff is not greater than the
                    // limit, so the trial still counts as active and shows 0 days.
                    remainingDays = (int) Math.ceil((double) remaining / 86400000L);
                    shouldShowRemaining = true;
                }
            }
        }

        if (canCreate) {
            mViewModel.createSchedule();
        } else if (shouldUpgrade) {
            DialogUtil.showCustomButtonDialog(this, getString(R.string.title_unlock_backup_schedule),
                    getString(R.string.msg_backup_trial_expired),
                    getString(R.string.upgrade_to_pro), getString(R.string.cancel),
                    this::upgradeToPro, () -> {
                    });
        } else if (shouldShowFirstTrialDlg) {
            DialogUtil.showTripleButtonDialog(this, getString(R.string.title_unlock_backup_schedule),
                    getString(R.string.msg_backup_trial_first_time),
                    getString(R.string.start_free_trial), getString(R.string.upgrade_to_pro), getString(R.string.maybe_later),
                    () -> {
                        // The trial clock starts when the user picks the free trial, and the
                        // schedule is created right afterward.
                        Prefs.setFirstBackupTrialTime(this, new Date());
                        mViewModel.createSchedule();
                    },
                    () -> {
                        upgradeToPro();
                    },
                    () -> {
                    });
        } else if (Prefs.getDontRemindBackupTrial(this)) {
            mViewModel.createSchedule();
        } else if (shouldShowRemaining) {
            String format = String.format(getString(R.string.msg_backup_trial_remaining_days), remainingDays);
            DialogUtil.showTripleButtonDialog(this, getString(R.string.title_unlock_backup_schedule), format,
                    getString(R.string.verb_continue), getString(R.string.upgrade_to_pro), getString(R.string.dont_remind_again),
                    () -> {
                        mViewModel.createSchedule();
                    }, this::upgradeToPro, () -> {
                        // "Don't remind again" saves the preference and still creates the
                        // schedule, so this choice also counts as continuing.
                        Prefs.setDontRemindBackupTrial(this, true);
                        mViewModel.createSchedule();
                    });
        }
    }

    /**
     * The result goes to requestUpgradeToProLauncher, which creates the pending schedule only
     * after a confirmed upgrade.
     */
    private void upgradeToPro() {
        Intent intent = UpgradeToProActivity.createIntent(this);
        requestUpgradeToProLauncher.launch(intent);
    }

    private void updateSchedule() {
        mViewModel.updateSchedule();
    }

    /**
     * Reached only from the delete menu item; confirming asks the view model to delete, and its
     * success observer then closes the screen.
     */
    private void deleteSchedule() {
        DialogUtil.showCustomButtonDialog(this, "", getString(R.string.msg_if_delete_backup_schedule),
                getString(R.string.yes), getString(R.string.cancel), () -> {
                    mViewModel.deleteSchedule();
                }, () -> {
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The update and delete menu is added only for schedules that already exist; the create
        // screen gets no menu items.
        if (!mViewModel.isNewSchedule()) {
            getMenuInflater().inflate(R.menu.menu_edit_backup_schedule, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_update) {
            // Enters edit mode only once; reloadData is then asked to refresh the rows, and the
            // list observer switches to the update and cancel bar.
            if (!mViewModel.isEditting()) {
                mViewModel.setIsEditting(true);
                mViewModel.reloadData();
            }
            return true;
        } else if (id == R.id.action_delete) {
            deleteSchedule();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Called after the superclass saves, so the view model can store its own state at the same
        // moment the activity saves.
        mViewModel.onViewSaveInstanceState();
    }

    @Override
    public void finish() {
        // Every exit reports RESULT_OK, back navigation included, and data_changed tells the
        // caller whether it needs to refresh. onViewFinish runs before the activity actually
        // finishes.
        Intent intent = new Intent();
        intent.putExtra("data_changed", mViewModel.isDataChanged());
        setResult(RESULT_OK, intent);

        mViewModel.onViewFinish();
        super.finish();
    }
}
