/*
 * Robolectric tests that open ExportMainActivity for a stored three-contact local book, change
 * export options by tapping rows of its settings list, tap Export, and read the shared file back
 * with Apache POI, a zip stream or plain text. setUp initializes the app, writes a small file used
 * as John's photo, stores the book, loads it back and launches the screen with the activity's own
 * view model. The row helpers find a row by item id through the view model's section list, lay out
 * the RecyclerView so that row's view holder exists, and idle the main looper after each tap so
 * updates arrive before the assertions. export() checks the chooser intent and copies the file
 * from its FileProvider URI.
 */
package com.quasavo.sacontacts.ui.contactexport;

import static com.quasavo.sacontacts.ui.BookScreens.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.AppArrays;
import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.csdk.SACBirthday;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACLabel;
import com.quasavo.sacontacts.csdk.SACLabeledPostalAddress;
import com.quasavo.sacontacts.csdk.SACLabeledString;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SettingItem;
import com.quasavo.sacontacts.ui.BookScreens;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A book exported from ExportMainActivity to xls, xlsx, zip and vcf, each file read back independently. */
@RunWith(RobolectricTestRunner.class)
public class ExportMainTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so the copies of
     * exported files do not pile up.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The book as loaded back from the contact manager, not the container built in setUp; this is
     * what the export screen receives.
     */
    private SACSourceContainer book;
    private ActivityController<ExportMainActivity> controller;
    private ExportMainActivity activity;
    /**
     * Read from the activity as owner, so it is the same instance whose section list and filename
     * the screen uses.
     */
    private ExportMainViewModel viewModel;

    @Before
    public void setUp() throws Exception {
        SAContactsApplication app = (SAContactsApplication) RuntimeEnvironment.getApplication();
        app.appInit();
        // each test here has its own cache dir
        BookScreens.forgetFileProviderRoots();
        // John's image path points at this file, so the photo options have an image to export.
        File photo = new File(app.getCacheDir(), "john.jpg");
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});

        SACContact john = contact("John", "Smith", "+1 555 0100");
        // John gets a mobile and a home phone, a work email, a home address and a birthday, to
        // fill the labeled columns. Anna adds a home email, and Dan has only the number passed to
        // contact().
        john.setPhoneNumbers(new SACLabeledString[] {
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.PhoneNumber, "mobile"), "+1 555 0100"),
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.PhoneNumber, "home"), "555 0101")});
        john.setEmailAddresses(new SACLabeledString[] {
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.EmailAddress, "work"), "john@example.com")});
        john.setPostalAddresses(new SACLabeledPostalAddress[] {
                new SACLabeledPostalAddress(new SACLabel(SACContants.SACLabelType.PostalAddress, "home"),
                        "1 Main St", "Springfield", "IL", "62701")});
        john.setBirthday(new SACBirthday(1985, 3, 7));
        john.setHasImage(true);
        john.setImageFilePath(photo.getAbsolutePath());
        SACContact anna = contact("Anna", "Walker", "555 0200");
        anna.setEmailAddresses(new SACLabeledString[] {
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.EmailAddress, "home"), "anna@example.com")});

        // a local book, stored and loaded back as the Home tab and the book's screen do
        SACSourceContainer created = new SACSourceContainer();
        created.source().setTitle("Friends");
        created.addContacts(new SACContact[] {john, anna, contact("Dan", "Brooks", "555 0300")});
        // The add call has to return 0 before the book is read back by its source identifier.
        assertEquals(0, Globals.contactManager().addSourceContainer(created));
        book = Globals.contactManager().loadSourceContainer(created.source().identifier());
        assertEquals(3, book.getContactsCount());

        // setup() takes the activity through create, start and resume, so its list and menu are
        // ready.
        controller = Robolectric.buildActivity(ExportMainActivity.class, ExportMainActivity.createIntent(app, book)).setup();
        activity = controller.get();
        viewModel = new ViewModelProvider(activity).get(ExportMainViewModel.class);
    }

    @Test
    public void exportsEachKindOfFileAndHandsItOn() throws Exception {
        // default: .xls with simple headers
        assertEquals("Excel .xls (simple headers)", detailOf(ExportMainViewModel.MAINITEM_EXPORT_FILE_TYPE));
        try (Workbook xls = WorkbookFactory.create(export("Friends.xls"))) {
            List<String> headers = headers(xls.getSheetAt(0));
            assertTrue(headers.contains("Phone numbers"));
            assertFalse(headers.contains("Mobile"));
            // With simple headers the label is written into the cell text, and a second value of
            // the same kind goes to a column with " 2" appended.
            assertEquals("Mobile: +1 555 0100", cell(xls.getSheetAt(0), "John", headers.indexOf("Phone numbers")));
            assertEquals("Home: 555 0101", cell(xls.getSheetAt(0), "John", headers.indexOf("Phone numbers 2")));
            // Four rows: one header row and one row for each of the three contacts.
            assertEquals(4, xls.getSheetAt(0).getPhysicalNumberOfRows());
        }

        // Choice 1 in the file-type picker switches to .xlsx, where each label gets its own column
        // and the cells hold bare values.
        pick(ExportMainViewModel.MAINITEM_EXPORT_FILE_TYPE, 1);
        assertEquals("Excel .xlsx (labeled headers)", detailOf(ExportMainViewModel.MAINITEM_EXPORT_FILE_TYPE));
        try (Workbook xlsx = WorkbookFactory.create(export("Friends.xlsx"))) {
            Sheet sheet = xlsx.getSheetAt(0);
            List<String> headers = headers(sheet);
            assertEquals(4, sheet.getPhysicalNumberOfRows());
            assertEquals("+1 555 0100", cell(sheet, "John", headers.indexOf("Mobile")));
            assertEquals("555 0101", cell(sheet, "John", headers.indexOf("Home phone")));
            assertEquals("john@example.com", cell(sheet, "John", headers.indexOf("Work email address")));
            assertEquals("anna@example.com", cell(sheet, "Anna", headers.indexOf("Home email address")));
            assertEquals("1 Main St", cell(sheet, "John", headers.indexOf("Home street")));
            assertEquals("1985-03-07", cell(sheet, "John", headers.indexOf("Birthday (yyyy-MM-dd)")));
            // The only number Dan has is filed under Mobile.
            assertEquals("555 0300", cell(sheet, "Dan", headers.indexOf("Mobile")));
        }

        // With photos on, the export becomes a zip holding the workbook and an images folder; only
        // John has a photo, so there are exactly two entries.
        toggle(ExportMainViewModel.MAINITEM_PHOTOS_IN_EXCEL);
        File zip = export("Friends.zip");
        List<String> names = new ArrayList<>();
        File inner = folder.newFile("inner.xlsx");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
                if (e.getName().equals("Friends.xlsx")) {
                    // Only the workbook entry's bytes are saved, so POI can open it as an ordinary
                    // file.
                    Files.write(inner.toPath(), in.readAllBytes());
                }
            }
        }
        assertTrue(names.toString(), names.contains("Friends.xlsx") && names.contains("images/1.jpg"));
        assertEquals(2, names.size());
        try (Workbook wb = WorkbookFactory.create(inner)) {
            assertEquals(4, wb.getSheetAt(0).getPhysicalNumberOfRows());
        }

        pick(ExportMainViewModel.MAINITEM_EXPORT_FILE_TYPE, 2);
        String vcf = new String(Files.readAllBytes(export("Friends.vcf").toPath()), StandardCharsets.UTF_8);
        // Splitting with limit -1 keeps trailing parts, so the part count minus one is the number
        // of "BEGIN:VCARD" markers: three cards.
        assertEquals(3, vcf.split("BEGIN:VCARD", -1).length - 1);
        assertTrue(vcf.contains("FN:John Smith") && vcf.contains("FN:Anna Walker") && vcf.contains("FN:Dan Brooks"));
        assertTrue(vcf.contains("+1 555 0100") && vcf.contains("john@example.com") && vcf.contains("BDAY:1985-03-07"));
        assertTrue(vcf.contains("1 Main St") && vcf.contains("PHOTO;"));
    }

    @Test
    public void timestampLanguageAndDateFormatReachTheFile() throws Exception {
        // Turning on the timestamp adds the format row to the list, and row() returns null while a
        // row is absent.
        toggle(ExportMainViewModel.MAINITEM_APPEND_TIMESTAMP);
        assertNotNull("the timestamp format row appears", row(ExportMainViewModel.MAINITEM_TIMESTAMP_FORMAT));
        pick(ExportMainViewModel.MAINITEM_EXPORT_FILE_TYPE, 1);
        pick(ExportMainViewModel.MAINITEM_SELECT_LANGUAGE, AppArrays.getLanguageIndexFromCode("de"));
        pick(ExportMainViewModel.MAINITEM_DATE_FORMAT, 2); // dd/MM/yyyy

        // Format 0 is applied to today's date with Locale.US to predict the file name suffix.
        String day = new SimpleDateFormat(AppArrays.getTimestampFormat(activity, 0), Locale.US).format(new Date());
        try (Workbook wb = WorkbookFactory.create(export("Friends-" + day + ".xlsx"))) {
            List<String> headers = headers(wb.getSheetAt(0));
            // The German header of the second column, index 1, is checked.
            assertEquals("Vorname", headers.get(1));
            assertTrue(headers.contains("Mobil"));
            // The date format chosen as index 2 renders John's birthday day first.
            assertTrue(rowOf(wb.getSheetAt(0), "John").contains("07/03/1985"));
        }
    }

    @Test
    public void emptyFileNameIsRefusedAndAFailedExportCanBeRetried() throws Exception {
        click(ExportMainViewModel.MAINITEM_EXPORT_FILE_NAME);
        DialogFragment nameDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("change_filename");
        EditText edit = nameDialog.getDialog().findViewById(R.id.edit_text);
        // Text of only spaces must be refused: the dialog stays open, a toast asks for a name, and
        // the view model keeps "Friends".
        edit.setText("  ");
        nameDialog.getDialog().findViewById(R.id.btn_positive).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(nameDialog.getDialog().isShowing());
        assertEquals(activity.getString(R.string.msg_enter_filename), ShadowToast.getTextOfLatestToast());
        assertEquals("Friends", viewModel.getFilename());

        // a name the dialog takes but no file can have: the export fails with the app's message
        edit.setText("no/such/folder");
        nameDialog.getDialog().findViewById(R.id.btn_positive).performClick();
        // The name row's detail changes after the dialog accepts the name, so it is polled before
        // Export is tapped.
        Wait.until("the name row", () -> "no/such/folder".equals(detailOf(ExportMainViewModel.MAINITEM_EXPORT_FILE_NAME)));
        shadowOf(activity).clickMenuItem(R.id.action_export);
        Wait.until("the error dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("error_dialog") != null);
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error_dialog");
        assertEquals(activity.getString(R.string.error_message_generic_fail),
                ((TextView) error.getDialog().findViewById(R.id.error_message)).getText().toString());
        // Boolean.TRUE.equals also treats a null LiveData value as not processing.
        Wait.until("the processing dialog to close", () -> !Boolean.TRUE.equals(viewModel.getIsProcessing().getValue()));
        // A failed export must not start the chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
        error.getDialog().findViewById(R.id.btn_ok).performClick();

        // Setting the name through the view model skips the dialog. A plain name then exports
        // normally, showing the earlier failure left the screen usable.
        viewModel.changeFilename("Team");
        assertTrue(export("Team.xls").length() > 0);
    }

    /** Taps Export, then reads the file the chooser hands to another app through the FileProvider. */
    private File export(String expectedName) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_export);
        // peek leaves the intent in place for getNextStartedActivity to take, so the next export
        // waits for its own chooser.
        Wait.until("the export to " + expectedName, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quasavo.sacontacts.fileprovider", uri.getAuthority());
        assertEquals(expectedName, uri.getLastPathSegment());
        // the screen tells where the file went
        File written = new File(Globals.getCacheRootPath() + "/export_tmp", expectedName);
        assertEquals(written.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        File copy = new File(folder.newFolder(), expectedName);
        // Reading through the content resolver checks that the FileProvider maps the URI back to
        // the written file.
        try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            in.transferTo(out);
        }
        assertTrue(copy.length() > 0);
        return copy;
    }

    private int position(int itemId) {
        // Linear scan of the view model's rows for the item id; -1 if none matches.
        List<SettingItem> items = viewModel.getSectionList().getValue();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).mItemId == itemId) {
                return i;
            }
        }
        return -1;
    }

    private View row(int itemId) {
        int position = position(itemId);
        if (position < 0) {
            return null;
        }
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Scrolling, idling the looper, then measuring at 1080×4000 and laying out binds a view
        // holder for that position.
        list.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String detailOf(int itemId) {
        // A missing id gives position -1, and get(-1) then throws.
        return viewModel.getSectionList().getValue().get(position(itemId)).mDetail;
    }

    private void click(int itemId) {
        row(itemId).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void toggle(int itemId) {
        ((Switch) row(itemId).findViewById(R.id.switch_view)).toggle();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens a row's picker and taps one of its choices. */
    private void pick(int itemId, int choice) {
        click(itemId);
        // The picker opened by the row is the latest dialog, and its choices are children of
        // picker_container in index order.
        Dialog picker = ShadowDialog.getLatestDialog();
        LinearLayout choices = picker.findViewById(R.id.picker_container);
        choices.getChildAt(choice).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static List<String> headers(Sheet sheet) {
        return rowOf(sheet.getRow(0));
    }

    private static List<String> rowOf(Row row) {
        List<String> texts = new ArrayList<>();
        DataFormatter format = new DataFormatter();
        // getLastCellNum is one past the last cell index. Missing cells become "" so that list
        // indexes match the header columns.
        for (int i = 0; i < row.getLastCellNum(); i++) {
            // DataFormatter gives the text as a cell displays it, so numbers and dates compare as
            // strings.
            texts.add(row.getCell(i) == null ? "" : format.formatCellValue(row.getCell(i)));
        }
        return texts;
    }

    private static List<String> rowOf(Sheet sheet, String firstName) {
        // Starts at row 1 to skip the headers and returns the first row with a cell exactly equal
        // to the first name.
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            List<String> texts = rowOf(sheet.getRow(r));
            if (texts.contains(firstName)) {
                return texts;
            }
        }
        throw new AssertionError("no row for " + firstName);
    }

    private static String cell(Sheet sheet, String firstName, int column) {
        // indexOf gives -1 when a header is missing; the assertion reports that instead of an
        // index error.
        assertTrue("no such column", column >= 0);
        return rowOf(sheet, firstName).get(column);
    }
}
