/*
 * Part of the start (see StartApp): runs inside Robolectric's sandbox, sets up the phone (DeviceStandIns, and
 * HostNetworkStandIn for the host's network state), launches MainActivity the way the launcher does and prints
 * the screen as text.
 */
package com.quasavo.sacontacts.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.widget.Toolbar;

import com.quasavo.sacontacts.MainActivity;
import com.quasavo.sacontacts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        DeviceStandIns.install(System.getProperty("contacts.file"));
        CloudStandIns.install();
        HostNetworkStandIn.install(RuntimeEnvironment.getApplication());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idleUntil(1, () -> false); // let the background sync and loads finish
        System.out.println(ScreenText.of(controller.get().getWindow().getDecorView()));
        if (Boolean.getBoolean("start.wifi")) {
            WiFiImportStart.run();
        }
        if (Boolean.getBoolean("start.backup")) {
            BackupScheduleStart.run(controller.get());
        }
        controller.pause().stop().destroy();
        DeviceStandIns.uninstall();
        CloudStandIns.uninstall();
    }

    /** Lays a list out tall enough that every row of these screens exists. */
    static void layout(RecyclerView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
    }

    static View row(RecyclerView rows, String title) {
        layout(rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.title_text);
            if (t != null && title.equals(t.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new IllegalStateException("no row " + title);
    }

    /** Runs the main looper until the condition holds; false after that many seconds. */
    static boolean idleUntil(long seconds, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The visible texts of a view tree, one line each, in drawing order. */
    public static final class ScreenText {
        public static String of(View root) {
            StringBuilder out = new StringBuilder();
            append(root, out);
            return out.toString();
        }

        private static void append(View view, StringBuilder out) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            CharSequence text = null;
            if (view instanceof Toolbar) {
                text = ((Toolbar) view).getTitle();
            } else if (view instanceof TextView) {
                text = ((TextView) view).getText();
            }
            if (text != null && text.length() > 0) {
                out.append(text.toString().replace('\n', ' ')).append('\n');
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    append(group.getChildAt(i), out);
                }
            }
        }
    }
}
