/*
 * Part of the start (see StartApp), run with -Dstart.wifi=true: connects the Wi-Fi stand-in (127.0.0.1), makes a
 * local book "Wi-Fi import", opens its import screen and taps the Wi-Fi row, prints the address and waits until a
 * file is uploaded there (or -Dstart.wifi.timeout seconds, default 300, pass). Then it taps Import and Yes as the
 * user would and prints the result and the book's contact count.
 */
package com.quasavo.sacontacts.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.csdk.SACContactManager;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.ui.contactimport.ImportContainerActivity;
import com.quasavo.sacontacts.ui.contactimport.ImportFromWiFiActivity;
import com.quasavo.sacontacts.ui.contactimport.ImportMainActivity;
import com.quasavo.sacontacts.ui.contactimport.ImportSuccessActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class WiFiImportStart {
    private static final String BOOK = "Wi-Fi import";

    public static void run() {
        WiFiStandIn.connect();
        SACContactManager manager = Globals.contactManager();
        SACSourceContainer book = new SACSourceContainer();
        book.source().setTitle(BOOK);
        manager.addSourceContainer(book);

        ImportMainActivity importMain = Robolectric.buildActivity(ImportMainActivity.class,
                ImportMainActivity.createIntent(RuntimeEnvironment.getApplication(), book)).setup().get();
        RecyclerView rows = importMain.findViewById(R.id.recyclerView);
        idleUntil(60, () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        row(rows, importMain.getString(R.string.wifi)).performClick();
        Intent wifiIntent = shadowOf(importMain).getNextStartedActivity();
        ImportFromWiFiActivity wifi = Robolectric.buildActivity(ImportFromWiFiActivity.class, wifiIntent).setup().get();
        TextView url = wifi.findViewById(R.id.text_wifi_url);
        idleUntil(60, () -> url.getText().length() > 0);
        System.out.println(AppStart.ScreenText.of(wifi.getWindow().getDecorView()));
        System.out.println("Waiting for a file: open " + url.getText() + " in a browser, or run");
        System.out.println("  curl -F file=@contacts.vcf " + url.getText() + "/upload");

        if (!idleUntil(Long.getLong("start.wifi.timeout", 300), wifi::isFinishing)) {
            System.out.println("No file arrived.");
            return;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen stops its server
        shadowOf(importMain).receiveResult(wifiIntent, shadowOf(wifi).getResultCode(), shadowOf(wifi).getResultIntent());
        if (!idleUntil(60, () -> shadowOf(importMain).peekNextStartedActivity() != null)) {
            System.out.println(AppStart.ScreenText.of(importMain.getWindow().getDecorView()));
            return;
        }
        ImportContainerActivity review = Robolectric.buildActivity(ImportContainerActivity.class,
                shadowOf(importMain).getNextStartedActivity()).setup().get();
        RecyclerView counts = review.findViewById(R.id.recyclerView);
        idleUntil(60, () -> counts.getAdapter() != null && counts.getAdapter().getItemCount() > 0);
        System.out.println(AppStart.ScreenText.of(review.getWindow().getDecorView()));
        shadowOf(review).clickMenuItem(R.id.action_import);
        idleUntil(10, () -> dialog(review) != null);
        dialog(review).getDialog().findViewById(R.id.btn_positive).performClick();
        if (idleUntil(60, () -> shadowOf(review).peekNextStartedActivity() != null)) {
            Activity success = Robolectric.buildActivity(ImportSuccessActivity.class,
                    shadowOf(review).getNextStartedActivity()).setup().get();
            System.out.println(AppStart.ScreenText.of(success.getWindow().getDecorView()));
        } else {
            System.out.println(AppStart.ScreenText.of(review.getWindow().getDecorView()));
        }
        for (SACContactSource source : Globals.contactManager().getAllContactSources()) {
            if (BOOK.equals(source.title())) {
                System.out.println("Book \"" + BOOK + "\": " + source.contactsCount() + " contacts");
            }
        }
    }

    private static DialogFragment dialog(FragmentActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("custom_button_dialog");
    }

    private static View row(RecyclerView rows, String title) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.title_text);
            if (t != null && title.equals(t.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new IllegalStateException("no row " + title);
    }

    /** Runs the main looper until the condition holds; false after that many seconds. */
    private static boolean idleUntil(long seconds, BooleanSupplier condition) {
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
}
