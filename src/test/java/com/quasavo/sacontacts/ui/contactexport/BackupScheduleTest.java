package com.quasavo.sacontacts.ui.contactexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.csdk.SACBackupSchedule;
import com.quasavo.sacontacts.csdk.SACBackupScheduleLog;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.host.DeviceStandIns;
import com.quasavo.sacontacts.host.HostNetworkStandIn;
import com.quasavo.sacontacts.ui.addressbook.ContactSourceMainActivity;
import com.quasavo.sacontacts.ui.settings.UpgradeToProActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** J18-J20: the schedule editor, the background run through WorkManager and the backup logs. */
@RunWith(RobolectricTestRunner.class)
public class BackupScheduleTest {
    private Application app;
    private String sourceId;
    private ActivityController<ContactSourceMainActivity> book;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // WorkManager keeps one instance per process while every test has a new Application: drop it, so
        // that the app starts it on first use for this one.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field instance = WorkManagerImpl.class.getDeclaredField(name);
            instance.setAccessible(true);
            instance.set(null, null);
        }

        DeviceStandIns.install(null);
        HostNetworkStandIn.set(app, ConnectivityManager.TYPE_WIFI);
        // the user turned battery optimization off for the app, as the editor asks
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);

        ((SAContactsApplication) app).appInit();
        SACSourceContainer container = new SACSourceContainer();
        container.source().setTitle("Family");
        assertEquals(0, Globals.contactManager().addSourceContainer(container));
        sourceId = container.source().identifier();
        SACContact anna = new SACContact();
        anna.setFirstName("Anna");
        anna.setLastName("Walker");
        anna.updateContactTypeAndNameOrder();
        assertEquals(0, Globals.contactManager().addContact(sourceId, anna));

        book = Robolectric.buildActivity(ContactSourceMainActivity.class,
                new Intent(app, ContactSourceMainActivity.class).putExtra("sourceId", sourceId)).setup();
    }

    @After
    public void tearDown() {
        book.pause().stop().destroy();
        DeviceStandIns.uninstall();
    }

    @Test
    public void wifiOnlyScheduleWithoutWifiLogsTheFailure() throws Exception {
        linkDropbox();
        HostNetworkStandIn.set(app, ConnectivityManager.TYPE_MOBILE);
        ActivityController<EditBackupScheduleActivity> editor = openEditor(app.getString(R.string.create));
        RecyclerView rows = editor.get().findViewById(R.id.recycler_view);
        View wifiRow = row(rows, app.getString(R.string.title_only_upload_on_wifi));
        wifiRow.findViewById(R.id.switch_view).performClick();
        create(editor.get());
        press(editor.get(), "triple_button_dialog", R.id.btn_positive);   // start the free trial
        assertTrue(editor.get().isFinishing());

        SACBackupSchedule schedule = Globals.contactManager().getSourceBackupSchedules(sourceId)[0];
        assertTrue(schedule.uploadOnWiFi());
        SACBackupScheduleLog log = waitForLog(3);
        assertEquals(app.getString(R.string.msg_no_wifi_for_backup), log.errorMessage());
        // the run is tried again in five minutes
        Wait.until("the retry", () -> uniqueWork(schedule) != null);
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork(schedule).getState());
    }

    @Test
    public void editingTheStartTimeMovesTheNextBackup() {
        SACBackupSchedule created = createOffline();
        ActivityController<EditBackupScheduleActivity> editor = openEditor(app.getString(R.string.detail));
        shadowOf(editor.get()).clickMenuItem(R.id.action_update);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        row(editor.get().findViewById(R.id.recycler_view), app.getString(R.string.title_schedule_start_at)).performClick();
        pickTime(editor.get(), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        editor.get().findViewById(R.id.btn_update).performClick();
        shadowOf(editor.getLooper()).idle();

        SACBackupSchedule stored = Globals.contactManager().getBackupSchedule(created.identifier());
        Calendar start = Calendar.getInstance();
        start.setTime(stored.startAt());
        assertEquals(at.get(Calendar.HOUR_OF_DAY), start.get(Calendar.HOUR_OF_DAY));
        assertEquals(at.get(Calendar.MINUTE), start.get(Calendar.MINUTE));
        // a daily schedule runs next at the new time of day: today, or tomorrow once it has passed
        long expected = stored.startAt().getTime() > System.currentTimeMillis()
                ? stored.startAt().getTime() : stored.startAt().getTime() + 86_400_000L;
        assertEquals(expected, stored.nextBackupTime().getTime());
        assertTrue(stored.nextBackupTime().getTime() != created.nextBackupTime().getTime());
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork(stored).getState());
    }

    @Test
    public void deletingTheScheduleCancelsItsWork() {
        SACBackupSchedule created = createOffline();
        ActivityController<EditBackupScheduleActivity> editor = openEditor(app.getString(R.string.detail));
        shadowOf(editor.get()).clickMenuItem(R.id.action_delete);
        press(editor.get(), "custom_button_dialog", R.id.btn_positive);

        assertTrue(editor.get().isFinishing());
        assertNull(Globals.contactManager().getBackupSchedule(created.identifier()));
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork(created).getState());
    }

    @Test
    public void clearingTheLogsEmptiesTheList() {
        createOffline();
        RecyclerView bookRows = book.get().findViewById(R.id.recycler_view);
        row(bookRows, app.getString(R.string.backup_logs)).performClick();
        Intent started = shadowOf(book.get()).getNextStartedActivity();
        ActivityController<BackupLogListActivity> logs = Robolectric.buildActivity(BackupLogListActivity.class, started).setup();
        RecyclerView rows = logs.get().findViewById(R.id.recycler_view);
        Wait.until("the log row", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        View item = rows.getChildAt(0);
        assertEquals(app.getString(R.string.backup_status_failed), ((TextView) item.findViewById(R.id.status)).getText().toString());
        assertTrue(((TextView) item.findViewById(R.id.message)).getText().toString()
                .contains(app.getString(R.string.msg_no_network_for_backup)));

        shadowOf(logs.get()).clickMenuItem(R.id.action_delete_logs);
        press(logs.get(), "custom_button_dialog", R.id.btn_positive);
        Wait.until("an empty list", () -> rows.getAdapter().getItemCount() == 0);
        assertEquals(0, Globals.contactManager().getSourceBackupScheduleLogs(sourceId).length);
    }

    @Test
    public void anExpiredTrialAsksForTheUpgrade() {
        linkDropbox();
        Prefs.setFirstBackupTrialTime(app, new Date(System.currentTimeMillis() - 15 * 86_400_000L));
        ActivityController<EditBackupScheduleActivity> editor = openEditor(app.getString(R.string.create));
        create(editor.get());
        DialogFragment expired = (DialogFragment) editor.get().getSupportFragmentManager().findFragmentByTag("custom_button_dialog");
        assertEquals(app.getString(R.string.msg_backup_trial_expired),
                ((TextView) expired.getDialog().findViewById(R.id.dialog_message)).getText().toString());
        press(editor.get(), "custom_button_dialog", R.id.btn_positive);

        Intent started = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(UpgradeToProActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, Globals.contactManager().getSourceBackupSchedules(sourceId).length);
    }

    /**
     * Creates the book's schedule in the editor on a linked Dropbox with no network: the first run logs the
     * failure and queues a retry. The book screen gets the editor's result.
     */
    private SACBackupSchedule createOffline() {
        linkDropbox();
        HostNetworkStandIn.set(app, -1);
        ActivityController<EditBackupScheduleActivity> editor = openEditor(app.getString(R.string.create));
        create(editor.get());
        press(editor.get(), "triple_button_dialog", R.id.btn_positive);   // start the free trial
        Wait.until("the editor to close", () -> editor.get().isFinishing());
        assertNotNull(Prefs.getFirstBackupTrialTime(app));
        SACBackupSchedule schedule = Globals.contactManager().getSourceBackupSchedules(sourceId)[0];
        waitForLog(3);
        Wait.until("the retry", () -> uniqueWork(schedule) != null);
        shadowOf(book.get()).receiveResult(shadowOf(book.get()).getNextStartedActivity(),
                Activity.RESULT_OK, shadowOf(editor.get()).getResultIntent());
        return schedule;
    }

    /** Types a time into the open MaterialTimePicker (keyboard mode) and presses OK. */
    private static void pickTime(FragmentActivity activity, int hour, int minute) {
        Wait.until("the time picker", () -> activity.getSupportFragmentManager().findFragmentByTag("TIME_PICKER") != null);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TIME_PICKER");
        View view = picker.getDialog().getWindow().getDecorView();
        view.findViewById(com.google.android.material.R.id.material_timepicker_mode_button).performClick();
        shadowOf(activity.getMainLooper()).idle();
        editText(view.findViewById(com.google.android.material.R.id.material_hour_text_input)).setText(String.valueOf(hour));
        editText(view.findViewById(com.google.android.material.R.id.material_minute_text_input)).setText(String.valueOf(minute));
        view.findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        Wait.until("the time picker closed", () -> !picker.isAdded());
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void linkDropbox() {
        Prefs.setDropboxAccessToken(app, "token");
        Prefs.setDropboxRefreshToken(app, "refresh");
        Prefs.setDropboxExpiresAt(app, System.currentTimeMillis() + 3_600_000L);
    }

    /** Opens the editor from a row of the book's backup section. */
    private ActivityController<EditBackupScheduleActivity> openEditor(String rowTitle) {
        RecyclerView rows = book.get().findViewById(R.id.recycler_view);
        row(rows, rowTitle).performClick();
        Intent started = shadowOf(book.get()).getNextStartedActivity();
        assertEquals(EditBackupScheduleActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(EditBackupScheduleActivity.class, started).setup();
    }

    private void create(EditBackupScheduleActivity editor) {
        editor.findViewById(R.id.btn_create).performClick();
        press(editor, "custom_button_dialog", R.id.btn_positive);
    }

    /** Taps a button of the app's dialog fragment shown under tag. */
    private static void press(FragmentActivity activity, String tag, int buttonId) {
        Wait.until("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(buttonId).performClick();
        Wait.until("dialog " + tag + " closed", () -> !dialog.isAdded());
    }

    /** The row of a settings list whose title is title, scrolled into view. */
    private static View row(RecyclerView rows, String title) {
        Wait.until("rows", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
            TextView text = holder == null ? null : holder.itemView.findViewById(R.id.title_text);
            if (text != null && title.contentEquals(text.getText())) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Waits for the worker's log of the book to reach status. */
    private SACBackupScheduleLog waitForLog(int status) {
        SACBackupScheduleLog[] found = new SACBackupScheduleLog[1];
        Wait.until("a backup log with status " + status, () -> {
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

    /** The schedule's pending or last run that the worker queued, or null. */
    private WorkInfo uniqueWork(SACBackupSchedule schedule) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(app)
                    .getWorkInfosForUniqueWork("backup_schedule_" + schedule.identifier()).get();
            return infos.isEmpty() ? null : infos.get(infos.size() - 1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
