/*
 * Robolectric tests run the app's cloud storage screens against CloudStandIns, which setUp
 * installs after appInit and tearDown uninstalls. The tests link and unlink accounts from the
 * settings tab, browse a Dropbox folder and import its vCard file through the preview and success
 * screens, open the importer in the folder saved in Prefs, export one book into a folder created
 * in the picker for each of the three drives, and show the error for an unreachable API. Files are
 * written to, or read from, the local folders that CloudStandIns returns for each drive. The
 * helpers read RecyclerView rows through BookScreens.rows, and startedOf takes the next started
 * activity and checks its class.
 */
package com.quasavo.sacontacts.cloudstorage;

import static com.quasavo.sacontacts.ui.BookScreens.back;
import static com.quasavo.sacontacts.ui.BookScreens.clickRow;
import static com.quasavo.sacontacts.ui.BookScreens.confirm;
import static com.quasavo.sacontacts.ui.BookScreens.dialog;
import static com.quasavo.sacontacts.ui.BookScreens.enterText;
import static com.quasavo.sacontacts.ui.BookScreens.newBook;
import static com.quasavo.sacontacts.ui.BookScreens.next;
import static com.quasavo.sacontacts.ui.BookScreens.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.MainActivity;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.host.CloudStandIns;
import com.quasavo.sacontacts.ui.BookScreens;
import com.quasavo.sacontacts.ui.contactexport.ExportMainActivity;
import com.quasavo.sacontacts.ui.contactexport.ExportMainViewModel;
import com.quasavo.sacontacts.ui.contactexport.SelectCloudFolderActivity;
import com.quasavo.sacontacts.ui.contactexport.SelectCloudFolderViewModel;
import com.quasavo.sacontacts.ui.contactimport.ImportContainerActivity;
import com.quasavo.sacontacts.ui.contactimport.ImportFromCloudActivity;
import com.quasavo.sacontacts.ui.contactimport.ImportMainActivity;
import com.quasavo.sacontacts.ui.contactimport.ImportSuccessActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Link, browse, import from and export to Dropbox, Box and Google Drive (stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class CloudDrivesTest {
    /**
     * Two vCard 3.0 entries joined with CRLF. The trailing empty string makes the text end with a
     * CRLF after the last END:VCARD. The import test expects exactly these two contacts to be
     * stored.
     */
    private static final String VCF = String.join("\r\n",
            "BEGIN:VCARD", "VERSION:3.0", "N:Walker;Anna;;;", "FN:Anna Walker", "TEL;TYPE=CELL:555 0101", "END:VCARD",
            "BEGIN:VCARD", "VERSION:3.0", "N:Brooks;Dan;;;", "FN:Dan Brooks", "TEL;TYPE=HOME:555 0102", "END:VCARD", "");

    private SAContactsApplication app;

    @Before
    public void setUp() {
        app = (SAContactsApplication) RuntimeEnvironment.getApplication();
        app.appInit();
        // Runs after appInit, so the application is initialised before the drive helpers are
        // replaced.
        CloudStandIns.install();
    }

    @After
    public void tearDown() {
        // Pairs with the install in setUp, so the installed state is removed after every test,
        // including one that fails.
        CloudStandIns.uninstall();
    }

    @Test
    public void settingsLinkEachDriveAndUnlinkIt() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so the bottom navigation
        // view exists for the next line.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = main.get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        // The settings rows appear only after the tab switch has been processed, so the list is
        // looked up only once it exists.
        Wait.until("the settings rows", () -> activity.findViewById(R.id.recycler_view) != null);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // detail returns the second text of the row whose first text is the title. Before any
        // linking, the Dropbox row reads "Not linked".
        assertEquals("Not linked", detail(list, "Dropbox"));

        // Each link needs a row tap and a confirmation. Dropbox also needs a sign-in step driven
        // through the activity controller.
        clickRow(list, "Dropbox");
        confirm(activity);
        CloudStandIns.signInToDropbox(main);
        Wait.until("the Dropbox account", () -> CloudStandIns.DROPBOX_ACCOUNT.equals(detail(list, "Dropbox")));

        // Box is linked by the confirmation alone; no sign-in call is made for it.
        clickRow(list, "Box");
        confirm(activity);
        Wait.until("the Box account", () -> CloudStandIns.BOX_ACCOUNT.equals(detail(list, "Box")));

        clickRow(list, "Google Drive");
        confirm(activity);
        // Google Drive needs its account chooser answered on the activity before the row shows the
        // account.
        CloudStandIns.chooseGoogleAccount(activity);
        Wait.until("the Google account", () -> CloudStandIns.GOOGLE_ACCOUNT.equals(detail(list, "Google Drive")));

        // Tapping a linked row and confirming unlinks it. The next checks show that the helper
        // also reports Dropbox unlinked, and that Box keeps its account.
        clickRow(list, "Dropbox");
        confirm(activity);
        Wait.until("Dropbox unlinked", () -> "Not linked".equals(detail(list, "Dropbox")));
        assertFalse(new CloudDropboxHelper(activity).isLinked());
        assertEquals(CloudStandIns.BOX_ACCOUNT, detail(list, "Box"));
    }

    @Test
    public void aDriveFolderListsOnlyContactFilesAndItsVcfGoesIntoABook() throws Exception {
        // Builds Contacts with a subfolder Old, a vCard file and a text file, so the listing can
        // be checked to hold folders and .vcf files but not notes.txt.
        File folder = new File(CloudStandIns.dropboxFolder(), "Contacts");
        new File(folder, "Old").mkdirs();
        Files.write(new File(folder, "people.vcf").toPath(), VCF.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "notes.txt").toPath(), "not contacts".getBytes(StandardCharsets.UTF_8));
        CloudStandIns.linkDropbox(app);
        SACSourceContainer family = newBook("Family");

        ActivityController<ImportMainActivity> main = Robolectric.buildActivity(ImportMainActivity.class,
                ImportMainActivity.createIntent(app, family)).setup();
        clickRow(main.get().findViewById(R.id.recyclerView), "Dropbox");
        ActivityController<ImportFromCloudActivity> cloud = next(main.get(), ImportFromCloudActivity.class);
        RecyclerView files = cloud.get().findViewById(R.id.recycler_view);
        Wait.until("the drive's root", () -> firstTexts(files).contains("Contacts"));
        clickRow(files, "Contacts");
        Wait.until("the folder", () -> firstTexts(files).contains("people.vcf"));
        // The listing starts with ".." for the parent, then the folder, then the vCard file.
        // notes.txt is left out.
        assertEquals(Arrays.asList("..", "Old", "people.vcf"), firstTexts(files));
        // The path label is expected to read /Apps/ExcelContacts/ followed by the opened folder,
        // with a trailing slash.
        assertEquals("/Apps/ExcelContacts/Contacts/", ((TextView) cloud.get().findViewById(R.id.text_path)).getText().toString());

        clickRow(files, "people.vcf");
        // Tapping the file downloads it, and the cloud screen finishes once the download is done.
        Wait.until("the download", () -> cloud.get().isFinishing());
        // back delivers the cloud screen's result to the import screen, which then starts the
        // preview, ImportContainerActivity.
        back(cloud, main.get());
        Intent container = startedOf(main.get(), ImportContainerActivity.class);
        ImportContainerActivity review = Robolectric.buildActivity(ImportContainerActivity.class, container).setup().get();
        shadowOf(review).clickMenuItem(R.id.action_import);
        confirm(review);
        startedOf(review, ImportSuccessActivity.class);

        // The book is reloaded from the contact manager by identifier, so the counts come from
        // stored data and not from the family object built before the import.
        SACSourceContainer stored = Globals.contactManager().loadSourceContainer(family.source().identifier());
        assertEquals(2, stored.getContactsCount());
        // containsAll leaves the stored order of the two contacts unchecked.
        assertTrue(Arrays.asList(stored.getContactByIndex(0).fullName(), stored.getContactByIndex(1).fullName())
                .containsAll(Arrays.asList("Anna Walker", "Dan Brooks")));
    }

    @Test
    public void importFromADriveStartsInTheFolderLastExportedTo() throws Exception {
        File folder = new File(CloudStandIns.dropboxFolder(), "Backups");
        folder.mkdirs();
        Files.write(new File(folder, "people.vcf").toPath(), VCF.getBytes(StandardCharsets.UTF_8));
        CloudStandIns.linkDropbox(app);
        // The saved folder has no trailing slash. The import screen must open there directly:
        // people.vcf shows up without any row being tapped.
        Prefs.setDropboxDefaultFolder(app, "/Backups");

        ActivityController<ImportFromCloudActivity> cloud = Robolectric.buildActivity(ImportFromCloudActivity.class,
                ImportFromCloudActivity.createIntent(app, CloudStorageHelper.CLOUD_DROPBOX)).setup();
        RecyclerView files = cloud.get().findViewById(R.id.recycler_view);
        Wait.until("the default folder", () -> firstTexts(files).contains("people.vcf"));
    }

    @Test
    public void anExportGoesIntoAFolderCreatedInThePickerOnEachDrive() throws Exception {
        CloudStandIns.linkDropbox(app);
        SACContact anna = BookScreens.contact("Anna", "Walker", new String[]{"555 0101"}, null);
        SACSourceContainer friends = newBook("Friends", anna);
        ActivityController<ExportMainActivity> export = Robolectric.buildActivity(ExportMainActivity.class,
                ExportMainActivity.createIntent(app, friends)).setup();
        ExportMainActivity activity = export.get();
        RecyclerView rows = activity.findViewById(R.id.recyclerView);
        // Picker child index target selects a drive, and drives[target - 1] is the local folder
        // where that drive's upload is expected. This array's order must therefore match the
        // picker's children from index 1 to 3.
        File[] drives = {CloudStandIns.dropboxFolder(), CloudStandIns.boxFolder(), CloudStandIns.googleDriveFolder()};
        for (int target = 1; target <= 3; target++) {
            clickRow(rows, "Export To");
            ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.picker_container)).getChildAt(target).performClick();
            // Runs the work posted by the picker click, so the new target is applied before the
            // Folder row is tapped.
            shadowOf(Looper.getMainLooper()).idle();

            clickRow(rows, "Folder");
            ActivityController<SelectCloudFolderActivity> picker = next(activity, SelectCloudFolderActivity.class);
            // Only the third target needs an account chosen in the folder picker.
            if (target == 3) {
                CloudStandIns.chooseGoogleAccount(picker.get());
            }
            SelectCloudFolderViewModel folders = new ViewModelProvider(picker.get()).get(SelectCloudFolderViewModel.class);
            // Waits until the folder list has loaded and no load is running, so adding a folder
            // does not race the first listing.
            Wait.until("the drive's folders", () -> folders.getFolderList().getValue() != null
                    && !Boolean.TRUE.equals(folders.getIsProcessing().getValue()));
            shadowOf(picker.get()).clickMenuItem(R.id.action_add);
            // Types the name into the dialog tagged "create_folder". The path label ending in
            // "Backups/" shows that the picker moved into the new folder.
            enterText(picker.get(), "create_folder", "Backups");
            TextView path = picker.get().findViewById(R.id.text_path);
            Wait.until("the new folder", () -> path.getText().toString().endsWith("Backups/"));
            picker.get().findViewById(R.id.btn_export_here).performClick();
            // Returns the picker's result to the export screen, which then uses the chosen folder
            // for the upload.
            back(picker, activity);

            shadowOf(activity).clickMenuItem(R.id.action_export);
            // The upload is named after the book title with .xls, e.g. Backups/Friends.xls in the
            // selected drive's folder.
            File uploaded = new File(drives[target - 1], "Backups/Friends.xls");
            Wait.until("the upload to " + uploaded, uploaded::isFile);
            Wait.until("the upload message", () -> activity.getSupportFragmentManager().findFragmentByTag("simple_ok_dialog") != null);
            File exported = new File(new ViewModelProvider(activity).get(ExportMainViewModel.class).getExportedFilePath().getValue());
            // The bytes of the uploaded file must equal those of the local exported file.
            assertArrayEquals(Files.readAllBytes(exported.toPath()), Files.readAllBytes(uploaded.toPath()));
            ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("simple_ok_dialog")).dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anUnreachableDriveShowsTheError() throws Exception {
        CloudStandIns.linkDropbox(app);
        // Port 0 gets a free port from the system. The socket closes when the try block ends, so
        // nothing listens on that port when the API URL property points there.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("dropbox.api.url", "http://localhost:" + socket.getLocalPort());
        }
        ActivityController<ImportFromCloudActivity> cloud = Robolectric.buildActivity(ImportFromCloudActivity.class,
                ImportFromCloudActivity.createIntent(app, CloudStorageHelper.CLOUD_DROPBOX)).setup();
        Dialog error = dialog(cloud.get(), "error_dialog");
        String message = ((TextView) error.findViewById(R.id.error_message)).getText().toString();
        // The message is passed as the failure text, so a failing run shows what was displayed.
        assertTrue(message, message.contains("Connection refused"));
        List<List<String>> shown = rows(cloud.get().findViewById(R.id.recycler_view));
        // After the failed listing, no rows are shown.
        assertTrue(shown.toString(), shown.isEmpty());
    }

    /**
     * Empty rows add "" so each index still matches a row position.
     */
    private static List<String> firstTexts(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (List<String> row : rows(list)) {
            out.add(row.isEmpty() ? "" : row.get(0));
        }
        return out;
    }

    /**
     * Returns null when no row with at least two texts has this title. The waits above keep
     * polling until one appears.
     */
    private static String detail(RecyclerView list, String title) {
        for (List<String> row : rows(list)) {
            if (row.size() > 1 && row.get(0).equals(title)) {
                return row.get(1);
            }
        }
        return null;
    }

    /**
     * Waits for any started activity, then removes it from the queue and asserts its class. An
     * activity of another class fails the test instead of being skipped.
     */
    private static Intent startedOf(Activity activity, Class<?> type) {
        Wait.until(type.getSimpleName(), () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
