/*
 * Part of the start (see StartApp), run with -Dstart.backup=true: starts the cloud drive stand-ins and leaves
 * Dropbox linked as a finished sign-in does, turns battery optimization off for the app as the user would, then
 * opens the phone contacts copy's screen, taps Create under Backup Schedule, Create, Yes and Start Free Trial.
 * WorkManager runs the backup in the background; the start prints the book's screen, the Backup Logs screen and
 * the files in the Dropbox stand-in's app folder.
 */
package com.quasavo.sacontacts.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.MainActivity;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.csdk.SACBackupScheduleLog;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.ui.addressbook.ContactSourceMainActivity;
import com.quasavo.sacontacts.ui.contactexport.BackupLogListActivity;
import com.quasavo.sacontacts.ui.contactexport.EditBackupScheduleActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class BackupScheduleStart {
    public static void run(MainActivity main) {
        Application app = RuntimeEnvironment.getApplication();
        CloudStandIns.install();
        CloudStandIns.linkDropbox(app);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);

        if (phoneCopy() == null && main.findViewById(R.id.btn_copy) != null) {
            main.findViewById(R.id.btn_copy).performClick();
        }
        if (!AppStart.idleUntil(60, () -> phoneCopy() != null)) {
            System.out.println("No phone contacts copy.");
            return;
        }
        String sourceId = phoneCopy().identifier();
        ActivityController<ContactSourceMainActivity> book = Robolectric.buildActivity(ContactSourceMainActivity.class,
                new Intent(app, ContactSourceMainActivity.class).putExtra("sourceId", sourceId)).setup();
        RecyclerView rows = book.get().findViewById(R.id.recycler_view);
        AppStart.idleUntil(60, () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 10);
        AppStart.row(rows, app.getString(R.string.create)).performClick();
        Intent editorIntent = shadowOf(book.get()).getNextStartedActivity();
        EditBackupScheduleActivity editor = Robolectric.buildActivity(EditBackupScheduleActivity.class, editorIntent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(AppStart.ScreenText.of(editor.getWindow().getDecorView()));
        editor.findViewById(R.id.btn_create).performClick();
        press(editor, "custom_button_dialog");
        press(editor, "triple_button_dialog");
        if (!editor.isFinishing()) {
            System.out.println(AppStart.ScreenText.of(editor.getWindow().getDecorView()));
            return;
        }

        System.out.println("Waiting for the scheduled backup to run in WorkManager...");
        AppStart.idleUntil(120, () -> {
            for (SACBackupScheduleLog log : Globals.contactManager().getSourceBackupScheduleLogs(sourceId)) {
                if (log.status() >= 2) {
                    return true;
                }
            }
            return false;
        });
        shadowOf(book.get()).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        AppStart.idleUntil(5, () -> false);
        AppStart.layout(rows);
        System.out.println(AppStart.ScreenText.of(book.get().getWindow().getDecorView()));
        AppStart.row(rows, app.getString(R.string.backup_logs)).performClick();
        BackupLogListActivity logs = Robolectric.buildActivity(BackupLogListActivity.class,
                shadowOf(book.get()).getNextStartedActivity()).setup().get();
        RecyclerView logRows = logs.findViewById(R.id.recycler_view);
        AppStart.idleUntil(10, () -> logRows.getAdapter() != null && logRows.getAdapter().getItemCount() > 0);
        AppStart.layout(logRows);
        System.out.println(AppStart.ScreenText.of(logs.getWindow().getDecorView()));
        System.out.println("Dropbox stand-in app folder " + CloudStandIns.dropboxFolder() + ":");
        for (String name : CloudStandIns.dropboxFolder().list()) {
            System.out.println("  " + name + " (" + new File(CloudStandIns.dropboxFolder(), name).length() + " bytes)");
        }
    }

    private static SACContactSource phoneCopy() {
        for (SACContactSource source : Globals.contactManager().getAllContactSources()) {
            if (source.sourceType() == 1) {
                return source;
            }
        }
        return null;
    }

    /** Taps the positive button of the app's dialog shown under tag. */
    private static void press(FragmentActivity activity, String tag) {
        AppStart.idleUntil(10, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null) {
            return;
        }
        System.out.println(AppStart.ScreenText.of(dialog.getDialog().getWindow().getDecorView()));
        dialog.getDialog().findViewById(R.id.btn_positive).performClick();
        AppStart.idleUntil(10, () -> !dialog.isAdded());
    }
}
