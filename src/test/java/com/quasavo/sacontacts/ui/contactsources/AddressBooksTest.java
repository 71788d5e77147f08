package com.quasavo.sacontacts.ui.contactsources;

import static com.quasavo.sacontacts.ui.BookScreens.launchHome;
import static com.quasavo.sacontacts.ui.BookScreens.screen;
import static com.quasavo.sacontacts.ui.BookScreens.untilShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.MainActivity;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.csdk.SACBirthday;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContactSource;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Home tab's address books, the phone contacts copy and its sync, local books. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AddressBooksTest {
    /** The README's start: five contacts in me@example.com, three in Phone. */
    private static final String CONTACTS = "stubs/host/contacts.vcf";

    /**
     * JUnit runs this after every test, undoing the DeviceStandIns.install each test starts with.
     */
    @After
    public void tearDown() {
        DeviceStandIns.uninstall();
    }

    @Test
    public void createPhoneContactsCopyListsOneBookPerAccount() {
        // With no contacts installed, Home offers the create phone contacts copy button. The
        // contacts are installed only after it appears, so the copy sees both accounts.
        DeviceStandIns.install(null);
        try (ActivityController<MainActivity> home = launchHome()) {
            MainActivity activity = home.get();
            Wait.until("the create phone contacts copy row", () -> activity.findViewById(R.id.btn_copy) != null);
            DeviceStandIns.install(CONTACTS); // the phone now holds two accounts
            activity.findViewById(R.id.btn_copy).performClick();
            untilShown(activity, null, "me@example.com\n5 contacts", "Phone\n3 contacts");
            // Once the copy exists, the create button is no longer in the view tree.
            assertNull(activity.findViewById(R.id.btn_copy));
        }
        // phoneBook matches both the account name and the account type, so the two books are told
        // apart even if names repeat.
        assertEquals(5, phoneBook("me@example.com", "com.google").contactsCount());
        assertEquals(3, phoneBook("Phone", "com.example.local").contactsCount());
    }

    @Test
    public void aContactWithoutAnAccountIsCopiedWithItsBirthday() throws IOException {
        File vcf = File.createTempFile("phone", ".vcf");
        vcf.deleteOnExit();
        // The BDAY value has no year, only month and day, and the card has no account fields.
        Files.write(vcf.toPath(), "BEGIN:VCARD\nVERSION:3.0\nN:Lane;Ida;;;\nFN:Ida Lane\nBDAY:--02-29\nEND:VCARD\n"
                .getBytes(StandardCharsets.UTF_8));
        DeviceStandIns.install(null);
        try (ActivityController<MainActivity> home = launchHome()) {
            MainActivity activity = home.get();
            Wait.until("the create phone contacts copy row", () -> activity.findViewById(R.id.btn_copy) != null);
            DeviceStandIns.install(vcf.getPath());
            activity.findViewById(R.id.btn_copy).performClick();
            // phoneBook("", "") matches a book whose account name and type are both empty strings.
            Wait.until("the copy of the contacts without an account", () -> phoneBook("", "") != null);
        }
        SACSourceContainer copy = Globals.contactManager().loadSourceContainer(phoneBook("", "").identifier());
        // a birthday without a year on 29 February stays on that day
        SACBirthday birthday = contactNamed(copy, "Ida Lane").birthday();
        // Month and day are joined with a dash, so 29 February reads "2-29".
        assertEquals("2-29", birthday.month() + "-" + birthday.day());
    }

    @Test
    public void syncFollowsThePhone() {
        DeviceStandIns.install(CONTACTS);
        try (ActivityController<MainActivity> home = launchHome()) {
            MainActivity activity = home.get();
            untilShown(activity, null, "me@example.com\n5 contacts", "Phone\n3 contacts");

            // on the phone: Anna (raw contact 1) gets a second number, a new contact joins her account,
            // and the Phone account is removed
            Application app = RuntimeEnvironment.getApplication();
            ContentValues phone = new ContentValues();
            // Raw contact id 1 is taken as Anna's, which depends on the order of the shared vCard
            // file.
            phone.put(Data.RAW_CONTACT_ID, 1);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, "+1 555 0199");
            phone.put(Phone.TYPE, Phone.TYPE_WORK);
            app.getContentResolver().insert(Data.CONTENT_URI, phone);
            ContentValues raw = new ContentValues();
            raw.put(RawContacts.ACCOUNT_NAME, "me@example.com");
            raw.put(RawContacts.ACCOUNT_TYPE, "com.google");
            // The provider returns the new raw contact's URI, and its last path segment is the row
            // id used for the name row.
            long id = Long.parseLong(app.getContentResolver().insert(RawContacts.CONTENT_URI, raw).getLastPathSegment());
            ContentValues name = new ContentValues();
            name.put(Data.RAW_CONTACT_ID, id);
            name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            name.put(StructuredName.GIVEN_NAME, "Nora");
            name.put(StructuredName.FAMILY_NAME, "Quinn");
            app.getContentResolver().insert(Data.CONTENT_URI, name);
            // Removing the account from AccountManager is how the test takes the Phone account off
            // the device.
            AccountManager.get(app).removeAccountExplicitly(new Account("Phone", "com.example.local"));

            // the change notices reach the app, then the user comes back to it
            shadowOf(Looper.getMainLooper()).idle();
            home.pause().resume();
            untilShown(activity, "\nPhone\n", "me@example.com\n6 contacts");
        }
        // The Phone book is gone from the manager, not merely hidden on Home.
        assertNull(phoneBook("Phone", "com.example.local"));
        SACSourceContainer copy = Globals.contactManager()
                .loadSourceContainer(phoneBook("me@example.com", "com.google").identifier());
        assertEquals(2, contactNamed(copy, "Anna Walker").phoneNumbers().length);
        assertNotNull(contactNamed(copy, "Nora Quinn"));
    }

    @Test
    public void localBookIsCreatedRenamedAndDeleted() {
        DeviceStandIns.install(CONTACTS);
        try (ActivityController<MainActivity> home = launchHome()) {
            MainActivity activity = home.get();
            untilShown(activity, null, "Phone\n3 contacts");
            shadowOf(activity).clickMenuItem(R.id.action_add);
            // The name is typed with spaces on both sides, and the row then shows "Club" without
            // them.
            answer(activity, "add_address_book", "  Club  ");
            untilShown(activity, null, "Club\n0 contacts");

            // a tap opens the book's main screen
            rowTitled(activity, "Club").performClick();
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(ContactSourceMainActivity.class.getName(), open.getComponent().getClassName());
            try (ActivityController<ContactSourceMainActivity> book =
                         Robolectric.buildActivity(ContactSourceMainActivity.class, open).setup()) {
                ContactSourceMainActivity main = book.get();
                untilShown(main, null, "Name\nClub");
                // A new book shows zero contacts and zero groups on its main screen.
                assertTrue(screen(main).contains("Contacts\n0\nGroups\n0"));
                clickRow(main, "Name");
                // The Name row opens a text dialog tagged change_address_book_name, and its answer
                // becomes the new title.
                answer(main, "change_address_book_name", "Book Club");
                untilShown(main, null, "Name\nBook Club");
            }
        }
        // a restart: a new activity on the same database files
        try (ActivityController<MainActivity> home = launchHome()) {
            MainActivity activity = home.get();
            untilShown(activity, null, "Book Club\n0 contacts");
            rowTitled(activity, "Book Club").performClick();
            Intent open = shadowOf(activity).getNextStartedActivity();
            try (ActivityController<ContactSourceMainActivity> book =
                         Robolectric.buildActivity(ContactSourceMainActivity.class, open).setup()) {
                ContactSourceMainActivity main = book.get();
                untilShown(main, null, "Name\nBook Club");
                clickRow(main, "Delete Address Book");
                // Deleting asks for confirmation first, through the same "custom_button_dialog"
                // tag.
                clickDialogButton(main, "custom_button_dialog", R.id.btn_positive);
                // an empty book goes at once
                Wait.until("the screen closes", main::isFinishing);
                // The toast quotes the deleted book's title.
                assertEquals("The address book \"Book Club\" was deleted.", ShadowToast.getTextOfLatestToast());
            }
        }
        try (ActivityController<MainActivity> home = launchHome()) {
            MainActivity activity = home.get();
            untilShown(activity, null, "Phone\n3 contacts");
            // The third launch checks that the deleted book is no longer listed after a restart.
            assertFalse(screen(activity).contains("Book Club"));
        }
    }

    @Test
    public void anEmptyNameCreatesNoBook() {
        DeviceStandIns.install(null);
        try (ActivityController<MainActivity> home = launchHome()) {
            MainActivity activity = home.get();
            Wait.until("the home list", () -> activity.findViewById(R.id.btn_copy) != null);
            int books = Globals.contactManager().getAllContactSources().length;
            shadowOf(activity).clickMenuItem(R.id.action_add);
            // An all-spaces name is rejected in the same way as an empty one.
            DialogFragment dialog = answer(activity, "add_address_book", "   ");
            assertEquals("Enter an address book name", ShadowToast.getTextOfLatestToast());
            // isAdded shows that the fragment was not dismissed after the rejected answer.
            assertTrue(dialog.isAdded()); // the dialog stays open
            // The book count is unchanged, so nothing was created.
            assertEquals(books, Globals.contactManager().getAllContactSources().length);
        }
    }

    @Test
    public void aBookWithContactsIsDeletedOnlyWithItsCount() {
        DeviceStandIns.install(null);
        Globals.contactManager();
        SACSourceContainer container = new SACSourceContainer();
        container.source().setTitle("Team");
        // Two contacts with first names only; the count typed at deletion must equal this two.
        for (String first : new String[]{"Ann", "Bo"}) {
            SACContact contact = new SACContact();
            contact.setFirstName(first);
            container.addContact(contact);
        }
        assertEquals(0, Globals.contactManager().addSourceContainer(container));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContactSourceMainActivity.class)
                .putExtra("sourceId", container.source().identifier());
        try (ActivityController<ContactSourceMainActivity> book =
                     Robolectric.buildActivity(ContactSourceMainActivity.class, open).setup()) {
            ContactSourceMainActivity main = book.get();
            untilShown(main, null, "Contacts\n2");

            clickRow(main, "Delete Address Book");
            clickDialogButton(main, "custom_button_dialog", R.id.btn_positive);
            // After confirming, the screen asks for the contact count in a dialog tagged
            // update_group_name. A wrong count of 1 leaves the book and the screen in place.
            answer(main, "update_group_name", "1");
            assertEquals("The number entered does not match the number of contacts.", ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            assertNotNull(book("Team"));

            clickRow(main, "Delete Address Book");
            clickDialogButton(main, "custom_button_dialog", R.id.btn_positive);
            // The same path with the right count, 2, deletes the book and closes the screen.
            answer(main, "update_group_name", "2");
            Wait.until("the screen closes", main::isFinishing);
            assertNull(book("Team"));
        }
    }

    /** Types text into the shown EditTextDialogFragment and taps its positive button. */
    private static DialogFragment answer(FragmentActivity activity, String tag, String text) {
        DialogFragment dialog = dialog(activity, tag);
        // The text goes into the dialog's edit_text and is then submitted with the positive
        // button; the dialog is returned so callers can check whether it is still added.
        EditText edit = dialog.getDialog().findViewById(R.id.edit_text);
        edit.setText(text);
        dialog.getDialog().findViewById(R.id.btn_positive).performClick();
        Wait.until("the dialog's answer", () -> true);
        return dialog;
    }

    private static void clickDialogButton(FragmentActivity activity, String tag, int button) {
        dialog(activity, tag).getDialog().findViewById(button).performClick();
        Wait.until("the dialog's answer", () -> true);
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        Wait.until("dialog " + tag, () -> find(activity.getSupportFragmentManager(), tag) != null);
        // The lookup repeats after the wait, because Wait.until gives back no value.
        return find(activity.getSupportFragmentManager(), tag);
    }

    /** The shown dialog with the tag, in the activity's fragment manager or a fragment's child one. */
    private static DialogFragment find(FragmentManager manager, String tag) {
        // A fragment only counts once its Dialog exists. Otherwise each child fragment manager is
        // searched depth-first, and null comes back when no match is found.
        Fragment found = manager.findFragmentByTag(tag);
        if (found instanceof DialogFragment && ((DialogFragment) found).getDialog() != null) {
            return (DialogFragment) found;
        }
        for (Fragment fragment : manager.getFragments()) {
            DialogFragment child = find(fragment.getChildFragmentManager(), tag);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The Home row whose title is the given text. */
    private static View rowTitled(MainActivity activity, String title) {
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        // Only rows with a count_text view are book rows. Only the laid-out children are searched,
        // with no scrolling, so the book must be on screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            View titleText = row.findViewById(R.id.title_text);
            if (row.findViewById(R.id.count_text) != null
                    && title.contentEquals(((TextView) titleText).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the book main screen's row with the given title, scrolling it into view first. */
    private static void clickRow(ContactSourceMainActivity main, String title) {
        // Unlike rowTitled, this walks every adapter position, scrolling to each one so its view
        // holder exists before it is read.
        RecyclerView rows = main.findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            Wait.until("row " + i, () -> true);
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
            TextView text = holder.itemView.findViewById(R.id.title_text);
            if (text != null && title.contentEquals(text.getText())) {
                holder.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static SACContactSource phoneBook(String accountName, String accountType) {
        for (SACContactSource source : Globals.contactManager().getAllContactSources()) {
            // A book matches when sourceType is 1 and both account fields are equal; null is
            // returned when none matches.
            if (source.sourceType() == 1 && source.devAccountName().equals(accountName)
                    && source.devAccountType().equals(accountType)) {
                return source;
            }
        }
        return null;
    }

    private static SACContactSource book(String title) {
        for (SACContactSource source : Globals.contactManager().getAllContactSources()) {
            // The first book with the exact title is returned, or null, which the deletion test
            // uses to show the book is gone.
            if (source.title().equals(title)) {
                return source;
            }
        }
        return null;
    }

    private static SACContact contactNamed(SACSourceContainer container, String fullName) {
        // null when no contact's fullName equals the given text; callers that dereference the
        // result fail on a missing contact.
        for (SACContact contact : container.getAllContacts("")) {
            if (contact.fullName().equals(fullName)) {
                return contact;
            }
        }
        return null;
    }
}
