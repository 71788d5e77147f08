/*
 * Drives the duplicate screens of a book under Robolectric: listing the groups of each duplicate
 * kind, merging one group, the merge-all menu action, and merging in a copy of the phone's
 * contacts. Each test builds a book with book() or phoneCopy, opens it with openBook, clicks a row
 * to start DuplicateContactListActivity, takes each started screen with next and leaves it with
 * back, so screens are entered and left in that strict order. Results are checked in the views and
 * by reloading the source container from Globals.contactManager(), the shared store the screens
 * write to.
 */
package com.quasavo.sacontacts.ui.mergecontacts;

import static com.quasavo.sacontacts.ui.BookScreens.back;
import static com.quasavo.sacontacts.ui.BookScreens.clickRow;
import static com.quasavo.sacontacts.ui.BookScreens.confirm;
import static com.quasavo.sacontacts.ui.BookScreens.contact;
import static com.quasavo.sacontacts.ui.BookScreens.localBook;
import static com.quasavo.sacontacts.ui.BookScreens.next;
import static com.quasavo.sacontacts.ui.BookScreens.openBook;
import static com.quasavo.sacontacts.ui.BookScreens.phoneCopy;
import static com.quasavo.sacontacts.ui.BookScreens.phoneNames;
import static com.quasavo.sacontacts.ui.BookScreens.rowView;
import static com.quasavo.sacontacts.ui.BookScreens.rows;
import static com.quasavo.sacontacts.ui.BookScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACLabeledString;
import com.quasavo.sacontacts.ui.addressbook.ContactListActivity;
import com.quasavo.sacontacts.ui.addressbook.ContactSourceMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The duplicate lists of a book, merging one group, merging all, and merging on a phone copy. */
@RunWith(RobolectricTestRunner.class)
public class DuplicatesTest {
    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards; only the phone
     * copy test passes it to phoneCopy.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Two "Sam Lee" whose companies differ, two "Kim Park" that agree, and two Anns sharing a phone. */
    private static String book() {
        // The two contacts with the same name differ in phone, email and organization, so their
        // group has one single-value conflict (the company) and two list fields that can simply be
        // joined.
        SACContact sam1 = contact("Sam", "Lee", new String[]{"555 0001"}, new String[]{"sam@a.example"});
        sam1.setOrganizationName("Acme");
        SACContact sam2 = contact("Sam", "Lee", new String[]{"555 0002"}, new String[]{"sam@b.example"});
        sam2.setOrganizationName("Beta");
        // Six contacts in all: two name groups, the Kim pair agreeing on everything but their
        // phone numbers; the Ann pair differ in last name but share a number, so they form the
        // only phone group; no email is shared, so the email kind has no groups.
        return localBook(new SACContact[]{sam1, sam2,
                contact("Kim", "Park", new String[]{"555 0005"}, null),
                contact("Kim", "Park", new String[]{"555 0006"}, null),
                contact("Ann", "Ray", new String[]{"555 0333"}, null),
                contact("Ann", "R", new String[]{"555 0333"}, null)});
    }

    @Test
    public void eachKindListsItsGroupsAndNoDuplicatesShowsAnEmptyList() {
        // The try block closes the book's controller when the test ends.
        try (ActivityController<ContactSourceMainActivity> book = openBook(book())) {
            // Each element holds the texts of one group row; the test expects the Kim group before
            // the Sam group.
            List<List<String>> byName = open(book, R.string.duplicate_name);
            assertEquals(2, byName.size());
            // only() drops the row's other texts, such as phone numbers, so the row must show the
            // name exactly three times.
            assertEquals(Arrays.asList("Kim Park", "Kim Park", "Kim Park"), only(byName.get(0), "Kim Park"));
            assertEquals(Arrays.asList("Sam Lee", "Sam Lee", "Sam Lee"), only(byName.get(1), "Sam Lee"));

            List<List<String>> byPhone = open(book, R.string.duplicate_phone_number);
            assertEquals(1, byPhone.size());
            // containsAll rather than equals because the row also carries other texts; the row
            // itself becomes the failure message.
            assertTrue(byPhone.get(0).toString(), byPhone.get(0).containsAll(Arrays.asList("Ann Ray", "Ann R")));

            // A kind with no duplicates still opens its list screen, which then shows zero rows.
            assertEquals(0, open(book, R.string.duplicate_email_address).size());
        }
    }

    /**
     * Clicks the kind's row by its string, takes the started list screen with next, waits for its
     * adapter, snapshots the rows and goes back, so the book screen is on top again for the
     * following call.
     */
    private static List<List<String>> open(ActivityController<ContactSourceMainActivity> book, int row) {
        clickRow(book.get().findViewById(R.id.recycler_view), RuntimeEnvironment.getApplication().getString(row));
        ActivityController<DuplicateContactListActivity> list = next(book.get(), DuplicateContactListActivity.class);
        RecyclerView groups = list.get().findViewById(R.id.recycler_view);
        // The adapter is attached later; reading rows before that would return an empty snapshot.
        Wait.until("the duplicate groups", () -> groups.getAdapter() != null);
        List<List<String>> shown = rows(groups);
        back(list, book.get());
        return shown;
    }

    /**
     * Copies the list and keeps every occurrence of the text in its order, e.g. [Sam Lee, 555
     * 0001, Sam Lee] becomes [Sam Lee, Sam Lee]; the input list is left unchanged.
     */
    private static List<String> only(List<String> texts, String text) {
        List<String> out = new ArrayList<>(texts);
        out.retainAll(Collections.singleton(text));
        return out;
    }

    @Test
    public void mergingAGroupKeepsOneContactWithTheChosenValuesAndAllPhonesAndEmails() {
        String sourceId = book();
        try (ActivityController<ContactSourceMainActivity> book = openBook(sourceId)) {
            clickRow(book.get().findViewById(R.id.recycler_view), RuntimeEnvironment.getApplication().getString(R.string.duplicate_name));
            ActivityController<DuplicateContactListActivity> list = next(book.get(), DuplicateContactListActivity.class);
            RecyclerView groups = list.get().findViewById(R.id.recycler_view);
            // Waiting for both groups makes sure rowView can find the wanted row.
            Wait.until("the duplicate groups", () -> groups.getAdapter() != null && groups.getAdapter().getItemCount() == 2);
            // The merge button inside a group row starts MergeDuplicatesActivity for that group
            // only.
            rowView(groups, "Sam Lee").findViewById(R.id.btn_merge).performClick();

            ActivityController<MergeDuplicatesActivity> merge = mergeScreen(list.get());
            // Neither contact in book() sets a birthday, so the birthday section is hidden while
            // the company section shows.
            assertEquals("Company", ((TextView) merge.get().findViewById(R.id.title_company)).getText().toString());
            assertEquals(View.GONE, merge.get().findViewById(R.id.layout_birthday).getVisibility());
            // single values by radio button, lists by check box, all ticked
            radio(merge.get(), R.id.organization_group, "Beta").performClick();
            // Both numbers are offered as check boxes, all ticked, so nothing is dropped unless
            // unticked.
            assertEquals(Arrays.asList("Mobile: 555 0001", "Mobile: 555 0002"), texts(merge.get().findViewById(R.id.phone_group)));
            merge.get().findViewById(R.id.btn_merge).performClick();
            back(merge, list.get());

            // Reloading from the manager shows what the merge saved: one contact, the chosen
            // company, and the union of phones and emails; values() sorts them so storage order
            // does not matter.
            SACContact[] sams = Globals.contactManager().loadSourceContainer(sourceId).getContactsByFullName("Sam Lee");
            assertEquals(1, sams.length);
            assertEquals("Beta", sams[0].organizationName());
            assertEquals(Arrays.asList("555 0001", "555 0002"), values(sams[0].phoneNumbers()));
            assertEquals(Arrays.asList("sam@a.example", "sam@b.example"), values(sams[0].emailAddresses()));

            // the book's contact list shows the merged contact once
            assertTrue(back(list, book.get()).getBooleanExtra("data_changed", false));
            // Six contacts minus the one removed by the merge leaves five.
            Wait.until("the reloaded book", () -> Globals.contactManager().loadSourceContainer(sourceId).getContactsCount() == 5);
            RecyclerView bookRows = book.get().findViewById(R.id.recycler_view);
            // More than ten rows means the book screen has rebuilt its list after the reload.
            Wait.until("the book's rows", () -> bookRows.getAdapter().getItemCount() > 10);
            clickRow(bookRows, RuntimeEnvironment.getApplication().getString(R.string.contacts));
            ActivityController<ContactListActivity> contacts = next(book.get(), ContactListActivity.class);
            RecyclerView contactRows = contacts.get().findViewById(R.id.recycler_view);
            Wait.until("the contacts", () -> contactRows.getAdapter() != null && contactRows.getAdapter().getItemCount() > 0);
            List<String> shown = new ArrayList<>();
            for (List<String> row : rows(contactRows)) {
                shown.addAll(row);
            }
            // The merged name is listed once, while the untouched Kim pair still appears twice.
            assertEquals(1, only(shown, "Sam Lee").size());
            assertEquals(2, only(shown, "Kim Park").size());
            // This controller is not in a try block, so it is destroyed by hand.
            contacts.destroy();
        }
    }

    @Test
    public void mergeAllMergesWithoutAskingAndOpensTheMergeScreenForTheConflict() {
        String sourceId = book();
        try (ActivityController<ContactSourceMainActivity> book = openBook(sourceId)) {
            clickRow(book.get().findViewById(R.id.recycler_view), RuntimeEnvironment.getApplication().getString(R.string.duplicate_name));
            ActivityController<DuplicateContactListActivity> list = next(book.get(), DuplicateContactListActivity.class);
            RecyclerView groups = list.get().findViewById(R.id.recycler_view);
            Wait.until("the duplicate groups", () -> groups.getAdapter() != null && groups.getAdapter().getItemCount() == 2);
            shadowOf(list.get()).clickMenuItem(R.id.action_merge_all);
            // Merge all first asks for confirmation; nothing runs until the dialog is accepted.
            confirm(list.get());

            // "Kim Park" agrees and is merged on its own; "Sam Lee" differs in the company
            ActivityController<MergeDuplicatesActivity> merge = mergeScreen(list.get());
            // Checked while the merge screen is still open, which shows the agreeing group was
            // merged before the conflicting one was asked about.
            assertEquals(1, Globals.contactManager().loadSourceContainer(sourceId).getContactsByFullName("Kim Park").length);
            // Both companies are offered; clicking merge without a pick keeps the first, as the
            // final check on the company shows.
            assertEquals(Arrays.asList("Acme", "Beta"), texts(merge.get().findViewById(R.id.organization_group)));
            merge.get().findViewById(R.id.btn_merge).performClick();
            back(merge, list.get());
            // After the merge screen returns, merge all carries on; the wait lasts until the list
            // is still alive and the Sam group is down to one contact.
            Wait.until("merge all to end", () -> !list.get().isFinishing() && Globals.contactManager()
                    .loadSourceContainer(sourceId).getContactsByFullName("Sam Lee").length == 1);

            List<String> left = new ArrayList<>();
            // An empty filter returns every contact; the Ann pair survive because merge all here
            // works on the name kind only.
            for (SACContact c : Globals.contactManager().loadSourceContainer(sourceId).getAllContacts("")) {
                left.add(c.fullName());
            }
            Collections.sort(left);
            assertEquals(Arrays.asList("Ann R", "Ann Ray", "Kim Park", "Sam Lee"), left);
            SACContact kim = Globals.contactManager().loadSourceContainer(sourceId).getContactsByFullName("Kim Park")[0];
            // The automatic merge keeps both numbers of the Kim pair.
            assertEquals(Arrays.asList("555 0005", "555 0006"), values(kim.phoneNumbers()));
            assertEquals("Acme", Globals.contactManager().loadSourceContainer(sourceId).getContactsByFullName("Sam Lee")[0].organizationName());
        }
    }

    @Test
    public void mergingOnAPhoneCopyLeavesOneContactOnThePhone() throws Exception {
        // Two entries share both N and FN but differ in phone type and number, so the copy holds
        // exactly one name group.
        String sourceId = phoneCopy(folder.getRoot(),
                "N:Fischer;Tom;;;\nFN:Tom Fischer\nTEL;TYPE=CELL:555 0106",
                "N:Fischer;Tom;;;\nFN:Tom Fischer\nTEL;TYPE=HOME:555 0116",
                "N:Garcia;Sofia;;;\nFN:Sofia Garcia\nTEL;TYPE=CELL:555 0107");
        try (ActivityController<ContactSourceMainActivity> book = openBook(sourceId)) {
            clickRow(book.get().findViewById(R.id.recycler_view), RuntimeEnvironment.getApplication().getString(R.string.duplicate_name));
            ActivityController<DuplicateContactListActivity> list = next(book.get(), DuplicateContactListActivity.class);
            RecyclerView groups = list.get().findViewById(R.id.recycler_view);
            Wait.until("the duplicate group", () -> groups.getAdapter() != null && groups.getAdapter().getItemCount() == 1);
            rowView(groups, "Tom Fischer").findViewById(R.id.btn_merge).performClick();
            ActivityController<MergeDuplicatesActivity> merge = mergeScreen(list.get());
            merge.get().findViewById(R.id.btn_merge).performClick();
            back(merge, list.get());

            assertEquals(1, Globals.contactManager().loadSourceContainer(sourceId).getContactsByFullName("Tom Fischer").length);
            // phoneNames reads the phone's own contact list, which must shrink to one entry per
            // name after the merge.
            List<String> onPhone = phoneNames();
            Collections.sort(onPhone);
            assertEquals(Arrays.asList("Sofia Garcia", "Tom Fischer"), onPhone);
        }
    }

    /** Waits for the list to open the merge screen (merge all posts its steps with a delay). */
    private static ActivityController<MergeDuplicatesActivity> mergeScreen(Activity list) {
        // Each poll advances the main looper by 100 ms so delayed posts run; peeking leaves the
        // intent in place for next to take.
        Wait.until("the merge screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(list).peekNextStartedActivity() != null;
        });
        ActivityController<MergeDuplicatesActivity> merge = next(list, MergeDuplicatesActivity.class);
        // The full-name section turns visible only once the screen has loaded the group, so the
        // choices are ready to be read or clicked.
        Wait.until("the merge choices", () -> merge.get().findViewById(R.id.layout_full_name).getVisibility() == View.VISIBLE);
        return merge;
    }

    /**
     * Scans the group's direct children for a RadioButton with exactly that text and fails with
     * every choice listed when none matches.
     */
    private static RadioButton radio(Activity merge, int groupId, String text) {
        ViewGroup group = merge.findViewById(groupId);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RadioButton && ((RadioButton) group.getChildAt(i)).getText().toString().equals(text)) {
                return (RadioButton) group.getChildAt(i);
            }
        }
        throw new AssertionError("no choice " + text + " in " + texts(group));
    }

    private static List<String> values(SACLabeledString[] list) {
        // Fails at once if the contact has no such list rather than throwing a
        // NullPointerException in the loop.
        assertNotNull(list);
        List<String> out = new ArrayList<>();
        for (SACLabeledString s : list) {
            out.add(s.value());
        }
        // Sorting lets callers compare against a fixed order whatever order the store keeps.
        Collections.sort(out);
        return out;
    }
}
