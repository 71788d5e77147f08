/*
 * Drives a book's contact list the way a user reaches it: the Home tab, then the book's hub
 * screen, then its contacts row, with twelve phone contacts installed before each test. The tests
 * cover section headers, search with highlighting, swipe-to-delete, and adding or editing contacts
 * through ContactsAppStandIn. After restart() they open the list again to check what was stored.
 * Every activity controller started is kept in `open`, so close() and restart() can tear them down
 * newest first, and restart also drops the global contact manager. Rows are mostly read by binding
 * fresh view holders; a click or swipe uses a laid-out row instead.
 */
package com.quasavo.sacontacts.ui.addressbook;

import static com.quasavo.sacontacts.ui.BookScreens.launchHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.MainActivity;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.host.ContactsAppStandIn;
import com.quasavo.sacontacts.host.DeviceStandIns;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A book's contact list, from the Home tab through the book's hub screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {
    /**
     * Card order on the phone; the list sorts these by first name with section headers, so "Adam
     * Cole", the last card, is the first contact row and "Lily Chen", the first card, is the last.
     */
    public static final String[] NAMES = {"Lily Chen", "Anna Walker", "Ben Ortiz", "Carla Diaz", "Dan Brooks", "Emma Stone",
            "Frank Lee", "Grace Hall", "Hugo Park", "Ivy Chen", "Jack Moss", "Adam Cole"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Controllers in the order they were started; closeAll walks it backwards.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void phone() throws Exception {
        // Runs before each test, so every test starts from the same twelve phone contacts.
        DeviceStandIns.install(dozenContacts(folder.newFile("contacts.vcf")));
    }

    @After
    public void close() {
        closeAll();
        DeviceStandIns.uninstall();
    }

    /** Twelve cards of one Google account; contact i has the phone +1 555 01(10+i). */
    public static String dozenContacts(File file) throws Exception {
        // Each name is split on its single space, and the family name goes first in N: "Lily Chen"
        // gives "N:Chen;Lily;;;". The phone appends 10+i, so card 0 gets +1 555 0110, Ivy (i=9)
        // gets 0119 and Adam (i=11) gets 0121.
        StringBuilder vcf = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            String[] name = NAMES[i].split(" ");
            vcf.append("BEGIN:VCARD\nVERSION:3.0\nX-ACCOUNT-NAME:me@example.com\nX-ACCOUNT-TYPE:com.google\n")
                    .append("N:").append(name[1]).append(';').append(name[0]).append(";;;\n")
                    .append("FN:").append(NAMES[i]).append('\n')
                    .append("TEL;TYPE=CELL:+1 555 01").append(10 + i).append('\n')
                    .append("END:VCARD\n");
        }
        Files.write(file.toPath(), vcf.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void browseShowsSectionsAndSearchFiltersAndHighlights() {
        ContactListActivity list = openPhoneCopyList();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Twelve contacts plus eleven headers (A to L without K) make 23 rows; [A] holds two
        // contacts.
        assertEquals(Arrays.asList("[A]", "Adam Cole", "Anna Walker", "[B]", "Ben Ortiz", "[C]", "Carla Diaz", "[D]", "Dan Brooks",
                "[E]", "Emma Stone", "[F]", "Frank Lee", "[G]", "Grace Hall", "[H]", "Hugo Park", "[I]", "Ivy Chen",
                "[J]", "Jack Moss", "[L]", "Lily Chen"), names(rows));
        // Row 2 is Anna Walker ([A], Adam, Anna); she is card 1, so her phone ends in 0111.
        assertEquals("+1 555 0111", shown(rows, 2, R.id.contact_phone).toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.fast_scroller).getVisibility());
        // Section 1 is [B], which follows [A], Adam Cole and Anna Walker, so it starts at row 3.
        assertEquals(3, ((SectionedContactAdapter) rows.getAdapter()).getPositionForSection(1));

        // the one-time swipe-left hint; "Got it" closes it for good
        Wait.until("the swipe-left hint", () -> window(R.id.hollow_guide_view) != null);
        // The hint sits in its own window, so it is found through window() and not in the
        // activity's views.
        assertEquals(list.getString(R.string.swipe_left_guide_message),
                ((TextView) window(R.id.hollow_guide_view).findViewById(R.id.tv_tip)).getText().toString());
        window(R.id.hollow_guide_view).findViewById(R.id.btn_ok).performClick();
        // The preference records the hint as shown; the same click must also remove its window.
        assertTrue(Prefs.getIsContactListGuideShowed(list));
        assertEquals(null, window(R.id.hollow_guide_view));

        // a name: only the matches, the match coloured
        EditText search = list.findViewById(R.id.search_edit);
        RecyclerView found = list.findViewById(R.id.searched_recycler_view);
        // Lower-case "chen" matches both Chens; the coloured part is "Chen" as the name shows it.
        search.setText("chen");
        Wait.until("the name matches", () -> found.getVisibility() == View.VISIBLE && found.getAdapter() != null
                && found.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, rows.getVisibility());
        assertEquals(Arrays.asList("Ivy Chen", "Lily Chen"), names(found));
        assertHighlighted(shown(found, 0, R.id.contact_name), "Chen");

        // a phone number typed without its spaces: the number line is coloured
        search.setText("5550119");
        Wait.until("the number match", () -> found.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Ivy Chen"), names(found));
        assertEquals("Ivy Chen", shown(found, 0, R.id.contact_name).toString());
        assertHighlighted(shown(found, 0, R.id.contact_phone), "555 0119");

        // blanks only: the whole list again
        search.setText("  ");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, found.getVisibility());
        assertEquals(View.VISIBLE, rows.getVisibility());
    }

    @Test
    public void swipeLeftThenDeleteRemovesTheContactFromBookAndPhone() {
        ContactListActivity list = openPhoneCopyList();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Row 2 is Anna Walker; laidOut is needed because touch events need a measured, attached
        // row.
        RecyclerView.ViewHolder anna = laidOut(rows, 2);
        swipeLeft(anna.itemView);
        View delete = anna.itemView.findViewById(R.id.btn_delete);
        assertTrue(delete.isShown());
        delete.performClick();
        Wait.until("the row gone", () -> !names(rows).contains("Anna Walker"));
        // Twelve raw contacts minus Anna leaves 11 that are not deleted, which shows the delete
        // reached the phone too.
        assertEquals(11, rawContactCount());

        // Restarting and reopening checks that the book itself no longer holds her.
        restart();
        assertFalse(names(openPhoneCopyList().findViewById(R.id.recycler_view)).contains("Anna Walker"));
    }

    @Test
    public void aContactDeletedFromSearchResultsIsGoneFromTheWholeList() {
        ContactListActivity list = openPhoneCopyList();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        RecyclerView found = list.findViewById(R.id.searched_recycler_view);
        ((EditText) list.findViewById(R.id.search_edit)).setText("chen");
        Wait.until("the name matches", () -> found.getAdapter() != null && found.getAdapter().getItemCount() == 2);
        // Ivy sorts before Lily, so she is result 0.
        RecyclerView.ViewHolder ivy = laidOut(found, 0);
        swipeLeft(ivy.itemView);
        ivy.itemView.findViewById(R.id.btn_delete).performClick();
        Wait.until("the result gone", () -> names(found).equals(Arrays.asList("Lily Chen")));

        list.findViewById(R.id.btn_search_cancel).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, rows.getVisibility());
        Wait.until("the whole list without her", () -> !names(rows).contains("Ivy Chen"));
        // The 23 rows lose Ivy and the [I] header, which had only her, leaving 21.
        assertEquals(21, rows.getAdapter().getItemCount()); // her section "I" went with her
    }

    @Test
    public void addThroughTheContactsAppToALocalBook() {
        ContactListActivity list = openLocalBookList("Club");
        // Counted before the add, so the later wait can check that the temporary raw contact is
        // gone.
        int phoneContacts = rawContactCount();
        shadowOf(list).clickMenuItem(R.id.action_add);
        pickTheContactsApp();
        // A solid red 40x40 PNG; after the restart the avatar's centre pixel (20, 20) must still
        // be red.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photoRow = new ContentValues();
        photoRow.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photoRow.put(Photo.PHOTO, png.toByteArray());
        // The answer supplies the name, phone and photo rows the contacts app would have saved;
        // the returned intent is the one the app started.
        Intent edit = answerWhenAsked(list, ContactsAppStandIn.name("Zoe", "Young"), ContactsAppStandIn.phone("+1 555 0199"), photoRow);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContactsAppStandIn.PACKAGE, edit.getPackage());
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        Wait.until("the new contact", () -> names(rows).contains("Zoe Young"));
        // the temporary raw contact the contacts app edited is gone again
        Wait.until("the temporary raw contact removed", () -> rawContactCount() == phoneContacts);

        restart();
        RecyclerView again = openLocalBookListAgain("Club").findViewById(R.id.recycler_view);
        // One contact under its own header: [Z] at row 0 and Zoe at row 1.
        assertEquals(Arrays.asList("[Z]", "Zoe Young"), names(again));
        assertEquals("+1 555 0199", shown(again, 1, R.id.contact_phone).toString());
        ImageView avatar = laidOut(again, 1).itemView.findViewById(R.id.iv_contact_avatar);
        assertEquals(Color.RED, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(20, 20));
    }

    @Test
    public void editThroughTheContactsAppIsStored() {
        ContactListActivity list = openPhoneCopyList();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Row 4 is Ben Ortiz ([A], Adam, Anna, [B], Ben); the click goes to the row's inner
        // contact layout.
        laidOut(rows, 4).itemView.findViewById(R.id.layout_contact).performClick(); // Ben Ortiz
        pickTheContactsApp();
        // The answer carries only a name row with the new given name.
        Intent edit = answerWhenAsked(list, ContactsAppStandIn.name("Benjamin", "Ortiz"));
        assertEquals(ContactsAppStandIn.PACKAGE, edit.getPackage());
        Wait.until("the new name", () -> names(rows).contains("Benjamin Ortiz"));
        assertFalse(names(rows).contains("Ben Ortiz"));

        restart();
        assertTrue(names(openPhoneCopyList().findViewById(R.id.recycler_view)).contains("Benjamin Ortiz"));
    }

    @Test
    public void editOfALocalContactGoesThroughATemporaryRawContact() {
        ContactListActivity list = openLocalBookList("Club");
        shadowOf(list).clickMenuItem(R.id.action_add);
        pickTheContactsApp();
        answerWhenAsked(list, ContactsAppStandIn.name("Zoe", "Young"));
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        Wait.until("the new contact", () -> names(rows).contains("Zoe Young"));
        // Counted after the add has settled, as the baseline for the edit's temporary raw contact.
        int phoneContacts = rawContactCount();

        // the app is remembered: no selector the second time
        laidOut(rows, 1).itemView.findViewById(R.id.layout_contact).performClick();
        answerWhenAsked(list, ContactsAppStandIn.name("Zoe", "Young-Park"));
        Wait.until("the new name", () -> names(rows).contains("Zoe Young-Park"));
        // The preference reading -1 shows that no temporary raw contact is recorded any more.
        Wait.until("the temporary raw contact removed", () -> rawContactCount() == phoneContacts
                && Prefs.getVirtualRawContactId(RuntimeEnvironment.getApplication()) == -1);

        restart();
        assertEquals(Arrays.asList("[Z]", "Zoe Young-Park"), names(openLocalBookListAgain("Club").findViewById(R.id.recycler_view)));
    }

    // ---- the screens on the way

    private MainActivity home() {
        ActivityController<MainActivity> main = launchHome();
        open.add(main);
        return main.get();
    }

    /** Home tab: creates the phone contacts copy if there is none, opens it and its contacts row. */
    ContactListActivity openPhoneCopyList() {
        MainActivity home = home();
        // Either the create button shows (no copy yet) or a row with the account name does (a copy
        // exists).
        Wait.until("the home list", () -> home.findViewById(R.id.btn_copy) != null || findText(home, "me@example.com") != null);
        if (home.findViewById(R.id.btn_copy) != null) {
            home.findViewById(R.id.btn_copy).performClick();
        }
        return openBook(home, "me@example.com");
    }

    /** Home tab: the + action creates a local book of that name, then it is opened. */
    ContactListActivity openLocalBookList(String title) {
        MainActivity home = home();
        // The + action opens a name dialog; the new book is expected under that title.
        shadowOf(home).clickMenuItem(R.id.action_add);
        Wait.until("the name dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.edit_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(title);
        dialog.findViewById(R.id.btn_positive).performClick();
        return openBook(home, title);
    }

    ContactListActivity openLocalBookListAgain(String title) {
        return openBook(home(), title);
    }

    /**
     * Robolectric does not start the activities an intent asks for, so each screen is built here
     * from the intent its parent queued: Home's for the hub, then the hub's for the list.
     */
    private ContactListActivity openBook(MainActivity home, String title) {
        Wait.until("the book " + title, () -> findText(home, title) != null);
        rowOf(findText(home, title)).performClick();
        Intent hubIntent = shadowOf(home).getNextStartedActivity();
        ActivityController<ContactSourceMainActivity> hub = Robolectric.buildActivity(ContactSourceMainActivity.class, hubIntent).setup();
        open.add(hub);
        // The contacts row is matched by the app's own string, so it follows the resources.
        String contacts = hub.get().getString(R.string.contacts);
        Wait.until("the contacts row", () -> findText(hub.get(), contacts) != null);
        rowOf(findText(hub.get(), contacts)).performClick();
        Intent listIntent = shadowOf(hub.get()).getNextStartedActivity();
        ActivityController<ContactListActivity> list = Robolectric.buildActivity(ContactListActivity.class, listIntent).setup();
        open.add(list);
        RecyclerView rows = list.get().findViewById(R.id.recycler_view);
        Wait.until("the contact list", () -> rows.getAdapter() != null);
        return list.get();
    }

    /** The app's process ends and starts again: screens gone, the database opened anew. */
    void restart() {
        closeAll();
        Globals.setContactManager(null);
    }

    private void closeAll() {
        // Newest first, so the list closes before the hub and the hub before Home, each going
        // through pause, stop and destroy.
        for (int i = open.size() - 1; i >= 0; i--) {
            open.get(i).pause().stop().destroy();
        }
        open.clear();
    }

    /** The first time, the contacts-app selector lists the stand-in: pick it. */
    public static void pickTheContactsApp() {
        // Waits for the latest dialog to be a showing AlertDialog; an older dialog does not count.
        Wait.until("the contacts app selector", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, apps.getAdapter().getCount());
        View item = apps.getAdapter().getView(0, null, apps);
        assertEquals("Contacts", ((TextView) item.findViewById(R.id.app_name)).getText().toString());
        apps.performItemClick(item, 0, 0);
    }

    /** Plays the contacts app once the app has started it. */
    public static Intent answerWhenAsked(Activity activity, android.content.ContentValues... rows) {
        // Peeking leaves the queued start in place for ContactsAppStandIn.answer to take.
        Wait.until("the contacts app started", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return ContactsAppStandIn.answer(activity, rows);
    }

    public static int rawContactCount() {
        // Rows marked deleted are left out, so this counts only live raw contacts.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RawContacts.CONTENT_URI,
                new String[]{RawContacts._ID}, RawContacts.DELETED + "=0", null, null)) {
            return c.getCount();
        }
    }

    // ---- reading the screen

    /** Rows as they show: "[X]" for a section header, else the contact's name. */
    public static List<String> names(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            TextView header = bound(rv, p).itemView.findViewById(R.id.headerText);
            // A row with a headerText view is a section header; any other row must have a
            // contact_name.
            out.add(header != null ? "[" + header.getText() + "]" : shown(rv, p, R.id.contact_name).toString());
        }
        return out;
    }

    public static CharSequence shown(RecyclerView rv, int position, int textId) {
        return ((TextView) bound(rv, position).itemView.findViewById(textId)).getText();
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bound(RecyclerView rv, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        // A fresh holder is created and bound at any position, so rows are read without scrolling
        // or layout; these holders are not the list's own rows.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** Lays the list out on a tall screen and gives the row at that position. */
    public static RecyclerView.ViewHolder laidOut(RecyclerView rv, int position) {
        // A 4000-pixel tall, 480-wide layout keeps rows far down the list on screen; the null
        // check fails if the position is still not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("no row at " + position, holder);
        return holder;
    }

    public static void assertHighlighted(CharSequence text, String part) {
        // The text must carry exactly one colour span, and the text under it must equal part.
        assertTrue(text + " has no colour", text instanceof Spanned);
        Spanned spanned = (Spanned) text;
        ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(part, spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
    }

    /** The window shown now (popups included) that holds a view with that id. */
    @SuppressWarnings("unchecked")
    static View window(int id) {
        try {
            // WindowManagerGlobal's mViews holds the root view of every window, popups included;
            // the list is copied before the loop, and a reflection failure fails the test.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (View root : new ArrayList<>((List<View>) views.get(global))) {
                View found = root.findViewById(id);
                // Returns the window's root, not the found view; only a shown view counts.
                if (found != null && found.isShown()) {
                    return root;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger drags the row from its right side to the left and lifts. */
    private static void swipeLeft(View row) {
        // Down at x=440, seven moves from 400 to 160 in steps of 40, then up at 140: a 300-pixel
        // drag at mid-height across a 480-wide row.
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 440, y, 0));
        for (int x = 400; x >= 140; x -= 40) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 140, y, 0));
    }

    public static TextView findText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    private static TextView findText(View view, String text) {
        // Depth first, the first shown TextView whose whole text equals the given text wins;
        // partial matches do not count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row that holds a view. */
    public static View rowOf(View view) {
        // Climbs parents until it reaches the list's direct child, so the view must lie inside a
        // RecyclerView.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
