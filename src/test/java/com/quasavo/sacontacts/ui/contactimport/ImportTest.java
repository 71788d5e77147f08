/*
 * Robolectric tests import contacts into local books from several sources: a vCard file picked
 * from the File row, the same file sent to or opened in MainActivity, .xlsx and .zip files made by
 * the export screen, and a phone account read through DeviceStandIns. They also cover the preview
 * not reopening after rotation, the error for an invalid shared file, and renaming and deleting
 * the file's groups in the preview. shared() turns bytes into a FileProvider content Uri, and
 * chooseFile answers the file chooser with it and returns the preview intent. commit then drives
 * the preview, the confirmations and the success screen, and returns the preview's result intent.
 * Assertions read stored books back from Globals.contactManager by title through stored, names and
 * contactNamed.
 */
package com.quasavo.sacontacts.ui.contactimport;

import static com.quasavo.sacontacts.ui.BookScreens.contact;
import static com.quasavo.sacontacts.ui.BookScreens.newBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.MainActivity;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.csdk.SACBirthday;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACLabel;
import com.quasavo.sacontacts.csdk.SACLabeledString;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SettingItem;
import com.quasavo.sacontacts.host.AppStart;
import com.quasavo.sacontacts.host.DeviceStandIns;
import com.quasavo.sacontacts.ui.BookScreens;
import com.quasavo.sacontacts.ui.addressbook.GroupContactListActivity;
import com.quasavo.sacontacts.ui.addressbook.GroupListActivity;
import com.quasavo.sacontacts.ui.contactexport.ExportMainActivity;
import com.quasavo.sacontacts.ui.contactexport.ExportMainViewModel;
import com.quasavo.sacontacts.utils.FileUtil;
import com.quasavo.sacontacts.utils.NativeContactUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Contacts imported into a local book from a phone account, a file, and a file opened from another app. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Three vCards in versions 2.1, 3.0 and 4.0, joined with CRLF. The first has no FN line, so
     * the full name the tests expect must be built from N. The third gives its phone as a tel:
     * URI, expected back as "+1-555-0103", and a basic-format birthday, expected to give year
     * 1990.
     */
    private static final String VCF = String.join("\r\n",
            "BEGIN:VCARD", "VERSION:2.1", "N:Walker;Anna;;;", "TEL;CELL:555 0101", "END:VCARD",
            "BEGIN:VCARD", "VERSION:3.0", "N:Brooks;Dan;;;", "FN:Dan Brooks", "TEL;TYPE=HOME:555 0102",
            "EMAIL;TYPE=INTERNET:dan@example.com", "END:VCARD",
            "BEGIN:VCARD", "VERSION:4.0", "N:Lee;Kim;;;", "FN:Kim Lee", "TEL;TYPE=cell;VALUE=uri:tel:+1-555-0103",
            "BDAY:19900102", "END:VCARD", "");

    private SAContactsApplication app;

    @Before
    public void setUp() throws Exception {
        app = (SAContactsApplication) RuntimeEnvironment.getApplication();
        // Each test starts from an initialised application before any book is created.
        app.appInit();
        // each test here has its own cache dir
        BookScreens.forgetFileProviderRoots();
    }

    @Test
    public void vcfChosenFromTheFileRowGoesIntoALocalBook() throws Exception {
        SACSourceContainer family = newBook("Family");
        ActivityController<ImportMainActivity> main = Robolectric.buildActivity(ImportMainActivity.class,
                ImportMainActivity.createIntent(app, family)).setup();

        Intent container = chooseFile(main.get(), shared("contacts.vcf", VCF.getBytes(StandardCharsets.UTF_8)));
        // Expects three contacts and no duplicate names. The preview's result must carry
        // data_changed true.
        Intent result = commit(container, 3, false);
        assertTrue(result.getBooleanExtra("data_changed", false));
        // Hands the preview's result to the import screen, which closes in response.
        shadowOf(main.get()).receiveResult(container, Activity.RESULT_OK, result);
        assertTrue("the import screen closes after an import", main.get().isFinishing());

        // names sorts the full names, so this check does not depend on the stored order.
        assertEquals(Arrays.asList("Anna Walker", "Dan Brooks", "Kim Lee"), names("Family"));
        SACContact kim = contactNamed("Family", "Kim Lee");
        // The value keeps the number from the tel: URI, without the scheme.
        assertEquals("+1-555-0103", kim.phoneNumbers()[0].value());
        assertEquals(1990, kim.birthday().year());
        assertEquals("dan@example.com", contactNamed("Family", "Dan Brooks").emailAddresses()[0].value());
    }

    @Test
    public void vcfNamedWithoutALowercaseExtensionStillGoesIntoTheBook() throws Exception {
        SACSourceContainer family = newBook("Family");
        ActivityController<ImportMainActivity> main = Robolectric.buildActivity(ImportMainActivity.class,
                ImportMainActivity.createIntent(app, family)).setup();
        // The upper-case file name still leads to a preview of three contacts, so the extension
        // check does not depend on case.
        commit(chooseFile(main.get(), shared("CONTACTS.VCF", VCF.getBytes(StandardCharsets.UTF_8))), 3, false);
        assertEquals(Arrays.asList("Anna Walker", "Dan Brooks", "Kim Lee"), names("Family"));

        // the same vCard shared from another app
        DeviceStandIns.install(null);
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, MainActivity.class).setType("text/x-vcard")
                .putExtra(Intent.EXTRA_STREAM, shared("CONTACTS.VCF", VCF.getBytes(StandardCharsets.UTF_8)));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, send).setup();
        // MainActivity answers the send intent by starting ImportOtherFileActivity, and that
        // started intent is used to build the screen.
        ImportOtherFileActivity other = Robolectric.buildActivity(ImportOtherFileActivity.class,
                startedOf(home.get(), ImportOtherFileActivity.class)).setup().get();
        other.findViewById(R.id.btn_import).performClick();
        // The import button opens a confirmation. Only after it does the preview start, which
        // commit then drives for three contacts.
        confirm(other);
        commit(startedOf(other, ImportContainerActivity.class), 3, false);
        DeviceStandIns.uninstall();
    }

    @Test
    public void previewLeftWithoutImportingDoesNotOpenAgainOnRotation() throws Exception {
        ActivityController<ImportMainActivity> main = Robolectric.buildActivity(ImportMainActivity.class,
                ImportMainActivity.createIntent(app, newBook("Family"))).setup();
        Intent container = chooseFile(main.get(), shared("contacts.vcf", VCF.getBytes(StandardCharsets.UTF_8)));
        // A result with data_changed false stands for leaving the preview without importing.
        shadowOf(main.get()).receiveResult(container, Activity.RESULT_OK, new Intent().putExtra("data_changed", false));
        // recreate rebuilds the activity as a rotation would. Idling runs any restored work, and
        // no new activity may be started, so the preview is not opened again.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main.get()).peekNextStartedActivity());

        // the same on the screen for a file opened from another app
        File team = new File(app.getCacheDir(), "Team.vcf");
        Files.write(team.toPath(), VCF.getBytes(StandardCharsets.UTF_8));
        // Here the screen is created from a file path instead of a content Uri.
        ActivityController<ImportOtherFileActivity> other = Robolectric.buildActivity(ImportOtherFileActivity.class,
                ImportOtherFileActivity.createIntent(app, team.getAbsolutePath())).setup();
        other.get().findViewById(R.id.btn_import).performClick();
        confirm(other.get());
        Intent preview = startedOf(other.get(), ImportContainerActivity.class);
        shadowOf(other.get()).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("data_changed", false));
        other.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ImportOtherFileViewModel vm = new ViewModelProvider(other.get()).get(ImportOtherFileViewModel.class);
        // Waits until processing has finished, so an activity started late would be caught by the
        // assertNull below.
        Wait.until("the screen to settle", () -> !Boolean.TRUE.equals(vm.getIsProcessing().getValue()));
        assertNull(shadowOf(other.get()).peekNextStartedActivity());
    }

    @Test
    public void exportedXlsxAndZipImportBackTheSameContacts() throws Exception {
        // A small photo file whose length alone is compared after the .zip round trip.
        File photo = new File(app.getCacheDir(), "john.jpg");
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 7, 7, (byte) 0xFF, (byte) 0xD9});
        SACContact john = contact("John", "Smith", "+1 555 0100");
        john.setEmailAddresses(new SACLabeledString[] {
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.EmailAddress, "work"), "john@example.com")});
        john.setBirthday(new SACBirthday(1985, 3, 7));
        john.setHasImage(true);
        john.setImageFilePath(photo.getAbsolutePath());
        SACSourceContainer friends = newBook("Friends", john, contact("Anna", "Walker", "555 0200"));
        SACSourceContainer copy = newBook("Copy");

        // exportFrom with photos false. The imported contact then has no image, as the hasImage
        // check below shows.
        File xlsx = exportFrom(friends, false);
        ActivityController<ImportMainActivity> main = Robolectric.buildActivity(ImportMainActivity.class,
                ImportMainActivity.createIntent(app, copy)).setup();
        commit(chooseFile(main.get(), shared(xlsx.getName(), Files.readAllBytes(xlsx.toPath()))), 2, false);
        assertEquals(Arrays.asList("Anna Walker", "John Smith"), names("Copy"));
        SACContact back = contactNamed("Copy", "John Smith");
        assertEquals("+1 555 0100", back.phoneNumbers()[0].value());
        assertEquals("john@example.com", back.emailAddresses()[0].value());
        assertEquals(7, back.birthday().day());
        assertFalse(back.hasImage());

        // the zip again, into the same book with "clear contacts before import": two contacts, not four
        File zip = exportFrom(friends, true);
        // Reloads the Copy book so the import screen sees the contacts already stored by the first
        // import.
        SACSourceContainer copyNow = Globals.contactManager().loadSourceContainer(copy.source().identifier());
        main = Robolectric.buildActivity(ImportMainActivity.class, ImportMainActivity.createIntent(app, copyNow)).setup();
        // clearFirst toggles the clear switch and answers a second confirmation. Two contacts
        // remain instead of four.
        commit(chooseFile(main.get(), shared(zip.getName(), Files.readAllBytes(zip.toPath()))), 2, true);
        assertEquals(Arrays.asList("Anna Walker", "John Smith"), names("Copy"));
        back = contactNamed("Copy", "John Smith");
        assertTrue(back.hasImage());
        // The imported image file must have the same length as the original photo.
        assertEquals(photo.length(), new File(back.imageFilePath()).length());
    }

    @Test
    public void phoneAccountContactsGoIntoALocalBook() throws Exception {
        File phone = new File(app.getCacheDir(), "phone.vcf");
        // Lines are joined with LF only. X-ACCOUNT-NAME and X-ACCOUNT-TYPE tie both contacts to
        // one account.
        Files.write(phone.toPath(), String.join("\n",
                "BEGIN:VCARD", "VERSION:3.0", "X-ACCOUNT-NAME:me@example.com", "X-ACCOUNT-TYPE:com.google",
                "N:Walker;Anna;;;", "FN:Anna Walker", "TEL;TYPE=CELL:555 0101", "END:VCARD",
                "BEGIN:VCARD", "VERSION:3.0", "X-ACCOUNT-NAME:me@example.com", "X-ACCOUNT-TYPE:com.google",
                "N:Brooks;Dan;;;", "FN:Dan Brooks", "EMAIL:dan@example.com", "END:VCARD").getBytes(StandardCharsets.UTF_8));
        DeviceStandIns.install(phone.getPath());
        try {
            // Builds the app's copy of the phone contacts from the file given to DeviceStandIns.
            // It must succeed before the import screen lists the account.
            assertTrue(NativeContactUtil.recreatePhoneContactsCopy(app).success);
            SACSourceContainer family = newBook("Family");
            ActivityController<ImportMainActivity> main = Robolectric.buildActivity(ImportMainActivity.class,
                    ImportMainActivity.createIntent(app, family)).setup();
            ImportMainViewModel vm = new ViewModelProvider(main.get()).get(ImportMainViewModel.class);
            SettingItem account = null;
            // The loop keeps overwriting, so it takes the last row whose id is at or above
            // MAINITEM_IMPORT_FROM_DEVICE.
            for (SettingItem item : vm.getSectionList().getValue()) {
                if (item.mItemId >= ImportMainViewModel.MAINITEM_IMPORT_FROM_DEVICE) {
                    account = item;
                }
            }
            assertNotNull("a row for the phone account", account);
            // The account row's detail is the n_contacts string for 2.
            assertEquals(app.getString(R.string.n_contacts, 2), account.mDetail);

            click(main.get(), vm.getSectionList().getValue(), account.mItemId);
            // The started intent is taken directly from the queue; the next line passes it to
            // commit without a class check.
            Wait.until("the preview screen", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
            commit(shadowOf(main.get()).getNextStartedActivity(), 2, false);
            assertEquals(Arrays.asList("Anna Walker", "Dan Brooks"), names("Family"));
        } finally {
            DeviceStandIns.uninstall();
        }
    }

    @Test
    public void vcfOpenedFromAnotherAppGoesIntoANewBookOnTheHomeTab() throws Exception {
        DeviceStandIns.install(null);
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(app, MainActivity.class)
                .setDataAndType(shared("Team.vcf", VCF.getBytes(StandardCharsets.UTF_8)), "text/x-vcard");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, view).setup();
        Intent otherFile = startedOf(main.get(), ImportOtherFileActivity.class);
        ActivityController<ImportOtherFileActivity> screen = Robolectric.buildActivity(ImportOtherFileActivity.class, otherFile).setup();
        ImportOtherFileActivity other = screen.get();
        assertEquals("Team.vcf", text(other, R.id.source_file_name));
        // The size label must equal FileUtil's formatting of the vCard byte length. The target
        // book title defaults to the untitled string.
        assertEquals(FileUtil.getFileSizeString(VCF.getBytes(StandardCharsets.UTF_8).length), text(other, R.id.source_file_size));
        assertEquals(app.getString(R.string.untitled_title), text(other, R.id.target_title_text));

        other.findViewById(R.id.btn_import).performClick();
        confirm(other);
        Intent container = startedOf(other, ImportContainerActivity.class);
        Intent result = commit(container, 3, false);
        // The result chain runs from preview to file screen to MainActivity. The file screen
        // finishes once it gets the preview's result.
        shadowOf(other).receiveResult(container, Activity.RESULT_OK, result);
        assertTrue(other.isFinishing());
        shadowOf(main.get()).receiveResult(otherFile, Activity.RESULT_OK, shadowOf(other).getResultIntent());

        assertEquals(Arrays.asList("Anna Walker", "Dan Brooks", "Kim Lee"), names(app.getString(R.string.untitled_title)));
        Wait.until("the new book and its count on the Home tab", () -> {
            String screenText = AppStart.ScreenText.of(main.get().getWindow().getDecorView());
            // The Home tab shows the book title on one line and its count, n_contacts for 3, on
            // the next.
            return screenText.contains(app.getString(R.string.untitled_title) + "\n" + app.getString(R.string.n_contacts, 3));
        });
        DeviceStandIns.uninstall();
    }

    @Test
    public void invalidFileSharedFromAnotherAppGivesTheAppsError() throws Exception {
        DeviceStandIns.install(null);
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, MainActivity.class).setType("text/x-vcard")
                .putExtra(Intent.EXTRA_STREAM, shared("broken.vcf", "hello".getBytes(StandardCharsets.UTF_8)));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, send).setup();
        ImportOtherFileActivity other = Robolectric.buildActivity(ImportOtherFileActivity.class,
                startedOf(main.get(), ImportOtherFileActivity.class)).setup().get();
        other.findViewById(R.id.btn_import).performClick();
        confirm(other);
        Wait.until("the error dialog", () -> other.getSupportFragmentManager().findFragmentByTag("error_dialog") != null);
        DialogFragment error = (DialogFragment) other.getSupportFragmentManager().findFragmentByTag("error_dialog");
        // The error dialog shows the app's generic failure message.
        assertEquals(app.getString(R.string.error_message_generic_fail),
                ((TextView) error.getDialog().findViewById(R.id.error_message)).getText().toString());
        ImportOtherFileViewModel vm = new ViewModelProvider(other).get(ImportOtherFileViewModel.class);
        // Waits for processing to be exactly FALSE, which requires it to have been set and then
        // cleared.
        Wait.until("the processing dialog to close", () -> Boolean.FALSE.equals(vm.getIsProcessing().getValue()));
        assertNull(shadowOf(other).getNextStartedActivity());
        // No preview is started and no contact source is stored.
        assertEquals(0, Globals.contactManager().getAllContactSources().length);
        DeviceStandIns.uninstall();
    }

    @Test
    public void groupsOfTheFileAreRenamedAndDeletedInThePreview() throws Exception {
        SACSourceContainer family = newBook("Family");
        ActivityController<ImportMainActivity> main = Robolectric.buildActivity(ImportMainActivity.class,
                ImportMainActivity.createIntent(app, family)).setup();
        // CATEGORIES gives two groups: Friends with both contacts and Work with one.
        String vcf = String.join("\r\n",
                "BEGIN:VCARD", "VERSION:3.0", "N:Walker;Anna;;;", "FN:Anna Walker", "CATEGORIES:Friends", "END:VCARD",
                "BEGIN:VCARD", "VERSION:3.0", "N:Brooks;Dan;;;", "FN:Dan Brooks", "CATEGORIES:Friends,Work", "END:VCARD", "");
        Intent containerIntent = chooseFile(main.get(), shared("groups.vcf", vcf.getBytes(StandardCharsets.UTF_8)));
        ImportContainerActivity preview = Robolectric.buildActivity(ImportContainerActivity.class, containerIntent).setup().get();
        ImportContainerViewModel vm = new ViewModelProvider(preview).get(ImportContainerViewModel.class);
        // The preview's groups row counts two groups. The group list must load both before a row
        // is tapped.
        assertEquals("2", item(vm.getSectionList().getValue(), ImportContainerViewModel.IMPORTITEM_GROUPS).mDetail);
        click(preview, vm.getSectionList().getValue(), ImportContainerViewModel.IMPORTITEM_GROUPS);
        ActivityController<GroupListActivity> groups = BookScreens.next(preview, GroupListActivity.class);
        RecyclerView groupRows = groups.get().findViewById(R.id.recycler_view);
        Wait.until("the groups", () -> groupRows.getAdapter() != null && groupRows.getAdapter().getItemCount() == 2);

        BookScreens.clickRow(groupRows, "Friends");
        ActivityController<GroupContactListActivity> members = BookScreens.next(groups.get(), GroupContactListActivity.class);
        shadowOf(members.get()).clickMenuItem(R.id.action_update_group);
        // Renaming must show no error dialog and must update the screen title.
        BookScreens.enterText(members.get(), "update_group_name", "Pals");
        assertNull(members.get().getSupportFragmentManager().findFragmentByTag("error_dialog"));
        assertEquals("Pals", members.get().getTitle().toString());
        shadowOf(members.get()).clickMenuItem(R.id.action_delete_group);
        BookScreens.confirm(members.get());
        // Deleting the group and confirming closes the group screen.
        Wait.until("the group screen to close", () -> members.get().isFinishing());
        assertNull(members.get().getSupportFragmentManager().findFragmentByTag("error_dialog"));
        BookScreens.back(members, groups.get());
        Wait.until("the reloaded groups", () -> groupRows.getAdapter().getItemCount() == 1);
        // Each row holds the group name and its member count: only Work with 1 remains.
        assertEquals(Arrays.asList(Arrays.asList("Work", "1")), BookScreens.rows(groupRows));
        // Back from the group list must report data_changed true to the preview, which then
        // updates its groups count.
        assertTrue(BookScreens.back(groups, preview).getBooleanExtra("data_changed", false));
        Wait.until("the preview's group count", () ->
                "1".equals(item(vm.getSectionList().getValue(), ImportContainerViewModel.IMPORTITEM_GROUPS).mDetail));
    }

    /** A file in another app's hands: a content Uri with a display name and a type. */
    private Uri shared(String name, byte[] data) throws Exception {
        // Files go under the cache dir's other_app folder. The Uri uses the app's FileProvider
        // authority, so the app reads the file through a content Uri and not a path.
        File dir = new File(app.getCacheDir(), "other_app");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return FileProvider.getUriForFile(app, "com.quasavo.sacontacts.fileprovider", file);
    }

    /** Taps the File row and answers the file chooser with uri; returns the preview screen's intent. */
    private Intent chooseFile(ImportMainActivity activity, Uri uri) {
        ImportMainViewModel vm = new ViewModelProvider(activity).get(ImportMainViewModel.class);
        click(activity, vm.getSectionList().getValue(), ImportMainViewModel.MAINITEM_IMPORT_FROM_FILE);
        // The chooser intent is taken right after the click; it must be an ACTION_GET_CONTENT
        // request.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // Answers the chooser with the Uri as the result data. The screen then starts the preview,
        // whose intent is returned.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        return startedOf(activity, ImportContainerActivity.class);
    }

    /** The preview screen: checks the count, taps Import and confirms; the success screen's OK closes it. */
    private Intent commit(Intent containerIntent, int contacts, boolean clearFirst) {
        ImportContainerActivity activity = Robolectric.buildActivity(ImportContainerActivity.class, containerIntent).setup().get();
        ImportContainerViewModel vm = new ViewModelProvider(activity).get(ImportContainerViewModel.class);
        List<SettingItem> items = vm.getSectionList().getValue();
        // The contacts row must show the expected count and the duplicate-name row "0".
        assertEquals(String.valueOf(contacts), item(items, ImportContainerViewModel.IMPORTITEM_CONTACTS).mDetail);
        assertEquals("0", item(items, ImportContainerViewModel.IMPORTITEM_DUPLICATE_NAME).mDetail);
        if (clearFirst) {
            ((Switch) row(activity, items, ImportContainerViewModel.IMPORTITEM_CLEAR_CONTACTS).findViewById(R.id.switch_view)).toggle();
        }
        shadowOf(activity).clickMenuItem(R.id.action_import);
        confirm(activity);
        if (clearFirst) {
            confirm(activity);
        }
        Intent success = startedOf(activity, ImportSuccessActivity.class);
        ImportSuccessActivity done = Robolectric.buildActivity(ImportSuccessActivity.class, success).setup().get();
        // The success text is import_success_desc_with_params with the count and 0.
        assertEquals(app.getString(R.string.import_success_desc_with_params, contacts, 0), text(done, R.id.text_success_desc));
        done.findViewById(R.id.btn_ok).performClick();
        // OK sets the success screen's result. Feeding it back makes the preview finish, and the
        // preview's own result is returned.
        shadowOf(activity).receiveResult(success, Activity.RESULT_OK, shadowOf(done).getResultIntent());
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    private static void confirm(FragmentActivity activity) {
        // Waits for the dialog tagged "custom_button_dialog" and taps its positive button. Idling
        // then runs the work the click posted.
        Wait.until("a confirmation", () -> activity.getSupportFragmentManager().findFragmentByTag("custom_button_dialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("custom_button_dialog");
        dialog.getDialog().findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent startedOf(Activity activity, Class<?> screen) {
        // Any started activity of another class, or one with no component, is removed and the wait
        // goes on. Only the first matching intent is returned.
        Wait.until(screen.getSimpleName(), () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && !screen.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                shadowOf(activity).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Exports a book as the export screen does: .xlsx, or a .zip with the photos. */
    private File exportFrom(SACSourceContainer book, boolean photos) {
        ExportMainActivity activity = Robolectric.buildActivity(ExportMainActivity.class,
                ExportMainActivity.createIntent(app, book)).setup().get();
        // Export runs through the view model with changeFiletype(1). When photos is true, the
        // MAINITEM_PHOTOS_IN_EXCEL switch is toggled through its row.
        ExportMainViewModel vm = new ViewModelProvider(activity).get(ExportMainViewModel.class);
        vm.changeFiletype(1);
        if (photos) {
            ((Switch) row(activity, vm.getSectionList().getValue(), ExportMainViewModel.MAINITEM_PHOTOS_IN_EXCEL)
                    .findViewById(R.id.switch_view)).toggle();
        }
        vm.exportToFile();
        // Waits until the export path is set, then returns that file.
        Wait.until("the export", () -> vm.getExportedFilePath().getValue() != null);
        return new File(vm.getExportedFilePath().getValue());
    }

    private static SettingItem item(List<SettingItem> items, int id) {
        // Finds the first setting item with the id; throws AssertionError if none has it.
        for (SettingItem item : items) {
            if (item.mItemId == id) {
                return item;
            }
        }
        throw new AssertionError("no row " + id);
    }

    private static View row(Activity activity, List<SettingItem> items, int id) {
        // Scrolls to the item's position and lays the list out at a fixed 1080 by 4000 px. Without
        // a layout pass no view holder is bound, and findViewHolderForAdapterPosition would return
        // null.
        int position = items.indexOf(item(items, id));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(Activity activity, List<SettingItem> items, int id) {
        // Idles after the click so the screen's response, e.g. a started activity or a dialog, has
        // run.
        row(activity, items, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SACSourceContainer stored(String title) {
        // Takes the first source of type 0 with exactly this title and loads its container. Throws
        // AssertionError if none matches.
        for (SACContactSource source : Globals.contactManager().getAllContactSources()) {
            if (source.sourceType() == 0 && source.title().equals(title)) {
                return Globals.contactManager().loadSourceContainer(source.identifier());
            }
        }
        throw new AssertionError("no book " + title);
    }

    private static List<String> names(String book) {
        SACSourceContainer container = stored(book);
        // Full names are sorted, so comparisons do not depend on stored order.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < container.getContactsCount(); i++) {
            names.add(container.getContactByIndex(i).fullName());
        }
        Collections.sort(names);
        return names;
    }

    private static SACContact contactNamed(String book, String fullName) {
        SACSourceContainer container = stored(book);
        // Returns the first contact whose full name matches exactly; throws AssertionError if
        // there is none.
        for (int i = 0; i < container.getContactsCount(); i++) {
            if (container.getContactByIndex(i).fullName().equals(fullName)) {
                return container.getContactByIndex(i);
            }
        }
        throw new AssertionError("no contact " + fullName);
    }
}
