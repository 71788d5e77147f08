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
        AppStart.idleUntil(60, () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        AppStart.row(rows, importMain.getString(R.string.wifi)).performClick();
        Intent wifiIntent = shadowOf(importMain).getNextStartedActivity();
        ImportFromWiFiActivity wifi = Robolectric.buildActivity(ImportFromWiFiActivity.class, wifiIntent).setup().get();
        TextView url = wifi.findViewById(R.id.text_wifi_url);
        AppStart.idleUntil(60, () -> url.getText().length() > 0);
        System.out.println(AppStart.ScreenText.of(wifi.getWindow().getDecorView()));
        System.out.println("Waiting for a file: open " + url.getText() + " in a browser, or run");
        System.out.println("  curl -F file=@contacts.vcf " + url.getText() + "/upload");

        if (!AppStart.idleUntil(Long.getLong("start.wifi.timeout", 300), wifi::isFinishing)) {
            System.out.println("No file arrived.");
            return;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen stops its server
        shadowOf(importMain).receiveResult(wifiIntent, shadowOf(wifi).getResultCode(), shadowOf(wifi).getResultIntent());
        if (!AppStart.idleUntil(60, () -> shadowOf(importMain).peekNextStartedActivity() != null)) {
            System.out.println(AppStart.ScreenText.of(importMain.getWindow().getDecorView()));
            return;
        }
        ImportContainerActivity review = Robolectric.buildActivity(ImportContainerActivity.class,
                shadowOf(importMain).getNextStartedActivity()).setup().get();
        RecyclerView counts = review.findViewById(R.id.recyclerView);
        AppStart.idleUntil(60, () -> counts.getAdapter() != null && counts.getAdapter().getItemCount() > 0);
        System.out.println(AppStart.ScreenText.of(review.getWindow().getDecorView()));
        shadowOf(review).clickMenuItem(R.id.action_import);
        AppStart.idleUntil(10, () -> dialog(review) != null);
        dialog(review).getDialog().findViewById(R.id.btn_positive).performClick();
        if (AppStart.idleUntil(60, () -> shadowOf(review).peekNextStartedActivity() != null)) {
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
}
