package com.quasavo.sacontacts.ui.contactexport;

import static com.quasavo.sacontacts.ui.BookScreens.back;
import static com.quasavo.sacontacts.ui.BookScreens.clickRow;
import static com.quasavo.sacontacts.ui.BookScreens.confirm;
import static com.quasavo.sacontacts.ui.BookScreens.contact;
import static com.quasavo.sacontacts.ui.BookScreens.dialog;
import static com.quasavo.sacontacts.ui.BookScreens.next;
import static com.quasavo.sacontacts.ui.BookScreens.rowView;
import static com.quasavo.sacontacts.ui.BookScreens.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.csdk.SACBackupSchedule;
import com.quasavo.sacontacts.csdk.SACBackupScheduleLog;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.host.CloudStandIns;
import com.quasavo.sacontacts.host.DeviceStandIns;
import com.quasavo.sacontacts.host.HostNetworkStandIn;
import com.quasavo.sacontacts.ui.BookScreens;
import com.quasavo.sacontacts.ui.addressbook.ContactSourceMainActivity;
import com.quasavo.sacontacts.ui.settings.UpgradeToProActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The schedule editor, its background runs through WorkManager and the backup logs. */
@RunWith(RobolectricTestRunner.class)
public class BackupScheduleTest {
    private Application app;
    /**
     * Identifier of the book made in setUp, used to read back that book's schedules and logs from
     * the contact manager.
     */
    private String sourceId;
    /**
     * Controller of the book screen. Editors and the log list are opened from its rows, and
     * tearDown destroys it.
     */
    private ActivityController<ContactSourceMainActivity> book;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // WorkManager keeps one instance per process while every test has a new Application: drop it, so
        // that the app starts it on first use for this one.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            // getDeclaredField throws if either static field is absent, so setUp fails at this
            // point rather than leaving an old instance in place.
            Field instance = WorkManagerImpl.class.getDeclaredField(name);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        DeviceStandIns.install(null);
        CloudStandIns.install();
        // Every test starts on Wi-Fi; the Wi-Fi-only and offline cases switch to TYPE_MOBILE or -1
        // before the first run.
        HostNetworkStandIn.set(app, ConnectivityManager.TYPE_WIFI);
        // the user turned battery optimization off for the app, as the editor asks
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Globals.contactManager();
        // One contact is enough to give the uploaded workbook some content and the book its rows.
        sourceId = BookScreens.localBook(new SACContact[]{
                contact("Anna", "Walker", new String[]{"555 0101"}, new String[]{"anna@example.com"})});
        book = BookScreens.openBook(sourceId);
    }

    @After
    public void tearDown() {
        book.pause().stop().destroy();
        CloudStandIns.uninstall();
        DeviceStandIns.uninstall();
    }

    @Test
    public void scheduleCreatedInTheEditorUploadsTheBookAndLogsTheRun() throws Exception {
        CloudStandIns.linkDropbox(app);
        ActivityController<EditBackupScheduleActivity> editor = openEditorToCreate();
        // The photos switch is found by its row's title and turned on before creation, so the
        // stored schedule must keep the flag.
        rowView(editor.get().findViewById(R.id.recycler_view), app.getString(R.string.photos_in_excel))
                .findViewById(R.id.switch_view).performClick();
        createOnTrial(editor);

        assertTrue(schedule().targetFilePhotoInExcel());
        // Status 2 is the one the log list later shows as success.
        SACBackupScheduleLog log = waitForLog(2);
        String name = log.targetFilename();
        // The name is "Book-backup-" followed by today's yyyyMMdd and a dot, so only the prefix is
        // checked and any extension passes.
        assertTrue(name, name.startsWith("Book-backup-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "."));
        File uploaded = new File(CloudStandIns.dropboxFolder(), name);
        assertTrue(uploaded.isFile() && uploaded.length() > 0);
        // the worker queues the next run of the schedule for its next backup time
        SACBackupSchedule schedule = schedule();
        Wait.until("the next run", () -> uniqueWork(schedule) != null);
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork(schedule).getState());

        // Going back to the book lets it take the editor's result before its Backup logs row is
        // tapped.
        back(editor, book.get());
        RecyclerView bookRows = book.get().findViewById(R.id.recycler_view);
        clickRow(bookRows, app.getString(R.string.backup_logs));
        ActivityController<BackupLogListActivity> logs = next(book.get(), BackupLogListActivity.class);
        RecyclerView logRows = logs.get().findViewById(R.id.recycler_view);
        // The adapter is filled asynchronously, so the wait ends only once it exists and holds
        // exactly the one run.
        Wait.until("the log row", () -> logRows.getAdapter() != null && logRows.getAdapter().getItemCount() == 1);
        List<String> shown = rows(logRows).get(0);
        assertTrue(shown.contains(app.getString(R.string.backup_status_success)));
        assertTrue(shown.contains(name));
    }

    @Test
    public void aRunRemovesOnlyThisScheduleBackupsOlderThanKeepOldBackups() throws Exception {
        CloudStandIns.linkDropbox(app);
        File drive = CloudStandIns.dropboxFolder();
        Calendar day = Calendar.getInstance();
        SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Going back 8 days and then forward 2 gives one backup 8 days old and one 6 days old, on
        // either side of a one-week keep period.
        day.add(Calendar.DAY_OF_MONTH, -8);
        String pastKeep = "Book-backup-" + yyyyMMdd.format(day.getTime()) + ".xls";
        day.add(Calendar.DAY_OF_MONTH, 2);
        String withinKeep = "Book-backup-" + yyyyMMdd.format(day.getTime()) + ".xls";
        // Dated at epoch time zero, this file is the oldest of the three, but it lacks the
        // "Book-backup-" prefix and must survive.
        String other = "Other-" + yyyyMMdd.format(new Date(0)) + ".xls";
        for (String earlier : new String[]{pastKeep, withinKeep, other}) {
            Files.write(new File(drive, earlier).toPath(), "earlier run".getBytes(StandardCharsets.UTF_8));
        }
        // the editor's default keeps old backups for one week
        ActivityController<EditBackupScheduleActivity> editor = openEditorToCreate();
        createOnTrial(editor);

        SACBackupScheduleLog log = waitForLog(2);
        String[] left = drive.list();
        Arrays.sort(left);
        // Only the 8-day-old backup is gone: the new run's file, the 6-day-old one and the
        // other-prefix file all remain.
        String[] expected = {log.targetFilename(), withinKeep, other};
        Arrays.sort(expected);
        assertArrayEquals(expected, left);
    }

    @Test
    public void wifiOnlyScheduleWithoutWifiLogsTheFailureAndRetries() {
        CloudStandIns.linkDropbox(app);
        HostNetworkStandIn.set(app, ConnectivityManager.TYPE_MOBILE);
        ActivityController<EditBackupScheduleActivity> editor = openEditorToCreate();
        RecyclerView rows = editor.get().findViewById(R.id.recycler_view);
        // With the network set to mobile, turning on the Wi-Fi-only switch makes the first run
        // refuse to upload.
        rowView(rows, app.getString(R.string.title_only_upload_on_wifi)).findViewById(R.id.switch_view).performClick();
        createOnTrial(editor);

        assertTrue(schedule().uploadOnWiFi());
        // Status 3 pairs with the error message a failed run stores.
        SACBackupScheduleLog log = waitForLog(3);
        assertEquals(app.getString(R.string.msg_no_wifi_for_backup), log.errorMessage());
        assertEquals(0, CloudStandIns.dropboxFolder().list().length);
        SACBackupSchedule schedule = schedule();
        // After a failure the worker still queues work under the schedule's unique name, and it
        // must be waiting to run.
        Wait.until("the retry", () -> uniqueWork(schedule) != null);
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork(schedule).getState());
    }

    @Test
    public void editingTheStartTimeMovesTheNextBackup() {
        SACBackupSchedule created = createOffline();
        // The "detail" row opens the existing schedule, and the update menu item is tapped before
        // its rows are changed.
        ActivityController<EditBackupScheduleActivity> editor = openEditor(app.getString(R.string.detail));
        shadowOf(editor.get()).clickMenuItem(R.id.action_update);
        Calendar at = Calendar.getInstance();
        // Two hours ahead gives a time of day that differs from the start the schedule was created
        // with.
        at.add(Calendar.HOUR_OF_DAY, 2);
        clickRow(editor.get().findViewById(R.id.recycler_view), app.getString(R.string.title_schedule_start_at));
        pickTime(editor.get(), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        editor.get().findViewById(R.id.btn_update).performClick();

        SACBackupSchedule stored = Globals.contactManager().getBackupSchedule(created.identifier());
        Calendar start = Calendar.getInstance();
        start.setTime(stored.startAt());
        assertEquals(at.get(Calendar.HOUR_OF_DAY), start.get(Calendar.HOUR_OF_DAY));
        assertEquals(at.get(Calendar.MINUTE), start.get(Calendar.MINUTE));
        // a daily schedule runs next at the new time of day: today, or tomorrow once it has passed
        long startAt = stored.startAt().getTime();
        // Either case can occur: if now is 23:30, now plus two hours is 01:30; if the stored start
        // falls at 01:30 earlier today, the next backup is that time plus 86,400,000 ms, one day
        // later.
        long expected = startAt > System.currentTimeMillis() ? startAt : startAt + 86_400_000L;
        assertEquals(expected, stored.nextBackupTime().getTime());
        // The update must have moved the next backup, not only the stored start time.
        assertTrue(expected != created.nextBackupTime().getTime());
        // Unlike the other checks, this state is read without waiting.
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork(stored).getState());
    }

    @Test
    public void deletingTheScheduleCancelsItsWork() {
        SACBackupSchedule created = createOffline();
        ActivityController<EditBackupScheduleActivity> editor = openEditor(app.getString(R.string.detail));
        // Deletion asks first, so the confirm dialog has to be accepted before anything is
        // removed.
        shadowOf(editor.get()).clickMenuItem(R.id.action_delete);
        confirm(editor.get());

        assertTrue(editor.get().isFinishing());
        assertNull(Globals.contactManager().getBackupSchedule(created.identifier()));
        // The identifier of the deleted schedule still names its unique work, which must end up
        // cancelled.
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork(created).getState());
    }

    @Test
    public void clearingTheLogsEmptiesTheList() {
        // Creating offline leaves one failed log, so the list has a row to clear.
        createOffline();
        clickRow(book.get().findViewById(R.id.recycler_view), app.getString(R.string.backup_logs));
        ActivityController<BackupLogListActivity> logs = next(book.get(), BackupLogListActivity.class);
        RecyclerView rows = logs.get().findViewById(R.id.recycler_view);
        Wait.until("the log row", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        List<String> shown = rows(rows).get(0);
        assertTrue(shown.contains(app.getString(R.string.backup_status_failed)));
        // The row's last text carries the run's error message at its end.
        assertTrue(shown.get(shown.size() - 1).endsWith(app.getString(R.string.msg_no_network_for_backup)));

        shadowOf(logs.get()).clickMenuItem(R.id.action_delete_logs);
        confirm(logs.get());
        // The row count is polled until zero, and the stored logs are then checked too, so the
        // store must also be emptied.
        Wait.until("an empty list", () -> rows.getAdapter().getItemCount() == 0);
        assertEquals(0, Globals.contactManager().getSourceBackupScheduleLogs(sourceId).length);
    }

    @Test
    public void anExpiredTrialAsksForTheUpgrade() {
        CloudStandIns.linkDropbox(app);
        // The first trial started 15 days earlier (15 × 86,400,000 ms), so creating the schedule
        // must report the trial as expired.
        Prefs.setFirstBackupTrialTime(app, new Date(System.currentTimeMillis() - 15 * 86_400_000L));
        ActivityController<EditBackupScheduleActivity> editor = openEditorToCreate();
        editor.get().findViewById(R.id.btn_create).performClick();
        confirm(editor.get());

        Dialog expired = dialog(editor.get(), "custom_button_dialog");
        assertEquals(app.getString(R.string.msg_backup_trial_expired),
                ((TextView) expired.findViewById(R.id.dialog_message)).getText().toString());
        // The positive button opens the upgrade screen while the editor stays open and no schedule
        // is stored.
        expired.findViewById(R.id.btn_positive).performClick();
        next(editor.get(), UpgradeToProActivity.class);
        assertFalse(editor.get().isFinishing());
        assertEquals(0, Globals.contactManager().getSourceBackupSchedules(sourceId).length);
    }

    private ActivityController<EditBackupScheduleActivity> openEditorToCreate() {
        // The book's backup row titled with the create string opens an empty editor.
        return openEditor(app.getString(R.string.create));
    }

    /** Opens the editor from a row of the book's backup section. */
    private ActivityController<EditBackupScheduleActivity> openEditor(String rowTitle) {
        clickRow(book.get().findViewById(R.id.recycler_view), rowTitle);
        return next(book.get(), EditBackupScheduleActivity.class);
    }

    /** Creates the schedule: confirms, then starts the free trial in the first-use dialog. */
    private void createOnTrial(ActivityController<EditBackupScheduleActivity> editor) {
        editor.get().findViewById(R.id.btn_create).performClick();
        confirm(editor.get());
        // The triple-button dialog offers the free trial, and its positive button starts it.
        dialog(editor.get(), "triple_button_dialog").findViewById(R.id.btn_positive).performClick();
        Wait.until("the editor to close", () -> editor.get().isFinishing());
        // Accepting the trial records its start time in the preferences, so a later create can
        // measure the trial from it.
        assertNotNull(Prefs.getFirstBackupTrialTime(app));
    }

    /**
     * Creates the book's schedule on a linked Dropbox with no network: the first run logs the failure and
     * queues a retry. The book screen gets the editor's result and shows the schedule's rows.
     */
    private SACBackupSchedule createOffline() {
        CloudStandIns.linkDropbox(app);
        // A network type of -1 leaves the host with no connection, so the run fails with the
        // no-network message.
        HostNetworkStandIn.set(app, -1);
        ActivityController<EditBackupScheduleActivity> editor = openEditorToCreate();
        createOnTrial(editor);
        SACBackupSchedule schedule = schedule();
        // Waiting for the failed log and the queued retry means no worker is still running when
        // the test goes on.
        waitForLog(3);
        Wait.until("the retry", () -> uniqueWork(schedule) != null);
        back(editor, book.get());
        return schedule;
    }

    private SACBackupSchedule schedule() {
        SACBackupSchedule[] schedules = Globals.contactManager().getSourceBackupSchedules(sourceId);
        // Fails the test unless the book holds exactly one schedule.
        assertEquals(1, schedules.length);
        return schedules[0];
    }

    /** Types a time into the open MaterialTimePicker (keyboard input) and presses OK. */
    private static void pickTime(FragmentActivity activity, int hour, int minute) {
        // The picker dialog is found by its fragment tag "TIME_PICKER".
        Dialog picker = dialog(activity, "TIME_PICKER");
        // The mode button switches the picker from the clock face to keyboard input, so the hour
        // and minute text fields exist.
        picker.findViewById(com.google.android.material.R.id.material_timepicker_mode_button).performClick();
        // The hour comes from HOUR_OF_DAY, 0 to 23, and is typed as plain digits: 7 becomes "7",
        // not "07".
        editText(picker.findViewById(com.google.android.material.R.id.material_hour_text_input)).setText(String.valueOf(hour));
        editText(picker.findViewById(com.google.android.material.R.id.material_minute_text_input)).setText(String.valueOf(minute));
        picker.findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        Wait.until("the time picker closed", () -> !picker.isShowing());
    }

    /**
     * Depth-first search returning the first EditText in child order, or null if the tree has
     * none. The loop runs only when the view is a ViewGroup, because the instanceof test is part
     * of its condition.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the worker's log of the book to reach status. */
    private SACBackupScheduleLog waitForLog(int status) {
        // A one-element array lets the lambda hand the matching log back, since captured locals
        // must be effectively final.
        SACBackupScheduleLog[] found = new SACBackupScheduleLog[1];
        Wait.until("a backup log with status " + status, () -> {
            // Logs are scanned in the order the contact manager returns them, and the first one
            // with the status is kept.
            for (SACBackupScheduleLog log : Globals.contactManager().getSourceBackupScheduleLogs(sourceId)) {
                if (log.status() == status) {
                    found[0] = log;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The run of the schedule last queued under its unique work name, or null. */
    private WorkInfo uniqueWork(SACBackupSchedule schedule) {
        try {
            // The unique name is "backup_schedule_" plus the schedule identifier. get() blocks on
            // the returned future, and the last entry is taken as the most recently queued run.
            List<WorkInfo> infos = WorkManager.getInstance(app)
                    .getWorkInfosForUniqueWork("backup_schedule_" + schedule.identifier()).get();
            return infos.isEmpty() ? null : infos.get(infos.size() - 1);
        } catch (Exception e) {
            // Checked exceptions from the future are wrapped, so the callers' Wait lambdas need
            // not declare them.
            throw new AssertionError(e);
        }
    }
}
