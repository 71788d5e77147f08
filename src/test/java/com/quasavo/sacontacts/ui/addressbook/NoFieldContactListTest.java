/*
 * Tests for the book's missing-name, missing-phone and missing-group lists and for the clear-all
 * action on such a list. The first test builds a book in the app's own store with localBook, so
 * only the lists are checked. The second copies vCards onto the phone with phoneCopy, so a
 * clear-all can be checked in the stored book and in the phone's contacts. Each list is opened by
 * clicking its labelled row on the book screen and picked up with next.
 */
package com.quasavo.sacontacts.ui.addressbook;

import static com.quasavo.sacontacts.ui.BookScreens.back;
import static com.quasavo.sacontacts.ui.BookScreens.clickRow;
import static com.quasavo.sacontacts.ui.BookScreens.confirm;
import static com.quasavo.sacontacts.ui.BookScreens.contact;
import static com.quasavo.sacontacts.ui.BookScreens.localBook;
import static com.quasavo.sacontacts.ui.BookScreens.names;
import static com.quasavo.sacontacts.ui.BookScreens.next;
import static com.quasavo.sacontacts.ui.BookScreens.openBook;
import static com.quasavo.sacontacts.ui.BookScreens.phoneCopy;
import static com.quasavo.sacontacts.ui.BookScreens.phoneNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.csdk.SACContact;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The book's three "missing" lists and "clear all". */
@RunWith(RobolectricTestRunner.class)
public class NoFieldContactListTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachMissingListHoldsTheContactsLackingThatField() {
        // The trailing array names a group Friends followed by numbers which, as the missing-group
        // result shows, pick contacts 0, 1 and 3; Gus at index 2 is then the only contact without
        // a group, and Fay lacks nothing and shows in no list.
        String sourceId = localBook(new SACContact[]{
                        contact("", "", new String[]{"555 0001"}, null),
                        contact("Nora", "Nophone", null, new String[]{"nora@example.com"}),
                        contact("Gus", "Nogroup", new String[]{"555 0003"}, null),
                        contact("Fay", "Full", new String[]{"555 0004"}, null)},
                new Object[]{"Friends", 0, 1, 3});
        try (ActivityController<ContactSourceMainActivity> book = openBook(sourceId)) {
            RecyclerView bookRows = book.get().findViewById(R.id.recycler_view);

            List<String> noName = open(book, bookRows, R.string.missing_name);
            // Only the count is asserted, since the unnamed contact has no name to compare.
            assertEquals(1, noName.size());
            List<String> noPhone = open(book, bookRows, R.string.missing_phone_number);
            assertEquals(Arrays.asList("Nora Nophone"), noPhone);
            List<String> noGroup = open(book, bookRows, R.string.missing_group);
            assertEquals(Arrays.asList("Gus Nogroup"), noGroup);
        }
    }

    /** Opens one "missing" list from the book's screen and returns the names it shows. */
    private static List<String> open(ActivityController<ContactSourceMainActivity> book, RecyclerView bookRows, int row) {
        String title = RuntimeEnvironment.getApplication().getString(row);
        clickRow(bookRows, title);
        ActivityController<NoFieldContactListActivity> list = next(book.get(), NoFieldContactListActivity.class);
        // The list's title is the same label as the row that opened it.
        assertEquals(title, list.get().getTitle().toString());
        RecyclerView rows = list.get().findViewById(R.id.searched_recycler_view);
        // Only the adapter is awaited here, not a count, because each caller checks the returned
        // names itself.
        Wait.until("the list", () -> rows.getAdapter() != null);
        List<String> shown = names(rows);
        // Going back to the book screen lets the next call click another row there.
        back(list, book.get());
        return shown;
    }

    @Test
    public void clearAllDeletesTheListedContactsFromTheBookAndThePhone() throws Exception {
        // Anna has a phone number while Dan and Lily do not, so the missing-phone list holds 2
        // contacts.
        String sourceId = phoneCopy(folder.getRoot(),
                "N:Walker;Anna;;;\nFN:Anna Walker\nTEL;TYPE=CELL:555 0101",
                "N:Brooks;Dan;;;\nFN:Dan Brooks\nEMAIL;TYPE=HOME:dan@example.com",
                "N:Chen;Lily;;;\nFN:Lily Chen");
        try (ActivityController<ContactSourceMainActivity> book = openBook(sourceId)) {
            clickRow(book.get().findViewById(R.id.recycler_view),
                    RuntimeEnvironment.getApplication().getString(R.string.missing_phone_number));
            ActivityController<NoFieldContactListActivity> list = next(book.get(), NoFieldContactListActivity.class);
            RecyclerView rows = list.get().findViewById(R.id.searched_recycler_view);
            Wait.until("the list", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);

            // a search looks only among the listed contacts: Anna Walker has a phone number
            EditText search = list.get().findViewById(R.id.search_edit);
            search.setText("Walker");
            // The wait is for the count to change from 2, not for 0, so a search result that
            // wrongly showed Anna would still end the wait and fail the next assertion.
            Wait.until("the search", () -> rows.getAdapter().getItemCount() != 2);
            // Walker matches only Anna, who is not in this list, so the search finds nothing.
            assertEquals(0, rows.getAdapter().getItemCount());
            search.setText("");
            Wait.until("the list again", () -> rows.getAdapter().getItemCount() == 2);

            shadowOf(list.get()).clickMenuItem(R.id.action_clear_all);
            confirm(list.get());
            // Clear all empties the whole list after the confirmation.
            Wait.until("the emptied list", () -> rows.getAdapter().getItemCount() == 0);

            List<String> left = new ArrayList<>();
            for (SACContact c : Globals.contactManager().loadSourceContainer(sourceId).getAllContacts("")) {
                left.add(c.fullName());
            }
            // Dan and Lily were removed from the stored book and only Anna remains.
            assertEquals(Arrays.asList("Anna Walker"), left);
            // The same two contacts are gone from the phone too.
            assertEquals(Arrays.asList("Anna Walker"), phoneNames());
            // The book screen is told that data changed, so the book's own counts can be
            // refreshed.
            assertTrue(back(list, book.get()).getBooleanExtra("data_changed", false));
        }
    }
}
