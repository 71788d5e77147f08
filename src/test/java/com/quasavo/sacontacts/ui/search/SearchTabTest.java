/*
 * Checks that the Search tab searches every book at once and lists results book by book, the phone
 * copy first and then local books by title. Setup installs a dozen device contacts, launches
 * MainActivity, makes the phone contacts copy from the Home tab if it is not there yet, and adds a
 * local book with two contacts through the contact manager. Tests switch tabs with searchTab, type
 * into the search field and wait on the adapter count, since results arrive after typing; teardown
 * destroys the activity and removes the device setup.
 */
package com.quasavo.sacontacts.ui.search;

import static com.quasavo.sacontacts.ui.addressbook.ContactListTest.answerWhenAsked;
import static com.quasavo.sacontacts.ui.addressbook.ContactListTest.assertHighlighted;
import static com.quasavo.sacontacts.ui.addressbook.ContactListTest.laidOut;
import static com.quasavo.sacontacts.ui.addressbook.ContactListTest.names;
import static com.quasavo.sacontacts.ui.addressbook.ContactListTest.pickTheContactsApp;
import static com.quasavo.sacontacts.ui.addressbook.ContactListTest.rawContactCount;
import static com.quasavo.sacontacts.ui.addressbook.ContactListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.MainActivity;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACLabel;
import com.quasavo.sacontacts.csdk.SACLabeledString;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.host.DeviceStandIns;
import com.quasavo.sacontacts.ui.addressbook.ContactListTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The Search tab searches every book at once. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set in setup and shared by searchTab, the tests and close().
     */
    private ActivityController<MainActivity> main;

    /** The phone contacts copy of a dozen contacts, made from the Home tab, and a local book "K" of two. */
    @Before
    public void twoBooks() throws Exception {
        // dozenContacts fills the temporary file, and the device's contacts are installed from it.
        DeviceStandIns.install(ContactListTest.dozenContacts(folder.newFile("contacts.vcf")));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Either the copy button appears, when no copy exists yet, or the copy's header text is
        // already listed.
        Wait.until("the home list", () -> main.get().findViewById(R.id.btn_copy) != null
                || ContactListTest.findText(main.get(), "me@example.com") != null);
        if (main.get().findViewById(R.id.btn_copy) != null) {
            main.get().findViewById(R.id.btn_copy).performClick();
        }
        // Waits until the copy's header is listed, meaning the copy finished.
        Wait.until("the phone contacts copy", () -> ContactListTest.findText(main.get(), "me@example.com") != null);

        SACSourceContainer club = new SACSourceContainer();
        club.source().setTitle("K"); // a one-letter title
        club.addContact(contact("Tom", "Reed", "+1 555 0300"));
        club.addContact(contact("Ivy", "Chen", "+1 555 0301"));
        // addSourceContainer returns 0 when the book was added.
        assertEquals(0, Globals.contactManager().addSourceContainer(club));
    }

    @After
    public void close() {
        main.pause().stop().destroy();
        DeviceStandIns.uninstall();
    }

    /**
     * Builds a contact with a first and last name and a single phone labelled mobile.
     */
    private static SACContact contact(String first, String last, String phone) {
        SACContact c = new SACContact();
        c.setFirstName(first);
        c.setLastName(last);
        c.setPhoneNumbers(new SACLabeledString[]{
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.PhoneNumber, "mobile"), phone)});
        return c;
    }

    /**
     * The search field exists only while the Search tab is shown, so waiting on it proves the
     * switch finished before the list is returned.
     */
    private RecyclerView searchTab() {
        ((BottomNavigationView) main.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_search);
        Wait.until("the search tab", () -> main.get().findViewById(R.id.search_edit) != null);
        return main.get().findViewById(R.id.recycler_view);
    }

    @Test
    public void findsAContactInTwoBooksAndOpensItInTheContactsApp() {
        RecyclerView results = searchTab();
        ((EditText) main.get().findViewById(R.id.search_edit)).setText("chen");
        // the phone copy first, then local books by title
        Wait.until("the matches", () -> results.getAdapter() != null && results.getAdapter().getItemCount() == 5);
        assertEquals(Arrays.asList("[me@example.com]", "Ivy Chen", "Lily Chen", "[K]", "Ivy Chen"), names(results));
        // Row 4 is the local match; the typed text is highlighted within its name.
        assertHighlighted(shown(results, 4, R.id.contact_name), "Chen");

        // the local contact opens in the contacts app as a temporary raw contact, removed on return
        int phoneContacts = rawContactCount();
        laidOut(results, 4).itemView.findViewById(R.id.layout_contact).performClick();
        pickTheContactsApp();
        Wait.until("the contacts app started", () -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
        Intent view = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The id at the end of the view URI is the raw contact id, which givenName looks up.
        assertEquals("Ivy", givenName(ContentUris.parseId(view.getData())));
        assertEquals(phoneContacts + 1, rawContactCount());
        // Answering the started activity brings control back, which should remove the temporary
        // contact.
        answerWhenAsked(main.get());
        Wait.until("the temporary contact removed", () -> rawContactCount() == phoneContacts);
    }

    @Test
    public void anEmptyKeywordShowsEveryBookWhole() {
        RecyclerView results = searchTab();
        // Sixteen rows are 1 header plus 12 phone contacts, then 1 header plus the 2 local
        // contacts.
        Wait.until("every contact", () -> results.getAdapter() != null && results.getAdapter().getItemCount() == 16);
        assertEquals("[me@example.com]", names(results).get(0));
        // Rows 13 to 15 are the local book, its contacts in the order they were added.
        assertEquals(Arrays.asList("[K]", "Tom Reed", "Ivy Chen"), names(results).subList(13, 16));

        EditText search = main.get().findViewById(R.id.search_edit);
        search.setText("nobody");
        // A keyword that matches nothing shows no book headers either.
        Wait.until("no match", () -> results.getAdapter().getItemCount() == 0);
        // blanks count as no keyword
        search.setText("   ");
        Wait.until("every contact again", () -> results.getAdapter().getItemCount() == 16);
    }

    /**
     * Queries the data table for the structured-name row of that raw contact and returns its given
     * name, or null when there is none; the cursor is closed by the try block.
     */
    private static String givenName(long rawContactId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI,
                new String[]{StructuredName.GIVEN_NAME}, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[]{String.valueOf(rawContactId), StructuredName.CONTENT_ITEM_TYPE}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
