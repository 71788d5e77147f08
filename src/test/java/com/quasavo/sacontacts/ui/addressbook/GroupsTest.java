/*
 * Robolectric tests that copy three vCard contacts onto the phone, open the resulting book and
 * walk into the group screens, each screen being reached by clicking a row and picking up the
 * activity it started with next. Every edit is checked in three places: the rows on screen, the
 * stored book read through Globals.contactManager(), and the phone's own groups table read through
 * the content resolver. Lists fill in after the screen opens, so each check on rows follows a
 * Wait.until on the adapter's item count. Leaving a screen with back must report data_changed
 * after any edit.
 */
package com.quasavo.sacontacts.ui.addressbook;

import static com.quasavo.sacontacts.ui.BookScreens.back;
import static com.quasavo.sacontacts.ui.BookScreens.clickRow;
import static com.quasavo.sacontacts.ui.BookScreens.confirm;
import static com.quasavo.sacontacts.ui.BookScreens.enterText;
import static com.quasavo.sacontacts.ui.BookScreens.names;
import static com.quasavo.sacontacts.ui.BookScreens.next;
import static com.quasavo.sacontacts.ui.BookScreens.openBook;
import static com.quasavo.sacontacts.ui.BookScreens.phoneCopy;
import static com.quasavo.sacontacts.ui.BookScreens.phoneNames;
import static com.quasavo.sacontacts.ui.BookScreens.rowView;
import static com.quasavo.sacontacts.ui.BookScreens.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContactGroup;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.utils.NativeContactUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** On a phone contacts copy: the groups list, a group's members, rename, delete, and a contact's groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Anna is in Family, Ben in Family and Work, and Carl in no group, so Family counts 2, Work
     * counts 1 and Carl is the only contact without a group.
     */
    private String book() throws Exception {
        return phoneCopy(folder.getRoot(),
                "N:Walker;Anna;;;\nFN:Anna Walker\nTEL;TYPE=CELL:555 0101\nCATEGORIES:Family",
                "N:Walker;Ben;;;\nFN:Ben Walker\nTEL;TYPE=CELL:555 0102\nCATEGORIES:Family,Work",
                "N:Young;Carl;;;\nFN:Carl Young\nTEL;TYPE=CELL:555 0103");
    }

    @Test
    public void groupsShowWithCountsAndMembersThenRenameAndDelete() throws Exception {
        String sourceId = book();
        try (ActivityController<ContactSourceMainActivity> book = openBook(sourceId)) {
            // The book screen lists its sections as rows, and the groups row is found by its
            // localized label.
            clickRow(book.get().findViewById(R.id.recycler_view), getString(R.string.groups));
            ActivityController<GroupListActivity> groups = next(book.get(), GroupListActivity.class);
            RecyclerView groupRows = groups.get().findViewById(R.id.recycler_view);
            // The adapter is null until the list is built, so it is checked before its count.
            Wait.until("the groups", () -> groupRows.getAdapter() != null && groupRows.getAdapter().getItemCount() == 2);
            // Each row reads as the group name and its member count: Family has 2 from Anna and
            // Ben, Work has 1 from Ben.
            assertEquals(Arrays.asList(Arrays.asList("Family", "2"), Arrays.asList("Work", "1")), rows(groupRows));

            clickRow(groupRows, "Family");
            ActivityController<GroupContactListActivity> members = next(groups.get(), GroupContactListActivity.class);
            RecyclerView memberRows = members.get().findViewById(R.id.recycler_view);
            Wait.until("the members", () -> memberRows.getAdapter() != null && memberRows.getAdapter().getItemCount() == 2);
            assertEquals(Arrays.asList("Anna Walker", "Ben Walker"), names(memberRows));

            // Renaming from the member screen must show up in its title, in the stored groups and
            // in the phone's groups, so both stores are written.
            shadowOf(members.get()).clickMenuItem(R.id.action_update_group);
            enterText(members.get(), "update_group_name", "Relatives");
            assertEquals("Relatives", members.get().getTitle().toString());
            // Both helpers sort their names, so these comparisons do not depend on the order
            // either store returns.
            assertEquals(Arrays.asList("Relatives", "Work"), storedGroups(sourceId));
            assertEquals(Arrays.asList("Relatives", "Work"), phoneGroups());

            shadowOf(members.get()).clickMenuItem(R.id.action_delete_group);
            confirm(members.get());
            Wait.until("the group screen to close", () -> members.get().isFinishing());
            // back returns the intent the member screen hands to the group list, and an edit must
            // set data_changed on it.
            assertTrue(back(members, groups.get()).getBooleanExtra("data_changed", false));
            Wait.until("the reloaded groups", () -> groupRows.getAdapter().getItemCount() == 1);
            // Work keeps its count of 1 after Family is gone, since Ben is still stored.
            assertEquals(Arrays.asList(Arrays.asList("Work", "1")), rows(groupRows));
            assertEquals(Arrays.asList("Work"), storedGroups(sourceId));
            assertEquals(Arrays.asList("Work"), phoneGroups());
            // the members stay
            assertEquals(3, Globals.contactManager().loadSourceContainer(sourceId).getContactsCount());
            // Deleting a group also leaves all three contacts on the phone.
            assertEquals(3, phoneNames().size());
            // The change is passed on one screen further, to the book screen.
            assertTrue(back(groups, book.get()).getBooleanExtra("data_changed", false));
        }
    }

    @Test
    public void deletingAGroupWithItsContactsAsksForTheirCount() throws Exception {
        String sourceId = book();
        try (ActivityController<ContactSourceMainActivity> book = openBook(sourceId)) {
            clickRow(book.get().findViewById(R.id.recycler_view), getString(R.string.groups));
            ActivityController<GroupListActivity> groups = next(book.get(), GroupListActivity.class);
            clickRow(groups.get().findViewById(R.id.recycler_view), "Family");
            ActivityController<GroupContactListActivity> members = next(groups.get(), GroupContactListActivity.class);
            RecyclerView memberRows = members.get().findViewById(R.id.recycler_view);
            Wait.until("the members", () -> memberRows.getAdapter() != null && memberRows.getAdapter().getItemCount() == 2);

            // a wrong count deletes nothing
            shadowOf(members.get()).clickMenuItem(R.id.action_delete_group_contacts);
            confirm(members.get());
            // Family has 2 members, so 3 is rejected with a toast, the screen stays open and both
            // groups remain.
            enterText(members.get(), "delete_group_contacts", "3");
            assertEquals(getString(R.string.msg_invalid_total_number_of_contacts_entered), ShadowToast.getTextOfLatestToast());
            assertFalse(members.get().isFinishing());
            assertEquals(Arrays.asList("Family", "Work"), storedGroups(sourceId));

            // the count asked for is the whole group's, also while a search shows fewer
            ((EditText) members.get().findViewById(R.id.search_edit)).setText("Anna");
            Wait.until("the search", () -> memberRows.getAdapter().getItemCount() == 1);
            shadowOf(members.get()).clickMenuItem(R.id.action_delete_group_contacts);
            confirm(members.get());
            // 2 is accepted although only Anna is shown, because the check uses Family's full
            // size.
            enterText(members.get(), "delete_group_contacts", "2");
            Wait.until("the group screen to close", () -> members.get().isFinishing());
            // Work stays although its only member, Ben, was deleted with Family, so removing
            // contacts does not remove their other groups.
            assertEquals(Arrays.asList("Work"), storedGroups(sourceId));
            SACContact[] left = Globals.contactManager().loadSourceContainer(sourceId).getAllContacts("");
            // Carl is the only contact left, since Anna and Ben were both Family members.
            assertEquals(1, left.length);
            assertEquals("Carl Young", left[0].fullName());
            assertEquals(Arrays.asList("Carl Young"), phoneNames());
        }
    }

    @Test
    public void tickingAGroupOfAContactAddsItInTheBookAndOnThePhone() throws Exception {
        String sourceId = book();
        try (ActivityController<ContactSourceMainActivity> book = openBook(sourceId)) {
            // The missing-group list holds only Carl, the one contact of this book without a
            // group.
            clickRow(book.get().findViewById(R.id.recycler_view), getString(R.string.missing_group));
            ActivityController<NoFieldContactListActivity> noGroup = next(book.get(), NoFieldContactListActivity.class);
            RecyclerView contacts = noGroup.get().findViewById(R.id.searched_recycler_view);
            Wait.until("the contacts without group", () -> contacts.getAdapter() != null && contacts.getAdapter().getItemCount() == 1);
            // Tapping the group icon on Carl's row opens the list of groups to tick for him,
            // titled with his name.
            ImageView groupIcon = rowView(contacts, "Carl Young").findViewById(R.id.iv_contact_group);
            groupIcon.performClick();

            ActivityController<ContactGroupListActivity> checks = next(noGroup.get(), ContactGroupListActivity.class);
            RecyclerView groupRows = checks.get().findViewById(R.id.recycler_view);
            Wait.until("the groups", () -> groupRows.getAdapter() != null && groupRows.getAdapter().getItemCount() == 2);
            assertEquals("Carl Young", checks.get().getTitle().toString());
            clickRow(groupRows, "Work");
            // Ticking Work raises its count from 1 to 2 at once, while Family stays at 2 because
            // Carl is not in it.
            assertEquals(Arrays.asList(Arrays.asList("Family", "2"), Arrays.asList("Work", "2")), rows(groupRows));

            // The book is reloaded from the store, so these checks see what was written and not
            // what the screen holds.
            SACSourceContainer stored = Globals.contactManager().loadSourceContainer(sourceId);
            SACContact carl = stored.getContactsByFullName("Carl Young")[0];
            SACContactGroup[] carlGroups = stored.getContactGroups(carl.index());
            assertEquals(1, carlGroups.length);
            assertEquals("Work", carlGroups[0].name());
            // The phone's group ids for Carl's phone contact must equal the devGroupId of his
            // stored group, which ties the stored group to its phone group.
            assertArrayEquals(new String[]{carlGroups[0].devGroupId()},
                    NativeContactUtil.getContactGroupDevIds(RuntimeEnvironment.getApplication(), carl.devContactId()));

            assertTrue(back(checks, noGroup.get()).getBooleanExtra("data_changed", false));
            // Carl now has a group, so the reloaded missing-group list is empty.
            Wait.until("the reloaded list", () -> contacts.getAdapter().getItemCount() == 0);
        }
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Names of the stored groups of one book, sorted in natural order so tests can compare them as
     * lists.
     */
    private static List<String> storedGroups(String sourceId) {
        List<String> out = new ArrayList<>();
        for (SACContactGroup g : Globals.contactManager().getAllContactGroups(sourceId)) {
            out.add(g.name());
        }
        out.sort(null);
        return out;
    }

    /**
     * Names of the phone's groups, sorted like storedGroups, read straight from ContactsContract.
     */
    private static List<String> phoneGroups() {
        List<String> out = new ArrayList<>();
        // Deleted groups can stay in the table with DELETED set, so the filter keeps only live
        // ones and a deleted group disappears from the result; the cursor is closed by
        // try-with-resources.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups.TITLE}, ContactsContract.Groups.DELETED + "=0", null, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        out.sort(null);
        return out;
    }
}
