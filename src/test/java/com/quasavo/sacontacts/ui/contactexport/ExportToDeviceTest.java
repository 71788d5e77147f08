package com.quasavo.sacontacts.ui.contactexport;

import static com.quasavo.sacontacts.ui.BookScreens.launchHome;
import static com.quasavo.sacontacts.ui.BookScreens.untilShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.MainActivity;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContactGroup;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACLabel;
import com.quasavo.sacontacts.csdk.SACLabeledString;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.host.DeviceStandIns;
import com.quasavo.sacontacts.ui.addressbook.ContactSourceMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** A local book copied into a phone account, from the book's main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ExportToDeviceTest {
    /** The README's start: five contacts in me@example.com (groups Family, Work, Friends), three in Phone. */
    private static final String CONTACTS = "stubs/host/contacts.vcf";

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones, pairing with the
        // DeviceStandIns.install call each test makes first.
        DeviceStandIns.uninstall();
    }

    @Test
    public void copyReplacesTheAccountAndBacksItUp() {
        DeviceStandIns.install(CONTACTS);
        try (ActivityController<MainActivity> home = launchHome()) {
            MainActivity activity = home.get();
            // Home must list the account with its five original contacts before the book is added,
            // so the later "5 contacts" in the backup book can be compared against it.
            untilShown(activity, null, "me@example.com\n5 contacts");
            String bookId = addClubBook();

            try (ActivityController<ContactSourceMainActivity> book = openBook(bookId)) {
                // This controller is not in the try-with-resources, so it is torn down by hand
                // before the book screen closes.
                ActivityController<ExportToDeviceActivity> copy = openCopyScreen(book.get());
                ExportToDeviceActivity screen = copy.get();
                untilShown(screen, null, "Club\n3 contacts");
                assertTrue(((CheckBox) screen.findViewById(R.id.backup_checkBox)).isChecked());
                // Without this pick the target would be the first account, Phone, as
                // withoutBackupNoBookIsAdded shows.
                pickAccount(screen, "me@example.com");
                // After the pick, the target card shows the chosen account's current count, which
                // is five before the copy.
                untilShown(screen, null, "me@example.com\n5 contacts");

                // Tapping export only opens the confirmation dialog; nothing is copied until
                // clickPositive taps its positive button.
                screen.findViewById(R.id.btn_export).performClick();
                clickPositive(screen);
                // nextStarted consumes the started intent, so it must be read here once and reused
                // to build the success screen.
                Intent success = nextStarted(screen);
                assertEquals(ExportSuccessActivity.class.getName(), success.getComponent().getClassName());
                try (ActivityController<ExportSuccessActivity> done =
                             Robolectric.buildActivity(ExportSuccessActivity.class, success).setup()) {
                    assertEquals("The contacts were copied to the phone account \"me@example.com\".\n"
                                    + "The previous phone contacts were saved in the address book \"Copy of me@example.com\".",
                            ((TextView) done.get().findViewById(R.id.text_success_desc)).getText().toString());
                }
                // Destroying the copy screen here keeps it from outliving the book screen that
                // started it.
                copy.pause().stop().destroy();
            }

            // the account holds exactly the book's contacts, fields and groups
            assertEquals("{Ann Lee=[Board, Members], Bo Ma=[Board], Cy Ng=[]}", accountContacts("me@example.com"));
            // The three columns pair by position with the phone, email and organization MIME types
            // in fields.
            assertEquals(List.of("+1 555 0200", "ann@example.com", "Lee Labs"),
                    fields("me@example.com", "Ann", Phone.NUMBER, Email.ADDRESS, Organization.COMPANY));
            // Only non-deleted groups are counted, so the account's former groups no longer
            // appear.
            assertEquals(List.of("Board", "Members"), accountGroups("me@example.com"));
            // The Phone account is not the target, so it keeps its three raw contacts.
            assertEquals(3, rawContactIds("Phone").size());

            // the backup book holds the account's old contacts; the Home tab's phone copy shows the new ones
            home.pause().resume();
            untilShown(activity, null, "me@example.com\n3 contacts", "Copy of me@example.com\n5 contacts");
        }
    }

    @Test
    public void withoutBackupNoBookIsAdded() {
        DeviceStandIns.install(CONTACTS);
        try (ActivityController<MainActivity> home = launchHome()) {
            untilShown(home.get(), null, "me@example.com\n5 contacts");
            // This is the count before Club is added; the check after the copy expects exactly one
            // more book.
            int books = Globals.contactManager().getAllContactSources().length;
            try (ActivityController<ContactSourceMainActivity> book = openBook(addClubBook())) {
                ActivityController<ExportToDeviceActivity> copy = openCopyScreen(book.get());
                ExportToDeviceActivity screen = copy.get();
                untilShown(screen, null, "Club\n3 contacts");
                ((CheckBox) screen.findViewById(R.id.backup_checkBox)).setChecked(false);
                screen.findViewById(R.id.btn_export).performClick();
                clickPositive(screen);
                Intent success = nextStarted(screen);
                assertNull(success.getStringExtra("backup_title"));
                copy.pause().stop().destroy();
            }
            // The added book is Club alone; with backup off, no "Copy of" book is added.
            assertEquals(books + 1, Globals.contactManager().getAllContactSources().length);
            // the first account, Phone, was the target
            assertEquals("{Ann Lee=[Board, Members], Bo Ma=[Board], Cy Ng=[]}", accountContacts("Phone"));
        }
    }

    @Test
    public void withoutWriteContactsTheAppSaysSo() {
        DeviceStandIns.install(CONTACTS);
        Application app = RuntimeEnvironment.getApplication();
        // The denial is set before the contact manager is first obtained and before any screen
        // opens.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        Globals.contactManager();
        try (ActivityController<ContactSourceMainActivity> book = openBook(addClubBook())) {
            ContactSourceMainActivity main = book.get();
            clickRow(main, "Copy to Your Phone Contacts");
            DialogFragment dialog = dialog(main);
            assertEquals("The app needs to change your contacts to copy contacts to the phone.",
                    ((TextView) dialog.getDialog().findViewById(R.id.dialog_message)).getText().toString());
            // With the permission denied, the row shows the message dialog and starts no copy
            // screen.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    /** A local book "Club": Ann (phone, email, company) in Board and Members, Bo in Board, Cy in none. */
    private static String addClubBook() {
        // The book is built in memory and saved in one addSourceContainer call. Memberships are
        // recorded only after the contacts and groups are in the container, using their index()
        // values. Ann joins both groups, Bo joins Board and Cy joins none, which gives the
        // expected map in the tests above.
        SACSourceContainer club = new SACSourceContainer();
        club.source().setTitle("Club");
        SACContact ann = person("Ann", "Lee");
        ann.setPhoneNumbers(new SACLabeledString[]{
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.PhoneNumber, "mobile"), "+1 555 0200")});
        ann.setEmailAddresses(new SACLabeledString[]{
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.EmailAddress, "work"), "ann@example.com")});
        ann.setOrganizationName("Lee Labs");
        SACContact bo = person("Bo", "Ma");
        SACContact cy = person("Cy", "Ng");
        club.addContact(ann);
        club.addContact(bo);
        club.addContact(cy);
        SACContactGroup board = new SACContactGroup("Board");
        SACContactGroup members = new SACContactGroup("Members");
        club.addGroup(board);
        club.addGroup(members);
        club.addGroupMember(board.index(), ann.index());
        club.addGroupMember(board.index(), bo.index());
        club.addGroupMember(members.index(), ann.index());
        // The test treats a return of 0 as success; any other value fails here before a screen
        // opens.
        assertEquals(0, Globals.contactManager().addSourceContainer(club));
        // The identifier is read after the save and becomes the "sourceId" extra in openBook.
        return club.source().identifier();
    }

    private static SACContact person(String first, String last) {
        SACContact contact = new SACContact();
        contact.setFirstName(first);
        contact.setLastName(last);
        // This is called after both names are set, so it works from them.
        contact.updateContactTypeAndNameOrder();
        return contact;
    }

    /** The book's main screen, opened as a tap on its Home row opens it. */
    private static ActivityController<ContactSourceMainActivity> openBook(String sourceId) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContactSourceMainActivity.class)
                .putExtra("sourceId", sourceId);
        ActivityController<ContactSourceMainActivity> book =
                Robolectric.buildActivity(ContactSourceMainActivity.class, open).setup();
        // The book screen fills its rows after setup; waiting for the "Name\nClub" row means the
        // rows are ready for clickRow.
        untilShown(book.get(), null, "Name\nClub");
        return book;
    }

    private static ActivityController<ExportToDeviceActivity> openCopyScreen(ContactSourceMainActivity main) {
        clickRow(main, "Copy to Your Phone Contacts");
        Intent intent = nextStarted(main);
        // The started intent must name the export screen; otherwise the test fails before building
        // it.
        assertEquals(ExportToDeviceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ExportToDeviceActivity.class, intent).setup();
    }

    private static void pickAccount(ExportToDeviceActivity screen, String account) {
        // Tapping the target card opens the account picker dialog. ShadowDialog.getLatestDialog
        // then returns that dialog.
        screen.findViewById(R.id.card_target).performClick();
        Wait.until("the account picker", () -> ShadowDialog.getLatestDialog() != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewGroup options = picker.findViewById(R.id.picker_container);
        // Only the direct children of picker_container that are TextViews are checked. The first
        // with exactly the account's text is tapped, and an AssertionError is thrown when none
        // matches.
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            if (option instanceof TextView && account.contentEquals(((TextView) option).getText())) {
                option.performClick();
                return;
            }
        }
        throw new AssertionError("no account " + account);
    }

    private static Intent nextStarted(Activity activity) {
        // peekNextStartedActivity leaves the intent queued for the wait, and
        // getNextStartedActivity then removes it. A second call therefore waits for a different
        // activity.
        Wait.until("a started screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void clickPositive(FragmentActivity activity) {
        dialog(activity).getDialog().findViewById(R.id.btn_positive).performClick();
    }

    private static DialogFragment dialog(FragmentActivity activity) {
        Wait.until("the dialog", () -> {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("custom_button_dialog");
            // The fragment alone is not enough, because its Dialog is created later; the wait
            // lasts until the dialog exists and is showing.
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
        });
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("custom_button_dialog");
    }

    /** Taps the book main screen's row with the given title, scrolling it into view first. */
    private static void clickRow(ContactSourceMainActivity main, String title) {
        RecyclerView rows = main.findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Rows off screen have no view holder. Each position is scrolled to, and the main
            // looper runs for 20 ms so the holder is bound before findViewHolderForAdapterPosition
            // reads it.
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
            TextView text = holder.itemView.findViewById(R.id.title_text);
            // Rows without a title_text view, such as section rows, are skipped rather than
            // matched.
            if (text != null && title.contentEquals(text.getText())) {
                holder.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The account's live raw contacts as "Given Family" with their groups' titles, read from the provider. */
    private static String accountContacts(String account) {
        // Keys are "Given Family", taken from each raw contact's first StructuredName row. An
        // account with two contacts of the same full name would keep only the last one in the map.
        TreeMap<String, List<String>> contacts = new TreeMap<>();
        for (String id : rawContactIds(account)) {
            List<String> name = values(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME);
            List<String> family = values(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME);
            List<String> groups = new ArrayList<>();
            for (String groupId : values(id, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID)) {
                // Each membership stores a group row id; the title is read from Groups by _ID,
                // taking the first match.
                groups.add(query(Groups.CONTENT_URI, Groups.TITLE, Groups._ID + "=?", groupId).get(0));
            }
            groups.sort(null);
            // get(0) throws if a raw contact has no structured name row, so such a contact fails
            // the test instead of being skipped.
            contacts.put(name.get(0) + " " + family.get(0), groups);
        }
        return contacts.toString();
    }

    private static List<String> accountGroups(String account) {
        // Deleted groups stay in the table with DELETED set, so they are filtered out here and
        // only live titles count.
        List<String> titles = query(Groups.CONTENT_URI, Groups.TITLE,
                Groups.ACCOUNT_NAME + "=? AND " + Groups.DELETED + "=0", account);
        titles.sort(null);
        return titles;
    }

    /** The first value of each column for the account's contact with the given first name. */
    private static List<String> fields(String account, String first, String... columns) {
        // Columns pair with these MIME types by position, so at most three columns can be asked
        // for, in phone, email, organization order.
        String[] mimeTypes = {Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE};
        for (String id : rawContactIds(account)) {
            if (values(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME).contains(first)) {
                List<String> out = new ArrayList<>();
                for (int i = 0; i < columns.length; i++) {
                    // The first row's value is taken; a contact lacking one of the kinds makes
                    // get(0) throw.
                    out.add(values(id, mimeTypes[i], columns[i]).get(0));
                }
                return out;
            }
        }
        throw new AssertionError("no contact " + first);
    }

    private static List<String> rawContactIds(String account) {
        // Raw contacts are matched by account name alone, not type, and rows marked deleted are
        // left out.
        return query(RawContacts.CONTENT_URI, RawContacts._ID,
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.DELETED + "=0", account);
    }

    private static List<String> values(String rawContactId, String mimeType, String column) {
        return query(Data.CONTENT_URI, column, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                rawContactId, mimeType);
    }

    /**
     * One column is projected and read as a string from position 0. The try-with-resources closes
     * the cursor. With no matching rows the result is an empty list.
     */
    private static List<String> query(android.net.Uri uri, String column, String selection, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{column}, selection, args, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }
}
