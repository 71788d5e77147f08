/*
 * Round-trip tests for file export and import. A two-contact sample with a group and a photo is
 * written to Excel, zip or vCard by the export tasks, read back by the import tasks and checked
 * field by field in assertSample. Each task is started, polled through running() with 20 ms
 * sleeps, then its result code is taken from waitTillFinish(). setUp runs the app start-up and
 * recreates an empty working folder with export and unzip subfolders, so no test sees another's
 * files. Spreadsheet headers are read back with Apache POI to check column naming by header style
 * and language.
 */
package com.quasavo.sacontacts.csdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quasavo.sacontacts.SAContactsApplication;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Export to and import from xls, xlsx, zip and vcf files through the task wrappers. */
@RunWith(RobolectricTestRunner.class)
public class NativeFilesTest {

    /**
     * This is the per-test working folder under the app cache, and photo is the small image file
     * the sample contact links to.
     */
    private File dir;
    private File photo;

    @Before
    public void setUp() throws IOException {
        ((SAContactsApplication) RuntimeEnvironment.getApplication()).appInit();
        // The folder is removed before being recreated because mkdirs returns false for folders
        // that already exist, which would fail the assertTrue calls.
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "files_test");
        deleteAll(dir);
        assertTrue(new File(dir, "export").mkdirs());
        assertTrue(new File(dir, "unzip").mkdirs());
        photo = new File(dir, "photo.jpg");
        // The photo's content is never inspected: assertSample compares only its byte length after
        // import.
        write(photo, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9});
    }

    /**
     * Deletion is depth-first, since File.delete fails on a non-empty folder. A missing file gives
     * null children and a failed delete, and both are ignored.
     */
    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }

    private static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /**
     * John fills every field assertSample checks, including a full birthday and the photo. Ming
     * has non-Latin names, a custom label with an emoji and a birthday without a year. Only John
     * joins Friends, through index 0, and every contact is marked selected before export.
     */
    private SACSourceContainer sample() {
        SACContact john = new SACContact();
        john.setFirstName("John");
        john.setLastName("Smith");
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
        john.updateContactTypeAndNameOrder();

        SACContact ming = new SACContact();
        ming.setFirstName("小明");
        ming.setLastName("王");
        ming.setPhoneNumbers(new SACLabeledString[] {
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.PhoneNumber, "Car phone 🚗"), "13800000000")});
        ming.setBirthday(new SACBirthday(12, 31));
        ming.updateContactTypeAndNameOrder();

        SACSourceContainer c = new SACSourceContainer();
        c.addContacts(new SACContact[] {john, ming});
        SACContactGroup friends = new SACContactGroup("Friends");
        c.addGroup(friends);
        c.addGroupMember(friends.index(), 0);
        c.setAllContactsSelected(true);
        return c;
    }

    /**
     * The first date formatter must be year-month-day, which the header "Birthday (yyyy-MM-dd)"
     * checked later relies on.
     */
    private static SACDateFormatter isoDates() {
        SACDateFormatter f = SACLanguageHelper.getDateFormatters()[0];
        assertEquals("yyyy-MM-dd", f.ymdFormatter());
        return f;
    }

    /**
     * Header style 1 gives one column per label and 0 gives generic numbered columns, as the tests
     * below show. With photos the result is a zip. Returns the path the task reports.
     */
    private String exportExcel(int headerStyle, boolean photos, String language) {
        SACExportToExcelTask task = new SACExportToExcelTask(new File(dir, "export").getAbsolutePath(), "contacts",
                language, isoDates(), headerStyle, photos);
        // Starting only returns 0; the export runs in the background until running() turns false.
        assertEquals(0, task.exportFromContainer(sample()));
        while (task.running()) sleep();
        assertEquals(0, task.waitTillFinish());
        return task.exportedFilePath();
    }

    private String exportVcf() {
        SACExportToVCFTask task = new SACExportToVCFTask(new File(dir, "export").getAbsolutePath(), "contacts");
        assertEquals(0, task.exportFromContainer(sample()));
        while (task.running()) sleep();
        assertEquals(0, task.waitTillFinish());
        return task.exportedFilePath();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignored) {
        }
    }

    /** Imports the way ImportMainViewModel does; returns the task's result code. */
    private int importFile(File file, SACSourceContainer into) {
        // The task is chosen by extension: .vcf goes to the vCard importer, and everything else,
        // .zip included, goes to the Excel importer. Both get the unzip folder. A non-zero result
        // must come with an error object.
        String unzip = new File(dir, "unzip").getAbsolutePath();
        int ret;
        if (file.getName().endsWith(".vcf")) {
            SACImportFromVCFTask task = new SACImportFromVCFTask(file.getAbsolutePath(), unzip);
            assertEquals(0, task.importToContainer(into));
            while (task.running()) sleep();
            ret = task.waitTillFinish();
            if (ret != 0) assertNotNull(task.error());
        } else {
            SACImportFromExcelTask task = new SACImportFromExcelTask(file.getAbsolutePath(), unzip);
            assertEquals(0, task.importToContainer(into));
            while (task.running()) sleep();
            ret = task.waitTillFinish();
            if (ret != 0) assertNotNull(task.error());
        }
        return ret;
    }

    private SACSourceContainer importBack(String path) {
        File file = new File(path);
        // The source is named after the imported file. Import must succeed here; failure codes are
        // covered by invalidFilesGiveTheirReturnCodes.
        SACSourceContainer c = new SACSourceContainer(new SACContactSource(file.getName(), new File(dir, "unzip").getAbsolutePath()));
        assertEquals(0, importFile(file, c));
        return c;
    }

    /**
     * Looks contacts up by first name because the order after import is not asserted, and throws
     * when the name is absent.
     */
    private static SACContact byFirstName(SACSourceContainer c, String first) {
        for (int i = 0; i < c.getContactsCount(); i++) {
            if (c.getContactByIndex(i).firstName().equals(first)) return c.getContactByIndex(i);
        }
        throw new AssertionError("no contact " + first);
    }

    /** The sample's data, read back from an imported container. */
    private void assertSample(SACSourceContainer c, boolean withPhoto) {
        // withPhoto is false for workbooks exported without photos. The photo is compared by byte
        // length only.
        assertEquals(2, c.getContactsCount());
        SACContact john = byFirstName(c, "John");
        assertEquals("Smith", john.lastName());
        assertEquals(2, john.phoneNumbers().length);
        assertEquals("mobile", john.phoneNumbers()[0].label().label());
        assertEquals("+1 555 0100", john.phoneNumbers()[0].value());
        assertEquals("home", john.phoneNumbers()[1].label().label());
        assertEquals("work", john.emailAddresses()[0].label().label());
        assertEquals("john@example.com", john.emailAddresses()[0].value());
        SACLabeledPostalAddress address = john.postalAddresses()[0];
        assertEquals("home", address.label().label());
        assertEquals("1 Main St", address.street());
        assertEquals("Springfield", address.city());
        assertEquals(1985, john.birthday().year());
        assertEquals(3, john.birthday().month());
        assertEquals(7, john.birthday().day());
        assertEquals(withPhoto, john.hasImage());
        if (withPhoto) assertEquals(photo.length(), new File(john.imageFilePath()).length());
        assertEquals(1, c.getGroupsCount());
        // Membership survives the round trip: John is in Friends and Ming is in no group.
        assertEquals("Friends", c.getContactGroups(john.index())[0].name());

        SACContact ming = byFirstName(c, "小明");
        assertEquals("王", ming.lastName());
        assertEquals("Car phone 🚗", ming.phoneNumbers()[0].label().label());
        assertEquals("13800000000", ming.phoneNumbers()[0].value());
        // A birthday built from month and day alone comes back with yearIgnored set.
        assertTrue(ming.birthday().yearIgnored());
        assertEquals(12, ming.birthday().month());
        assertEquals(31, ming.birthday().day());
        assertEquals(0, c.getContactGroups(ming.index()).length);
    }

    /**
     * getLastCellNum is one past the last cell index, so the loop reads every cell of the first
     * sheet's first row as text.
     */
    private static List<String> headerRow(File workbook) throws Exception {
        List<String> headers = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(workbook)) {
            Row row = wb.getSheetAt(0).getRow(0);
            for (int i = 0; i < row.getLastCellNum(); i++) headers.add(row.getCell(i).getStringCellValue());
        }
        return headers;
    }

    @Test
    public void labeledHeadersWriteXlsxThatReadsBack() throws Exception {
        String path = exportExcel(1, false, "en");
        // The labeled style writes .xlsx named from the base name, with first name in column 1.
        // Known labels are localised ("Mobile"), while custom ones get their type appended ("Car
        // phone 🚗 phone").
        assertEquals(new File(dir, "export/contacts.xlsx").getAbsolutePath(), path);
        List<String> headers = headerRow(new File(path));
        assertEquals("First name", headers.get(1));
        assertTrue(headers.contains("Birthday (yyyy-MM-dd)"));
        assertTrue(headers.contains("Mobile"));
        assertTrue(headers.contains("Home phone"));
        assertTrue(headers.contains("Car phone 🚗 phone"));
        assertTrue(headers.contains("Work email address"));
        assertTrue(headers.contains("Home street"));
        assertSample(importBack(path), false);
    }

    @Test
    public void simpleHeadersWriteXlsThatReadsBack() throws Exception {
        // The simple style writes .xls with generic numbered columns and puts the localised label
        // into the cell text, as in "Mobile: +1 555 0100". Column 0 is the group name.
        String path = exportExcel(0, false, "en");
        assertEquals(new File(dir, "export/contacts.xls").getAbsolutePath(), path);
        List<String> headers = headerRow(new File(path));
        assertEquals("Group name", headers.get(0));
        assertTrue(headers.contains("Phone numbers"));
        assertTrue(headers.contains("Phone numbers 2"));
        assertTrue(headers.contains("Email addresses"));
        assertTrue(headers.contains("Addresses"));
        assertFalse(headers.contains("Mobile"));
        try (Workbook wb = WorkbookFactory.create(new File(path))) {
            Row john = wb.getSheetAt(0).getRow(1);
            assertEquals("Mobile: +1 555 0100", john.getCell(headers.indexOf("Phone numbers")).getStringCellValue());
        }
        assertSample(importBack(path), false);
    }

    @Test
    public void headersFollowTheChosenLanguage() throws Exception {
        // A German export localises headers. The helper also maps zh-TW to zh-Hant and lists 10
        // preferred languages.
        List<String> headers = headerRow(new File(exportExcel(1, false, "de")));
        assertEquals("Vorname", headers.get(1));
        assertTrue(headers.contains("Mobil"));
        assertEquals("Telefonnummern", SACLanguageHelper.localizedColumnHeader("phonenumber", "de"));
        assertEquals("zh-Hant", SACLanguageHelper.preferedLanguageCode("zh-TW"));
        assertEquals(10, SACLanguageHelper.getPreferedLanguages().length);
        assertEquals("Mobile", new SACLabel(SACContants.SACLabelType.PhoneNumber, "mobile").localizedLabel("en"));
    }

    @Test
    public void photosInExcelGiveAZipThatReadsBack() throws Exception {
        // With photos, the workbook and images/1.jpg are packed into contacts.zip, and importing
        // the zip restores John's photo.
        String path = exportExcel(1, true, "en");
        assertEquals(new File(dir, "export/contacts.zip").getAbsolutePath(), path);
        try (ZipFile zip = new ZipFile(path)) {
            assertNotNull(zip.getEntry("contacts.xlsx"));
            assertNotNull(zip.getEntry("images/1.jpg"));
        }
        assertSample(importBack(path), true);
    }

    @Test
    public void vcfReadsBack() {
        // vCard keeps the photo, so the sample is checked with it.
        String path = exportVcf();
        assertEquals(new File(dir, "export/contacts.vcf").getAbsolutePath(), path);
        assertSample(importBack(path), true);
    }

    @Test
    public void vcard21WithQuotedPrintableIsRead() throws IOException {
        // This is a version 2.1 card whose name is quoted-printable and split by a soft line break
        // (a trailing "="), with a TEL line carrying type flags instead of a label. The test
        // expects the name decoded and CELL read as the label mobile.
        File f = new File(dir, "old.vcf");
        write(f, ("BEGIN:VCARD\r\nVERSION:2.1\r\nN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E7=8E=8B;=E5=B0=8F=\r\n=E6=98=8E;;;\r\n"
                + "TEL;CELL;PREF:123\r\nEND:VCARD\r\n").getBytes("UTF-8"));
        SACSourceContainer c = new SACSourceContainer(new SACContactSource(f.getName(), dir.getAbsolutePath()));
        assertEquals(0, importFile(f, c));
        assertEquals("小明", c.getContactByIndex(0).firstName());
        assertEquals("mobile", c.getContactByIndex(0).phoneNumbers()[0].label().label());
    }

    @Test
    public void invalidFilesGiveTheirReturnCodes() throws IOException {
        // The invalid inputs are plain text saved under .vcf, .xlsx and .zip, plus a valid zip
        // holding no workbook; each gives its own result code.
        File vcf = new File(dir, "bad.vcf");
        write(vcf, "hello".getBytes("UTF-8"));
        File xlsx = new File(dir, "bad.xlsx");
        write(xlsx, "hello".getBytes("UTF-8"));
        File zip = new File(dir, "bad.zip");
        write(zip, "hello".getBytes("UTF-8"));
        File noExcel = new File(dir, "noexcel.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(noExcel))) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("x".getBytes("UTF-8"));
            out.closeEntry();
        }
        assertEquals(SANativeForCSDK.SACRetCode_InvalidVCF_Fail, importFile(vcf, new SACSourceContainer()));
        assertEquals(SANativeForCSDK.SACRetCode_InvalidExcel_Fail, importFile(xlsx, new SACSourceContainer()));
        assertEquals(SANativeForCSDK.SACRetCode_Unzip_Fail, importFile(zip, new SACSourceContainer()));
        assertEquals(SANativeForCSDK.SACRetCode_NoExcelFileInZip_Fail, importFile(noExcel, new SACSourceContainer()));
    }
}
