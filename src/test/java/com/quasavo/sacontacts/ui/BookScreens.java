package com.quasavo.sacontacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.MainActivity;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContactGroup;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACLabel;
import com.quasavo.sacontacts.csdk.SACLabeledString;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.host.AppStart;
import com.quasavo.sacontacts.host.DeviceStandIns;
import com.quasavo.sacontacts.ui.addressbook.ContactSourceMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test helpers for the screens under a book's main screen: make a book, open screens, click rows and dialogs. */
public final class BookScreens {
    /**
     * Static helpers only; never instantiated.
     */
    private BookScreens() {
    }

    /** A contact for a local book; phones and emails may be null. */
    public static SACContact contact(String first, String last, String[] phones, String[] emails) {
        Globals.contactManager();
        SACContact c = new SACContact();
        c.setFirstName(first);
        c.setLastName(last);
        // Null phones or emails become empty arrays, not null.
        c.setPhoneNumbers(labeled(SACContants.SACLabelType.PhoneNumber, "mobile", phones));
        c.setEmailAddresses(labeled(SACContants.SACLabelType.EmailAddress, "home", emails));
        // Unlike the one-phone overload, this does not call updateContactTypeAndNameOrder.
        return c;
    }

    /** A contact with one mobile number. */
    public static SACContact contact(String first, String last, String phone) {
        SACContact c = new SACContact();
        c.setFirstName(first);
        c.setLastName(last);
        c.setPhoneNumbers(new SACLabeledString[] {
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.PhoneNumber, "mobile"), phone)});
        c.updateContactTypeAndNameOrder();
        return c;
    }

    /**
     * Null gives an empty array, so setters never receive null.
     */
    private static SACLabeledString[] labeled(SACContants.SACLabelType type, String label, String[] values) {
        if (values == null) {
            return new SACLabeledString[0];
        }
        SACLabeledString[] out = new SACLabeledString[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = new SACLabeledString(new SACLabel(type, label), values[i]);
        }
        return out;
    }

    /** Saves a local book of these contacts; each group is a name followed by its members' positions. */
    public static String localBook(SACContact[] contacts, Object[]... groups) {
        ((SAContactsApplication) RuntimeEnvironment.getApplication()).appInit();
        SACSourceContainer c = new SACSourceContainer();
        c.source().setTitle("Book");
        for (SACContact contact : contacts) {
            c.addContact(contact);
        }
        for (Object[] group : groups) {
            c.addGroup(new SACContactGroup((String) group[0]));
        }
        // The groups are read back on the assumption that their order matches the order they were
        // added. So groups[g] pairs with all[g]: a group {"Team", 0, 2} puts contacts 0 and 2 in
        // Team.
        SACContactGroup[] all = c.getAllGroups("");
        for (int g = 0; g < groups.length; g++) {
            for (int m = 1; m < groups[g].length; m++) {
                // Contact indexes were assigned by addContact above.
                c.addGroupMember(all[g].index(), contacts[(Integer) groups[g][m]].index());
            }
        }
        assertEquals(0, Globals.contactManager().addSourceContainer(c));
        return c.source().identifier();
    }

    /** A local book as the Home tab creates it, loaded back as the book's screen loads it. */
    public static SACSourceContainer newBook(String title, SACContact... contacts) {
        SACSourceContainer created = new SACSourceContainer();
        created.source().setTitle(title);
        created.addContacts(contacts);
        assertEquals(0, Globals.contactManager().addSourceContainer(created));
        // The result is the database copy, loaded as the book's screen loads it, not the container
        // just saved.
        return Globals.contactManager().loadSourceContainer(created.source().identifier());
    }

    /** FileProvider keeps the roots it read in a static map; a test with its own cache dir clears it. */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // The private field is looked up by the name "sCache". If FileProvider renames it, the
        // lookup throws NoSuchFieldException.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** MainActivity started as the launcher starts it. */
    public static ActivityController<MainActivity> launchHome() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** The texts the activity's window shows. */
    public static String screen(Activity activity) {
        return AppStart.ScreenText.of(activity.getWindow().getDecorView());
    }

    /** Waits until the screen shows every text and, unless absent is null, not the absent one. */
    public static void untilShown(Activity activity, String absent, String... texts) {
        try {
            Wait.until(String.join(", ", texts), () -> {
                // runs the frames that lay out changed lists
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                String shown = screen(activity);
                for (String text : texts) {
                    if (!shown.contains(text)) {
                        return false;
                    }
                }
                return absent == null || !shown.contains(absent);
            });
        } catch (AssertionError e) {
            // The screen's text is appended so a timeout shows what was displayed.
            throw new AssertionError(e.getMessage() + "; the screen shows:\n" + screen(activity));
        }
    }

    /** Puts these vCards on the phone, creates the phone contacts copy from the app's start and returns its id. */
    public static String phoneCopy(File folder, String... cards) throws IOException {
        File vcf = new File(folder, "phone.vcf");
        StringBuilder text = new StringBuilder();
        for (String card : cards) {
            // Every card gets the same account header, so callers pass only the card's body lines.
            text.append("BEGIN:VCARD\nVERSION:3.0\nX-ACCOUNT-NAME:me@example.com\nX-ACCOUNT-TYPE:com.google\n")
                    .append(card).append("\nEND:VCARD\n");
        }
        Files.write(vcf.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        DeviceStandIns.install(vcf.getPath());
        // The home screen is closed once the copy exists.
        try (ActivityController<MainActivity> main = launchHome()) {
            // the home list syncs the phone's accounts on its own, or offers to create the copy
            Wait.until("the phone contacts copy or its create row",
                    () -> phoneSource() != null || main.get().findViewById(R.id.btn_copy) != null);
            // Clicks only when the home list has not already created the copy.
            if (phoneSource() == null) {
                main.get().findViewById(R.id.btn_copy).performClick();
            }
            Wait.until("the phone contacts copy", () -> phoneSource() != null);
            return phoneSource().identifier();
        }
    }

    private static SACContactSource phoneSource() {
        for (SACContactSource s : Globals.contactManager().getAllContactSources()) {
            // The first source of type 1 is taken as the phone copy; locally added books have type
            // 0.
            if (s.sourceType() == 1) {
                return s;
            }
        }
        return null;
    }

    /** The book's main screen, opened as the home list opens it, with its rows shown. */
    public static ActivityController<ContactSourceMainActivity> openBook(String sourceId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactSourceMainActivity.class);
        intent.putExtra("sourceId", sourceId);
        ActivityController<ContactSourceMainActivity> book = Robolectric.buildActivity(ContactSourceMainActivity.class, intent).setup();
        RecyclerView rows = book.get().findViewById(R.id.recycler_view);
        // The wait ends only once the adapter holds more than ten items.
        Wait.until("the book's rows", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 10);
        return book;
    }

    /** Starts the activity that the given screen started last. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Takes the started intent off the shadow's queue, so a second call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Finishes a child screen (as back does) and hands its result to the screen that started it. */
    public static Intent back(ActivityController<? extends Activity> child, Activity parent) {
        Activity a = child.get();
        // A child that already finished itself, for example after setting a result, is not
        // finished again.
        if (!a.isFinishing()) {
            a.finish();
        }
        Intent result = shadowOf(a).getResultIntent();
        // The parent matches the result to its request by the intent that started the child.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(a).getResultCode(), result);
        // Destroyed only after its result has been read.
        child.destroy();
        return result;
    }

    /** Clicks the list row that shows this text, scrolling to it. */
    public static void clickRow(RecyclerView list, String text) {
        rowView(list, text).performClick();
    }

    /** The row that shows this text. */
    public static View rowView(RecyclerView list, String text) {
        layout(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only laid-out rows have view holders, so each position is scrolled to and laid out
            // in turn.
            list.scrollToPosition(i);
            layout(list);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && texts(holder.itemView).contains(text)) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row shows " + text + " in " + rows(list));
    }

    /** The texts of every row, one list per row. */
    public static List<List<String>> rows(RecyclerView list) {
        layout(list);
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            layout(list);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A row without a holder adds an empty list, keeping positions aligned with the
            // adapter.
            out.add(holder == null ? new ArrayList<>() : texts(holder.itemView));
        }
        return out;
    }

    /** The contact names the rows show. */
    public static List<String> names(RecyclerView list) {
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            layout(list);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Every row must have a contact_name view; a row without one throws.
            out.add(((TextView) holder.itemView.findViewById(R.id.contact_name)).getText().toString());
        }
        return out;
    }

    private static void layout(RecyclerView list) {
        Wait.until("the list", () -> list.getAdapter() != null);
        // The list is measured and laid out by hand at 1080 by 1920 pixels; idle then runs the
        // queued main-thread work.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The shown texts of a view and its children, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Invisible or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The shown dialog of the dialog fragment with this tag. */
    public static Dialog dialog(FragmentActivity activity, String tag) {
        Wait.until("the dialog " + tag, () -> {
            // Polls until the fragment exists and its dialog is showing.
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps "yes" in the app's two-button dialog. */
    public static void confirm(FragmentActivity activity) {
        dialog(activity, "custom_button_dialog").findViewById(R.id.btn_positive).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Types into the app's text dialog and taps its button. */
    public static void enterText(FragmentActivity activity, String tag, String text) {
        Dialog d = dialog(activity, tag);
        ((TextView) d.findViewById(R.id.edit_text)).setText(text);
        d.findViewById(R.id.btn_positive).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Given and family names of the phone's raw contacts that are not deleted. */
    public static List<String> phoneNames() {
        List<String> out = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactsContract.Data.RAW_CONTACT_ID},
                ContactsContract.Data.MIMETYPE + "=?",
                new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
            while (c.moveToNext()) {
                // Data rows of a deleted raw contact are still returned, so each row is checked
                // against its raw contact.
                if (rawContactAlive(c.getString(2))) {
                    // A missing name part shows as "null", from string concatenation.
                    out.add(c.getString(0) + " " + c.getString(1));
                }
            }
        }
        return out;
    }

    private static boolean rawContactAlive(String rawId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts._ID + "=? AND " + ContactsContract.RawContacts.DELETED + "=0",
                new String[]{rawId}, null)) {
            // Any matching row means the raw contact exists and is not deleted.
            return c.moveToFirst();
        }
    }
}
