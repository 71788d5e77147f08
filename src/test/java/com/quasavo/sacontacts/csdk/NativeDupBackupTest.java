/*
 * Robolectric tests that drive the native contacts library through its Java wrappers: duplicate
 * detection by name, phone and email, merging of duplicates, storage and time arithmetic of backup
 * schedules, and storage of backup logs. Each test builds contacts with contact() and groups them
 * with container(). It then either queries the container in memory or stores rows through the
 * manager from startLibrary, which runs before each test. Schedule helpers take times in seconds
 * since the epoch, and assertions turn Dates into seconds by dividing milliseconds by 1000.
 */
package com.quasavo.sacontacts.csdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quasavo.sacontacts.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/** Rules of the native duplicate analysis, merge, backup schedules and logs. */
@RunWith(RobolectricTestRunner.class)
public class NativeDupBackupTest {
    /**
     * Used only by the database-backed schedule and log tests; the duplicate and merge tests work
     * on in-memory containers.
     */
    private SACContactManager manager;

    @Before
    public void startLibrary() {
        // the app's own start: loads the library and opens the database
        manager = Globals.contactManager();
    }

    /**
     * Builds a contact with at most one mobile phone and one home email; a null argument skips
     * that setter entirely.
     */
    private static SACContact contact(String first, String last, String phone, String email) {
        SACContact c = new SACContact();
        c.setFirstName(first);
        c.setLastName(last);
        if (phone != null) {
            c.setPhoneNumbers(new SACLabeledString[]{
                    new SACLabeledString(new SACLabel(SACContants.SACLabelType.PhoneNumber, "mobile"), phone)});
        }
        if (email != null) {
            c.setEmailAddresses(new SACLabeledString[]{
                    new SACLabeledString(new SACLabel(SACContants.SACLabelType.EmailAddress, "home"), email)});
        }
        return c;
    }

    /**
     * Adds contacts in argument order; the assertions on set members and merged values rely on
     * that order.
     */
    private static SACSourceContainer container(SACContact... contacts) {
        SACSourceContainer container = new SACSourceContainer();
        for (SACContact c : contacts) container.addContact(c);
        return container;
    }

    private static String[] fullNames(SACContact[] contacts) {
        String[] names = new String[contacts.length];
        for (int i = 0; i < contacts.length; i++) names[i] = contacts[i].fullName();
        return names;
    }

    /**
     * Current time in whole seconds, the unit schedule() takes; for example 12,345 ms becomes 12
     * s.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * The tests read unit 0 as days, 1 as weeks and 2 as calendar months, as their expected times
     * show.
     */
    private static SACBackupSchedule schedule(long startAtSeconds, int interval, int unit) {
        SACBackupSchedule s = new SACBackupSchedule("source");
        s.setStartAt(new Date(startAtSeconds * 1000L));
        s.setNextInterval(interval);
        s.setNextIntervalUnit(unit);
        return s;
    }

    @Test
    public void duplicateNamesIgnoreCaseAndSpaces() {
        // The first two match once case and outer spaces are ignored. The count 2 is the number of
        // contacts in duplicate sets, the single title keeps the first member's spelling, and set
        // 0 holds both.
        SACSourceContainer c = container(contact("John", "Smith", null, null),
                contact(" john", "SMITH ", null, null), contact("Jane", "Doe", null, null));
        assertEquals(2, c.getDupContactsCount(SACContants.SACSourceDuplicatesType_FullName));
        String[] titles = c.getDupContactTitles(SACContants.SACSourceDuplicatesType_FullName, "");
        assertArrayEquals(new String[]{"John Smith"}, titles);
        assertEquals(2, c.getDupContactContacts(0).length);
    }

    @Test
    public void duplicatePhonesCompareDigits() {
        // The first two numbers have the same digits once the plus sign, brackets, spaces and
        // dashes are dropped. They form one set, titled with the first number as written; "555
        // 000" stands alone.
        SACSourceContainer c = container(contact("A", "One", "+1 (555) 123-4567", null),
                contact("B", "Two", "15551234567", null), contact("C", "Three", "555 000", null));
        assertEquals(2, c.getDupContactsCount(SACContants.SACSourceDuplicatesType_Phonenumber));
        assertArrayEquals(new String[]{"+1 (555) 123-4567"},
                c.getDupContactTitles(SACContants.SACSourceDuplicatesType_Phonenumber, ""));
        assertArrayEquals(new String[]{"A One", "B Two"}, fullNames(c.getDupContactContacts(0)));
    }

    @Test
    public void duplicateEmailsIgnoreCase() {
        // The first two addresses differ only in letter case and a leading space, so they form one
        // set.
        SACSourceContainer c = container(contact("A", "One", null, "Ann@Mail.com"),
                contact("B", "Two", null, " ann@mail.com"), contact("C", "Three", null, "other@mail.com"));
        assertEquals(2, c.getDupContactsCount(SACContants.SACSourceDuplicatesType_Emailaddress));
        assertEquals(1, c.getDupContactTitles(SACContants.SACSourceDuplicatesType_Emailaddress, "").length);
    }

    @Test
    public void searchTextFiltersSetsAndKeepsTheirMembers() {
        // There are two sets of two. The search text matches titles without regard to case, and
        // after filtering, set index 0 is the remaining Jane Doe set, so member lookups follow the
        // last title query.
        SACSourceContainer c = container(contact("John", "Smith", null, null), contact("Jane", "Doe", null, null),
                contact("John", "Smith", null, null), contact("Jane", "Doe", null, null));
        assertEquals(2, c.getDupContactTitles(SACContants.SACSourceDuplicatesType_FullName, "").length);
        assertArrayEquals(new String[]{"Jane Doe"},
                c.getDupContactTitles(SACContants.SACSourceDuplicatesType_FullName, "JANE"));
        assertArrayEquals(new String[]{"Jane Doe", "Jane Doe"}, fullNames(c.getDupContactContacts(0)));
    }

    @Test
    public void mergeUsesChosenValuesSelectedItemsAndGroups() {
        // Both have the same name. The nicknames differ, so both are offered; the single
        // organisation is kept; phones 111 and 222 both appear; the emails, equal apart from case,
        // collapse to one.
        SACContact a = contact("John", "Smith", "111", "j@mail.com");
        a.setNickName("Jo");
        SACContact b = contact("John", "Smith", "222", "J@mail.com");
        b.setNickName("Johnny");
        b.setOrganizationName("Acme");
        SACSourceContainer c = container(a, b);
        SACContactGroup friends = new SACContactGroup("Friends");
        SACContactGroup work = new SACContactGroup("Work");
        c.addGroup(friends);
        c.addGroup(work);
        c.addGroupMember(friends.index(), a.index());
        c.addGroupMember(work.index(), b.index());

        // The groups given to the merge are those of either contact, here Friends from a and Work
        // from b.
        ArrayList<SACContact> contacts = new ArrayList<>(Arrays.asList(a, b));
        ArrayList<SACContactGroup> groups = new ArrayList<>(Arrays.asList(c.getContactsGroups(contacts)));
        SACMergedContact merged = new SACMergedContact(contacts, groups);

        assertArrayEquals(new String[]{"Jo", "Johnny"}, merged.nickNames());
        assertArrayEquals(new String[]{"Acme"}, merged.organizationNames());
        assertEquals(2, merged.phoneNumbers().size());
        assertEquals(1, merged.emailAddresses().size());
        assertEquals(2, merged.groups().size());

        // Picks the second nickname, drops phone 111 and drops Work. The result keeps the first
        // contact's identifier and only the selected values and group.
        merged.setNickNameSelIdx(1);
        merged.setPhoneNumberSelected(false, 0);
        merged.setGroupSelected(false, 1);
        SACContact result = merged.getMergedContact();
        assertEquals(a.identifier(), result.identifier());
        assertEquals("John Smith", result.fullName());
        assertEquals("Johnny", result.nickName());
        assertEquals("Acme", result.organizationName());
        assertEquals(1, result.phoneNumbers().length);
        assertEquals("222", result.phoneNumbers()[0].value());
        assertEquals(1, merged.getMergedGroups().size());
        assertEquals("Friends", merged.getMergedGroups().get(0).name());
    }

    @Test
    public void conflictOnlyWhenASingleValueDiffers() {
        // Differing list values (phones) and a value only one side has (job title) do not
        // conflict; a first name set on both sides with different values does.
        SACContact a = contact("John", "Smith", "111", null);
        SACContact b = contact("John", "Smith", "222", null);
        b.setJobTitle("Engineer");
        ArrayList<SACContact> same = new ArrayList<>(Arrays.asList(a, b));
        assertFalse(new SACMergedContact(same, new ArrayList<>()).hasConflict());

        SACContact d = contact("Johnny", "Smith", "111", null);
        ArrayList<SACContact> differ = new ArrayList<>(Arrays.asList(a, d));
        assertTrue(new SACMergedContact(differ, new ArrayList<>()).hasConflict());
    }

    @Test
    public void schedulesAreStoredUpdatedAndDeleted() {
        // A random source id keeps this test's rows apart from any others in the database.
        String sourceId = UUID.randomUUID().toString();
        SACBackupSchedule s = new SACBackupSchedule(sourceId);
        // The identifier stays empty until addBackupSchedule assigns one in place, which the next
        // assertions check.
        assertEquals("", s.identifier());
        s.setTargetFilenamePrefix("book-backup");
        s.setTargetClouldStorage(2);
        assertEquals(0, manager.addBackupSchedule(s));
        assertNotEquals("", s.identifier());

        SACBackupSchedule stored = manager.getBackupSchedule(s.identifier());
        assertEquals(sourceId, stored.sourceId());
        assertEquals("book-backup", stored.targetFilenamePrefix());
        assertEquals(2, stored.targetClouldStorage());

        // Interval 3 with unit 1 is written by the update and read back through the per-source
        // lookup.
        s.setNextInterval(3);
        s.setNextIntervalUnit(1);
        assertEquals(0, manager.updateBackupSchedule(s));
        SACBackupSchedule[] ofSource = manager.getSourceBackupSchedules(sourceId);
        assertEquals(1, ofSource.length);
        assertEquals(3, ofSource[0].nextInterval());
        assertEquals(1, ofSource[0].nextIntervalUnit());

        // After deletion, lookup by id gives null and the source has no schedules.
        assertEquals(0, manager.deleteBackupSchedule(s.identifier()));
        assertNull(manager.getBackupSchedule(s.identifier()));
        assertEquals(0, manager.getSourceBackupSchedules(sourceId).length);
    }

    @Test
    public void nextBackupTimeStepsByDaysAndWeeks() {
        long now = now();
        // A start still in the future is itself the next run, whatever the interval.
        assertEquals(now + 600, schedule(now + 600, 1, 0).nextBackupTime().getTime() / 1000L);
        long start = now - 3 * 86400 + 600;    // runs every 2 days: start, +2 d (past), +4 d
        assertEquals(start + 4 * 86400, schedule(start, 2, 0).nextBackupTime().getTime() / 1000L, 3600);
        long weekly = now - 8 * 86400;         // runs at -8 d, -1 d, +6 d
        assertEquals(weekly + 14 * 86400, schedule(weekly, 1, 1).nextBackupTime().getTime() / 1000L, 3600);
    }

    @Test
    public void nextBackupTimeStepsByCalendarMonths() {
        // The start is day 15 at 10:00, four months back. Day 15 exists in every month, so adding
        // months never clamps the day.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 15);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.MONTH, -4);
        // This steps two months at a time until the time is strictly after now: -4, -2, then 0
        // months, and +2 if this month's 15th at 10:00 has already passed.
        Calendar expected = (Calendar) start.clone();
        while (expected.getTimeInMillis() <= System.currentTimeMillis()) expected.add(Calendar.MONTH, 2);
        SACBackupSchedule s = schedule(start.getTimeInMillis() / 1000L, 2, 2);
        assertEquals(expected.getTimeInMillis(), s.nextBackupTime().getTime());
    }

    @Test
    public void backupTimeReachedWithinMinutesOfARun() {
        long now = now();
        SACBackupSchedule daily = schedule(now - 86400 - 600, 1, 0);   // last run 10 min ago
        // The argument is a window in minutes around a run: a run 10 minutes ago falls inside 30
        // minutes but not inside 5.
        assertTrue(daily.isBackupTimeReached(30));
        assertFalse(daily.isBackupTimeReached(5));
        assertTrue(schedule(now + 1200, 1, 1).isBackupTimeReached(30));   // 20 min early
        // A weekly schedule from 8 days ago ran 1 day ago and next runs in 6 days, so both runs
        // are far outside 30 minutes.
        assertFalse(schedule(now - 8 * 86400, 1, 1).isBackupTimeReached(30));
        // A monthly schedule started 3 hours ago: the last run is 180 minutes back and the next is
        // a month away.
        assertFalse(schedule(now - 3 * 3600, 1, 2).isBackupTimeReached(30));
    }

    @Test
    public void retentionThresholdGoesBackTheKeepPeriod() {
        // The threshold is now minus the keep period, using the same unit codes: 2 weeks is 14 ×
        // 86,400 s back, and 3 days is 3 × 86,400 s back.
        SACBackupSchedule s = schedule(now(), 1, 0);
        s.setKeepOldsInterval(2);
        s.setKeepOldsIntervalUnit(1);
        assertEquals(now() - 14 * 86400, s.backupRetentionThresholdDate().getTime() / 1000L, 3600);
        s.setKeepOldsInterval(3);
        s.setKeepOldsIntervalUnit(0);
        assertEquals(now() - 3 * 86400, s.backupRetentionThresholdDate().getTime() / 1000L, 3600);
    }

    @Test
    public void logsAreListedNewestFirstAndDeletedByCutOff() {
        String sourceId = UUID.randomUUID().toString();
        String scheduleId = UUID.randomUUID().toString();
        long now = now();
        // The three logs are aged 30 days, 1 day and 60 s. Each is added with status 1, then
        // updated to status 2 with a file name built from its age.
        for (long age : new long[]{30 * 86400, 86400, 60}) {
            SACBackupScheduleLog log = new SACBackupScheduleLog(scheduleId, sourceId);
            log.setStartAt(new Date((now - age) * 1000L));
            log.setStatus(1);
            assertEquals(0, manager.addBackupScheduleLog(log));
            log.setStatus(2);
            log.setTargetFilename("f" + age);
            assertEquals(0, manager.updateBackupScheduleLog(log));
        }
        // Logs come back newest first: index 0 is the 60 s log ("f60"), and index 2 is the 30-day
        // one.
        SACBackupScheduleLog[] logs = manager.getSourceBackupScheduleLogs(sourceId);
        assertEquals(3, logs.length);
        assertEquals("f60", logs[0].targetFilename());
        assertEquals(2, logs[2].status());
        // A log's identifier equals the schedule id passed to its constructor, so
        // deleteBackupScheduleLog below takes that id.
        assertEquals(scheduleId, logs[0].identifier());

        // A cut-off 7 days back removes only the 30-day-old log.
        assertEquals(0, manager.deleteBackupScheduleLogs(scheduleId, new Date((now - 7 * 86400) * 1000L)));
        assertEquals(2, manager.getSourceBackupScheduleLogs(sourceId).length);

        // Deleting by the schedule id removes every remaining log of that schedule.
        assertEquals(0, manager.deleteBackupScheduleLog(scheduleId));
        assertEquals(0, manager.getSourceBackupScheduleLogs(sourceId).length);
    }
}
