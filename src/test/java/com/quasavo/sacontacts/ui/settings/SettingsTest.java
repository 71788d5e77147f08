/*
 * Tests the rows of the Settings tab and the Upgrade to Pro screen. Each test sets up the device's
 * contacts, launches the home screen and switches to Settings; row() finds a row by its title
 * after forcing layout, and pick() taps an entry of the open picker sheet. Results are checked
 * through Prefs, AppCompatDelegate, the dialogs and the intents the activity starts; close()
 * destroys the activity only when a test launched one.
 */
package com.quasavo.sacontacts.ui.settings;

import static com.quasavo.sacontacts.ui.BookScreens.launchHome;
import static com.quasavo.sacontacts.ui.addressbook.ContactListTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.MainActivity;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.host.ContactsAppStandIn;
import com.quasavo.sacontacts.host.DeviceStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The rows of the Settings tab and the Upgrade to Pro screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Null until a test launches the home screen, which is why close() checks it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void phone() {
        DeviceStandIns.install("stubs/host/contacts.vcf");
    }

    @After
    public void close() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        DeviceStandIns.uninstall();
    }

    @Test
    public void themeRowSwitchesTheNightMode() {
        MainActivity activity = settingsTab();
        // Before any choice the app runs in day mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        row(activity, R.string.theme_mode).performClick();
        pick(activity.getString(R.string.theme_dark));
        // The choice is stored as a string in Prefs and applied at once to the default night mode.
        assertEquals("night", Prefs.getThemeMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void hideRemovesThePhoneCopiesFromHome() {
        main = launchHome();
        MainActivity activity = main.get();
        Wait.until("the home list", () -> activity.findViewById(R.id.btn_copy) != null || findText(activity, "me@example.com") != null);
        if (activity.findViewById(R.id.btn_copy) != null) {
            activity.findViewById(R.id.btn_copy).performClick();
        }
        Wait.until("the phone copies", () -> findText(activity, "me@example.com") != null);

        // The tab is switched on the already running activity so the copy just made stays in
        // place.
        row(settingsTabOf(activity), R.string.phone_contacts_copy).performClick();
        pick(activity.getString(R.string.hide));
        // Per the check, Hide is stored as show mode 2.
        assertEquals(2, Prefs.getPhoneContactsCopyShowMode());

        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
        // Home must list neither the copy's header text nor the phone contacts title once the
        // copies are hidden.
        Wait.until("the home list without phone copies", () -> {
            RecyclerView rows = activity.findViewById(R.id.recycler_view);
            return rows != null && rows.getAdapter() != null && findText(activity, "me@example.com") == null
                    && findText(activity, activity.getString(R.string.phone_contacts)) == null;
        });
    }

    @Test
    public void pickingAContactsAppStoresIt() {
        MainActivity activity = settingsTab();
        row(activity, R.string.contacts_app).performClick();
        Wait.until("the app selector", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Exactly one contacts app is offered; clicking it stores its package name.
        assertEquals(1, apps.getAdapter().getCount());
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        assertEquals(ContactsAppStandIn.PACKAGE, Prefs.getDefaultContactsPackage());
        // The row's app name is filled in afterwards, so it is awaited rather than read at once.
        Wait.until("the app's name in the row", () -> {
            TextView name = row(activity, R.string.contacts_app).findViewById(R.id.app_name);
            return "Contacts".equals(name.getText().toString());
        });
    }

    @Test
    public void linkRowsFireTheirIntents() {
        MainActivity activity = settingsTab();
        row(activity, R.string.write_a_review).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees the next
        // row's intent.
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), review.getDataString());
        assertEquals("com.android.vending", review.getPackage());

        row(activity, R.string.feedback).performClick();
        // Feedback first shows a confirmation dialog; its positive button starts a chooser that
        // wraps a SENDTO mail intent.
        Wait.until("the feedback dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("custom_button_dialog") != null);
        Dialog confirm = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("custom_button_dialog")).getDialog();
        confirm.findViewById(R.id.btn_positive).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@contacts-vendor.example", email.getDataString());

        row(activity, R.string.privacy_policy).performClick();
        assertEquals("http://contacts-vendor.example/excelcontacts/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
        row(activity, R.string.term_of_use).performClick();
        assertEquals("http://contacts-vendor.example/terms", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void upgradeToProReportsTheStoreUnavailableAndStaysUnpaid() {
        MainActivity activity = settingsTab();
        // Without the Pro purchase the version row reads Lite followed by the version.
        assertEquals("Lite 1.0", detail(row(activity, R.string.version)));
        row(activity, R.string.upgrade_to_pro).performClick();
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpgradeToProActivity.class.getName(), upgrade.getComponent().getClassName());

        try (ActivityController<UpgradeToProActivity> screen = Robolectric.buildActivity(UpgradeToProActivity.class, upgrade).setup()) {
            UpgradeToProActivity pro = screen.get();
            String unavailable = pro.getString(R.string.msg_purchase_status_unavailable);
            // The store reports it cannot be reached, so the status text changes and both purchase
            // buttons stay disabled.
            Wait.until("the store's answer", () -> unavailable.equals(((TextView) pro.findViewById(R.id.text_status)).getText().toString()));
            assertFalse(((Button) pro.findViewById(R.id.btn_purchase)).isEnabled());
            assertFalse(((Button) pro.findViewById(R.id.btn_restore)).isEnabled());
            pro.finish();
            // Finishing with no result set gives RESULT_CANCELED, and the app still counts as not
            // upgraded.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(pro).getResultCode());
        }
        assertFalse(Globals.isUpgradedToPro(activity));
    }

    @Test
    public void proHidesTheUpgradeRowAndShowsPro() {
        // The flag is stored before the screen is launched, so the Settings rows are built with
        // it.
        Prefs.setSuccessUpgradeToPro(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = settingsTab();
        assertTrue(detail(row(activity, R.string.version)).startsWith("Pro "));
        assertNull(findRow(activity, activity.getString(R.string.upgrade_to_pro)));
    }

    // ---- the screens on the way

    private MainActivity settingsTab() {
        // Keeping the controller in main lets close() destroy it.
        main = launchHome();
        return settingsTabOf(main.get());
    }

    private static MainActivity settingsTabOf(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        String about = activity.getString(R.string.about);
        // The About row is used as the sign that the settings list is bound.
        Wait.until("the settings rows", () -> findRow(activity, about) != null);
        return activity;
    }

    /** The settings row with that title, laid out on a tall screen. */
    private static View row(MainActivity activity, int title) {
        String text = activity.getString(title);
        // findRow returns null until the list is bound and laid out, so it is retried and then
        // called once more to hand back the row.
        Wait.until("the row " + text, () -> findRow(activity, text) != null);
        return findRow(activity, text);
    }

    private static View findRow(MainActivity activity, String title) {
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        // Returns null rather than failing while the tab is not shown yet.
        if (rows == null || rows.getAdapter() == null || activity.findViewById(R.id.nav_view) == null) {
            return null;
        }
        // A RecyclerView only creates the views it lays out; an exact 480 by 4000 pixel size makes
        // all the settings rows children, so rows further down are found too.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows without a title view, such as section headers, are skipped.
            TextView t = rows.getChildAt(i).findViewById(R.id.title_text);
            if (t != null && title.equals(t.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static String detail(View row) {
        return ((TextView) row.findViewById(R.id.detail_text)).getText().toString();
    }

    /** Taps the entry of the bottom sheet picker. */
    private static void pick(String entry) {
        // Waits for the latest dialog to be showing and to hold the picker container.
        Wait.until("the picker", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.picker_container) != null);
        ViewGroup entries = ShadowDialog.getLatestDialog().findViewById(R.id.picker_container);
        for (int i = 0; i < entries.getChildCount(); i++) {
            // Each child of the container is expected to be a TextView entry.
            TextView t = (TextView) entries.getChildAt(i);
            if (entry.equals(t.getText().toString())) {
                t.performClick();
                // Idling runs the work the click posted, so callers can check the stored result
                // right away.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }
}
