/*
 * Tests the native contacts library through its Java wrappers against a real database: sources,
 * contacts, groups, sorting, search and highlighting, missing-field lists, device-contact diffing
 * and error reporting. openDatabase reruns the app start-up before each test and takes the manager
 * from Globals. reopen is also called mid-test to check what persisted. The first assertions rely
 * on each test starting with no sources. Helpers build contacts with a device id and version "1"
 * and store them as a titled book, returning the identifier the database assigned.
 */
package com.quasavo.sacontacts.csdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.SAContactsApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Rules of the native library javaSAContactsAPI, through the Java wrappers. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {

    private SACContactManager manager;

    @Before
    public void openDatabase() {
        manager = reopen();
    }

    /**
     * Reruns appInit and fetches the manager again, so values read afterwards come from the
     * database rather than from objects kept in memory.
     */
    private static SACContactManager reopen() {
        ((SAContactsApplication) RuntimeEnvironment.getApplication()).appInit();
        return Globals.contactManager();
    }

    /**
     * The device version is always "1", the version findDifferentDevContacts compares against the
     * caller's list.
     */
    private static SACContact person(String first, String last, String devId, String phone) {
        SACContact c = new SACContact();
        c.setFirstName(first);
        c.setLastName(last);
        c.setDevContactId(devId);
        c.setDevVersion("1");
        if (phone != null) {
            c.setPhoneNumbers(new SACLabeledString[] {
                    new SACLabeledString(new SACLabel(SACContants.SACLabelType.PhoneNumber, "mobile"), phone)});
        }
        c.updateContactTypeAndNameOrder();
        return c;
    }

    /**
     * The source identifier is empty until addSourceContainer succeeds, which the assertion
     * checks. A book with no contacts is allowed.
     */
    private String addBook(String title, SACContact... contacts) {
        SACSourceContainer c = new SACSourceContainer();
        c.source().setTitle(title);
        c.addContacts(contacts);
        assertEquals(0, manager.addSourceContainer(c));
        String id = c.source().identifier();
        assertFalse(id.isEmpty());
        return id;
    }

    private static List<String> names(SACContact[] contacts) {
        List<String> r = new ArrayList<>();
        for (SACContact c : contacts) r.add(c.fullName());
        return r;
    }

    @Test
    public void newDatabaseIsEmptyAndInitialiseTwiceIsSafe() {
        // A fresh database has no sources. Running initialise a second time keeps the same native
        // handle, and open still returns 0.
        assertEquals(0, manager.getAllContactSources().length);
        SACLocalDB db = SACLocalDB.getInstance();
        long handle = db.getInstanceHandle();
        db.initialise();
        assertEquals(handle, db.getInstanceHandle());
        assertEquals(0, db.open());
        // The image folder for device contact "1" exists as a directory once it is returned.
        String folder = db.getDevContactsImageFolder("1");
        assertTrue(new java.io.File(folder).isDirectory());
    }

    @Test
    public void sourceAddRenameDeleteAndPersistAcrossReopen() {
        // The renamed title is checked after reopen, together with one contact and source type 0.
        String id = addBook("Friends", person("Ann", "Lee", "", "123"));
        assertEquals(0, manager.updateContactSourceTitle(id, "Old friends"));

        manager = reopen();
        SACContactSource[] sources = manager.getAllContactSources();
        assertEquals(1, sources.length);
        assertEquals("Old friends", sources[0].title());
        assertEquals(1, sources[0].contactsCount());
        assertEquals(0, sources[0].sourceType());
        assertEquals(id, manager.getContactSource(id).identifier());

        // Deleting the source also makes loading it by id return null.
        assertEquals(0, manager.deleteContactSource(sources[0]));
        assertEquals(0, manager.getAllContactSources().length);
        assertNull(manager.loadSourceContainer(id));
    }

    @Test
    public void contactsGroupsAndMembershipsReadBack() {
        SACContact wang = person("小明", "王", "7", "+1 555 0100");
        wang.setEmailAddresses(new SACLabeledString[] {
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.EmailAddress, "work"), "wang@example.com")});
        SACLabeledPostalAddress home = new SACLabeledPostalAddress(
                new SACLabel(SACContants.SACLabelType.PostalAddress, "home"), "1 Main St", "Springfield", "IL", "62701");
        home.setCountry("USA");
        wang.setPostalAddresses(new SACLabeledPostalAddress[] {home});
        // Built from month and day only, this birthday is stored with yearIgnored set.
        wang.setBirthday(new SACBirthday(3, 7));
        wang.setNote("likes 🍜");
        SACContact ann = person("Ann", "Lee", "8", null);

        SACSourceContainer c = new SACSourceContainer();
        c.source().setTitle("Work");
        c.addContact(wang);
        c.addContact(ann);
        SACContactGroup team = new SACContactGroup("Team");
        c.addGroup(team);
        // Groups and contacts are numbered from 0 in insertion order, and membership uses these
        // indexes before any identifier exists.
        assertEquals(0, team.index());
        c.addGroupMember(team.index(), wang.index());
        // Adding the container assigns identifiers in place to the source, its contacts and its
        // groups.
        assertEquals(0, manager.addSourceContainer(c));
        String sourceId = c.source().identifier();
        assertFalse(wang.identifier().isEmpty());
        assertFalse(team.identifier().isEmpty());

        SACSourceContainer loaded = manager.loadSourceContainer(sourceId);
        assertEquals(2, loaded.getContactsCount());
        assertEquals(1, loaded.getGroupsCount());
        SACContact w = loaded.getContactByIndex(0);
        // For these names fullName joins last then first name with no space.
        assertEquals("王小明", w.fullName());
        assertEquals("+1 555 0100", w.phoneNumbers()[0].value());
        assertEquals("mobile", w.phoneNumbers()[0].label().label());
        assertEquals("wang@example.com", w.emailAddresses()[0].value());
        assertEquals("Springfield", w.postalAddresses()[0].city());
        assertEquals("USA", w.postalAddresses()[0].country());
        assertEquals("likes 🍜", w.note());
        assertEquals(3, w.birthday().month());
        assertTrue(w.birthday().yearIgnored());
        assertTrue(loaded.contactHasGroups(0));
        assertFalse(loaded.contactHasGroups(1));
        assertEquals("Team", loaded.getContactGroups(0)[0].name());
        assertEquals(1, loaded.getGroupContactsCount(0));

        // The holder receives the identifier of the source that owns the contact.
        NativeObjectString owner = new NativeObjectString();
        SACContact fetched = manager.getContact(w.identifier(), owner);
        assertEquals(sourceId, owner.value);
        assertEquals("王小明", fetched.fullName());

        // a new contact added to the container and then to the database shares its identifier
        SACContact bob = person("Bob", "Ray", "9", "555");
        loaded.addContact(bob);
        assertEquals(0, manager.addContact(sourceId, bob));
        assertEquals(bob.identifier(), loaded.getContactByIndex(2).identifier());
        // Links Bob to Team by group identifier, so the stored Team now has two members.
        assertEquals(0, manager.updateContactGroups(sourceId, bob.identifier(), new String[] {team.identifier()}));
        assertEquals(2, manager.loadSourceContainer(sourceId).getGroupContactsCount(0));

        // removing a contact: it reports index -1, the others are renumbered
        SACContact first = loaded.getContactByIndex(0);
        assertEquals(0, manager.deleteContact(sourceId, first.identifier()));
        loaded.deleteContact(first.index());
        assertEquals(-1, first.index());
        assertEquals(0, loaded.getContactByIndex(0).index());
        // The stored book held Wang, Ann and Bob, so after deleting Wang two remain.
        assertEquals(2, manager.loadSourceContainer(sourceId).getContactsCount());
    }

    @Test
    public void contactEditRules() {
        // Phones that differ only in a dash count as the same, but a job title on one side makes
        // the contacts differ.
        SACContact a = person("Ann", "Lee", "1", "555-0100");
        SACContact b = person("Ann", "Lee", "2", "5550100");
        assertTrue(a.isSame(b));
        b.setJobTitle("Chef");
        assertFalse(a.isSame(b));

        SACSourceContainer c = new SACSourceContainer();
        c.addContact(a);
        // copyFromContact takes b's fields but keeps a's container index 0.
        a.copyFromContact(b);
        assertEquals("Chef", a.jobTitle());
        assertEquals(0, a.index());

        SACContact org = new SACContact();
        org.setOrganizationName("Acme");
        // Two work entries with equal values and labels differing only in case collapse to one,
        // and the empty value is dropped. With no names, the full name comes from the
        // organisation, and the unset birthday is empty.
        org.setPhoneNumbers(new SACLabeledString[] {
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.PhoneNumber, "work"), "1"),
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.PhoneNumber, "WORK"), "1"),
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.PhoneNumber, "home"), "")});
        org.clearEmptyAndDupValues();
        org.updateContactTypeAndNameOrder();
        assertEquals(1, org.phoneNumbers().length);
        assertEquals("Acme", org.fullName());
        assertTrue(org.birthday().isEmpty());
    }

    @Test
    public void sortOrderIsKeptInTheDatabase() {
        SACSourceContainer c = new SACSourceContainer();
        c.source().setTitle("Sorted");
        c.addContact(person("Charlie", "Zed", "3", null));
        c.addContact(person("alice", "Young", "1", null));
        c.addContact(person("Bob", "Xu", "2", null));
        assertEquals(0, manager.addSourceContainer(c));
        // Sorting runs after the book is stored, yet the reloaded book has the same order. The
        // order goes by first name without regard to case (alice before Bob), and indexes are
        // renumbered to match.
        c.sortContacts(true);

        List<String> expected = List.of("alice Young", "Bob Xu", "Charlie Zed");
        assertEquals(expected, names(c.getAllContacts("")));
        assertEquals("Bob Xu", c.getContactByNo(1).fullName());
        assertEquals(1, c.getContactByNo(1).index());
        assertEquals(expected, names(manager.loadSourceContainer(c.source().identifier()).getAllContacts("")));
    }

    @Test
    public void searchFiltersAndHighlights() {
        String id = addBook("Search", person("Alice", "Smith", "1", "+1 (555) 010-9999"),
                person("Bob", "Malice", "2", "777"), person("Carl", "Jones", "3", null));
        addBook("Other", person("Dora", "Ng", "4", null));
        SACSourceContainer c = manager.loadSourceContainer(id);

        // "ALI" matches Alice and Malice anywhere in the name, whatever the case. Digits "5550109"
        // match the formatted phone with punctuation ignored.
        assertEquals(List.of("Alice Smith", "Bob Malice"), names(c.getAllContacts("ALI")));
        assertEquals(List.of("Alice Smith"), names(c.getAllContacts("5550109")));

        NativeObjectInteger field = new NativeObjectInteger();
        NativeObjectString located = new NativeObjectString();
        NativeObjectString text = new NativeObjectString();
        SACContact alice = c.getContactByIndex(0);
        // The field holder takes a code for the matched field: 3 and 10 in these cases, and 0 when
        // nothing matches. The text wraps the match in <em> using the stored spelling, and for
        // digits the span includes the punctuation between them.
        alice.getHighlightedField("ali", field, located, text);
        assertEquals(3, field.value);
        assertEquals("<em>Ali</em>ce Smith", text.value);
        alice.getHighlightedField("0109", field, located, text);
        assertEquals(10, field.value);
        assertEquals("+1 (555) <em>010-9</em>999", text.value);
        alice.getHighlightedField("zzz", field, located, text);
        assertEquals(0, field.value);

        // Global search gives one skeleton per source with hits, holding that source's matching
        // contact ids. An empty query returns both books.
        SACSkeletonSource[] hits = manager.searchAllContacts("ali");
        assertEquals(1, hits.length);
        assertEquals("Search", hits[0].title());
        assertEquals(2, hits[0].getContactsCount());
        NativeObjectString owner = new NativeObjectString();
        assertEquals("Alice Smith", manager.getContact(hits[0].getContactId(0), owner).fullName());
        assertEquals(2, manager.searchAllContacts("").length);
    }

    @Test
    public void missingFieldLists() {
        SACContact nameless = new SACContact();
        nameless.setPhoneNumbers(new SACLabeledString[] {
                new SACLabeledString(new SACLabel(SACContants.SACLabelType.PhoneNumber, "mobile"), "123")});
        SACSourceContainer c = new SACSourceContainer();
        c.addContact(nameless);
        c.addContact(person("Ann", "Lee", "1", null));
        c.addContact(person("Amos", "Ray", "2", "999"));
        SACContactGroup g = new SACContactGroup("G");
        c.addGroup(g);
        c.addGroupMember(g.index(), 2);

        // The nameless contact has only a phone, and Ann has no phone. Amos at index 2 is the only
        // group member, so two contacts lack a group.
        assertEquals(1, c.getMissingFieldContactsCount(SACContants.SACSourceMissingFieldType_NoName));
        assertEquals(1, c.getMissingFieldContactsCount(SACContants.SACSourceMissingFieldType_NoPhone));
        assertEquals(2, c.getMissingFieldContactsCount(SACContants.SACSourceMissingFieldType_NoGroup));
        // The text filter narrows the no-group list to Ann.
        assertEquals(List.of("Ann Lee"), names(c.getMissingFieldContacts(SACContants.SACSourceMissingFieldType_NoGroup, "ann")));
        // Removing the membership puts all three contacts in the no-group list.
        c.deleteGroupMember(g.index(), 2);
        assertEquals(3, c.getMissingFieldContactsCount(SACContants.SACSourceMissingFieldType_NoGroup));
    }

    @Test
    public void findDifferentDevContactsComparesVersions() {
        SACContact one = person("One", "A", "1", null);
        SACContact two = person("Two", "B", "2", null);
        SACContact three = person("Three", "C", "3", null);
        String id = addBook("Phone", one, two, three);

        // The stored devices are 1, 2 and 3, all at version "1"; the device list is 2 at "5", 3 at
        // "1" and 4 at "1". So 1 must be deleted, 2 updated to "5", 3 left alone and 4 inserted.
        // The separate getters read these results after the call.
        assertEquals(0, manager.findDifferentDevContacts(id, new String[] {"2", "3", "4"}, new String[] {"5", "1", "1"}));
        assertArrayEquals(new String[] {one.identifier()}, manager.findDifferentDevContactsNeedDeleteIds());
        assertArrayEquals(new String[] {two.identifier()}, manager.findDifferentDevContactsNeedUpdateIds());
        assertArrayEquals(new String[] {"5"}, manager.findDifferentDevContactsNeedUpdateIdVersions());
        assertArrayEquals(new String[] {"4"}, manager.findDifferentDevContactsNeedInsertIds());
        assertArrayEquals(new String[] {"1"}, manager.findDifferentDevContactsNeedInsertIdVersions());
    }

    @Test
    public void failingCallsLeaveAnError() {
        // Adding to an unknown source fails and leaves an error with a non-empty message.
        assertNotEquals(0, manager.addContact("no-such-source", person("A", "B", "1", null)));
        assertNotNull(manager.saError());
        assertFalse(manager.saError().localizedMessage().isEmpty());

        assertEquals(0, manager.getAllContactSources().length);
        // A successful call clears the error left by the earlier failure.
        addBook("Ok");
        assertNull(manager.saError());

        assertNotEquals(0, manager.deleteContact("no-such-source", "no-such-contact"));
        assertNotNull(manager.saError());
        // Rewriting a container that was never added fails as well. Lookups of unknown ids return
        // null.
        assertNotEquals(0, manager.rewriteSourceContainer(new SACSourceContainer()));
        assertNotNull(manager.saError());
        assertNull(manager.getContactSource("missing"));
        assertNull(manager.getContact("missing", new NativeObjectString()));
    }
}
